/*
 * Contract to register containers, start downloading with a resume flag, or cancel; starting can
 * throw on interruption, task failure, status error or I/O.
 */
package by.dalbera.http.download.service;

import by.dalbera.http.download.exception.StatusExeption;
import by.dalbera.http.upload.download.downloader.DownloaderContainer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public interface Downloader {

    void addContainer(DownloaderContainer container) throws IOException;

    void startDownload(boolean resume) throws InterruptedException, ExecutionException, StatusExeption, IOException;

    void cancelDownload();
}
