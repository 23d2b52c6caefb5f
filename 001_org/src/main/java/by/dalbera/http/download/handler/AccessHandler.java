/*
 * Hook that gives executable elements permissions on Linux and macOS; on any other OS, and for
 * non-executable elements, nothing changes.
 */
package by.dalbera.http.download.handler;

import by.dalbera.http.upload.download.downloader.DownloadElement;
import by.dalbera.util.DesktopUtil;
import by.dalbera.util.OSInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AccessHandler implements PostHandler {


    @Override
    public void postProcessDownloadElement(DownloadElement e) throws IOException {
        if (e.getMetadata().isExecutable()) {
                // The OS check keeps the call off file systems without POSIX attributes, where
                // setPosixFilePermissions throws UnsupportedOperationException.
                if ((OSInfo.getOSType() == OSInfo.OSType.LINUX) | (OSInfo.getOSType() == OSInfo.OSType.MACOSX))
                    Files.setPosixFilePermissions(Paths.get(e.getPathToDownload() + e.getMetadata().getPath()),
                            DesktopUtil.PERMISSIONS);

        }
    }
}
