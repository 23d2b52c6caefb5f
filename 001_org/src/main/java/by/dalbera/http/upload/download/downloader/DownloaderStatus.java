package by.dalbera.http.upload.download.downloader;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Progress event posted by the downloader; sizes in bytes.
 */
@Data
@AllArgsConstructor
public class DownloaderStatus {

    private DownloaderStatusEnum status;

    private long downloadSize;

    private long allDownloadSize;
}
