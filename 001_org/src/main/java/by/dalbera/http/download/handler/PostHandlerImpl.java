package by.dalbera.http.download.handler;

import by.dalbera.http.upload.download.downloader.DownloadElement;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default handler of a finished download: executables get their permissions (AccessHandler),
 * and the file is logged.
 */
public class PostHandlerImpl extends AccessHandler {
    private static final Logger log = LoggerFactory.getLogger(PostHandlerImpl.class);

    @Override
    public void postProcessDownloadElement(DownloadElement e) throws IOException {
        super.postProcessDownloadElement(e);
        log.info("File ({}{}) downloaded ...", e.getPathToDownload(), e.getMetadata().getPath());
    }
}
