package by.dalbera.util;

/**
 * Operating system the program runs on, read from the "os.name" system property.
 */
public class OSInfo {

    public enum OSType {
        WINDOWS,
        LINUX,
        MACOSX,
        OTHER
    }

    public static OSType getOSType() {
        String name = System.getProperty("os.name", "").toLowerCase();
        // "darwin" contains "win", so macOS is tested first.
        if (name.contains("mac") || name.contains("darwin"))
            return OSType.MACOSX;
        if (name.contains("win"))
            return OSType.WINDOWS;
        if (name.contains("nux") || name.contains("nix"))
            return OSType.LINUX;
        return OSType.OTHER;
    }
}
