/*
 * Four downloader states: idle, working, done and canceled.
 */
package by.dalbera.http.upload.download.downloader;

public enum DownloaderStatusEnum {
    IDLE,
    WORK,
    DONE,
    CANCEL
}
