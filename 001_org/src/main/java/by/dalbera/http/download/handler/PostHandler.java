/*
 * Hook run on one DownloadElement; implementations may throw any Exception.
 */
package by.dalbera.http.download.handler;

import by.dalbera.http.upload.download.downloader.DownloadElement;

public interface PostHandler {

    void postProcessDownloadElement(DownloadElement element) throws Exception;
}
