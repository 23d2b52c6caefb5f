/*
 * Picks an OSExecutor from the OS type read at construction; Lombok's setter lets osType change
 * before createOsExecutor.
 */
package by.dalbera.util.os;

import by.dalbera.util.OSInfo;

import lombok.Data;

@Data
public class OSExecutorFactoryMethod {

    private OSInfo.OSType osType;

    public OSExecutorFactoryMethod () {
        this.osType = OSInfo.getOSType();
    }

    public OSExecutor createOsExecutor() {
        switch (osType) {
            case LINUX:
                return new LinuxExecutor();
            case MACOSX:
                return new MacExecutor();
            // Any other type, Windows included, gets WindowsExecutor.
            default:
                return new WindowsExecutor();
        }
    }
}
