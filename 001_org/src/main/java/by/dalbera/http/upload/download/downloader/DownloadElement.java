package by.dalbera.http.upload.download.downloader;

import by.dalbera.util.model.download.Metadata;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A downloaded file: its metadata and the directory (ending with a separator) it was saved in.
 */
@Data
@AllArgsConstructor
public class DownloadElement {

    private Metadata metadata;

    private String pathToDownload;
}
