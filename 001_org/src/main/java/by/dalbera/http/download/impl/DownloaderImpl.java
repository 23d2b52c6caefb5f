/*
 * addContainer queues jobs and grows two shared byte counters: bytes done and bytes expected.
 * startDownload submits one task per listed file and waits on the tasks in submission order. Each
 * task, download, walks its file's repositories until one serves the file. Every status event
 * carries both counters. Workers check the volatile cancel flag before each repository and before
 * each block read. Every run ends by clearing the queued containers and the counters, so
 * containers must be added again before the next startDownload.
 */
package by.dalbera.http.download.impl;

import by.dalbera.http.download.exception.StatusExeption;
import by.dalbera.http.download.handler.PostHandler;
import by.dalbera.http.download.service.Downloader;
import by.dalbera.http.upload.download.downloader.DownloadElement;
import by.dalbera.http.upload.download.downloader.DownloaderContainer;
import by.dalbera.http.upload.download.downloader.DownloaderStatus;
import by.dalbera.http.upload.download.downloader.DownloaderStatusEnum;
import by.dalbera.util.model.InternetServerMap;
import by.dalbera.util.model.download.Metadata;

import com.google.common.base.Throwables;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the files of the added containers, each from the first available repository
 * (repository + relative URL) to destination + path, and posts a DownloaderStatus on the event
 * bus at the start, after every MiB and file, and at the end. With parallel, four files load at
 * a time, otherwise one.
 */
public class DownloaderImpl implements Downloader {
    private static final Logger log = LoggerFactory.getLogger(DownloaderImpl.class);

    private static final int MIB = 1024 * 1024;

    private final EventBus eventBus;

    private final CloseableHttpClient client;

    private final RequestConfig requestConfig;

    private final InternetServerMap servers;

    private final boolean parallel;

    private final List<DownloaderContainer> containers = new ArrayList<>();

    /**
     * Atomic because up to four workers add to it at once.
     */
    private final AtomicLong downloadSize = new AtomicLong();

    private final AtomicLong allDownloadSize = new AtomicLong();

    private volatile boolean cancel;

    public DownloaderImpl(EventBus eventBus, CloseableHttpClient client, RequestConfig requestConfig, InternetServerMap servers, boolean parallel) {
        this.eventBus = eventBus;
        this.client = client;
        this.requestConfig = requestConfig;
        this.servers = servers;
        this.parallel = parallel;
    }

    /**
     * The files of the container's whole repo that are not in its list are counted as loaded.
     */
    @Override
    public synchronized void addContainer(DownloaderContainer container) throws IOException {
        Files.createDirectories(Paths.get(container.getDestinationRepositories()));
        containers.add(container);
        allDownloadSize.addAndGet(container.getAllSize());
        // Example: a repo of 100 MB whose still-listed files sum to 30 MB adds 70 MB as done at
        // once. Bytes already on disk in a partly loaded listed file are added later, by download.
        downloadSize.addAndGet(container.getAllSize() - container.getRepo().getResources().stream().mapToLong(Metadata::getSize).sum());
    }

    /**
     * Blocks until all files are loaded or the download is cancelled. With resume, a partly
     * loaded file is continued (HTTP range request). The containers are cleared afterwards.
     */
    @Override
    public synchronized void startDownload(boolean resume) throws InterruptedException, ExecutionException, StatusExeption, IOException {
        // A cancel issued before this call is dropped.
        cancel = false;
        ExecutorService pool = Executors.newFixedThreadPool(parallel ? 4 : 1);
        try {
            post(DownloaderStatusEnum.WORK);
            List<Future<Void>> futures = new ArrayList<>();
            for (DownloaderContainer container : containers)
                for (Metadata m : container.getRepo().getResources())
                    futures.add(pool.submit(() -> download(container, m, resume)));
            for (Future<Void> future : futures) {
                try {
                    // Results are awaited in submission order, so the failure reported is that of
                    // the earliest submitted failing file, not the first to fail in time.
                    future.get();
                } catch (ExecutionException e) {
                    // The task's StatusExeption or IOException is rethrown as is. Any other cause
                    // leaves as the ExecutionException.
                    Throwables.throwIfInstanceOf(e.getCause(), StatusExeption.class);
                    Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
                    throw e;
                }
            }
            post(cancel ? DownloaderStatusEnum.CANCEL : DownloaderStatusEnum.DONE);
        } finally {
            // After a failure, this drops queued tasks and interrupts running ones.
            pool.shutdownNow();
            containers.clear();
            downloadSize.set(0);
            allDownloadSize.set(0);
        }
    }

    /**
     * Stops the running download after the current block; partly loaded files stay for a resume.
     */
    @Override
    public void cancelDownload() {
        cancel = true;
    }

    private Void download(DownloaderContainer container, Metadata m, boolean resume) throws Exception {
        Path target = Paths.get(container.getDestinationRepositories() + m.getPath());
        Files.createDirectories(target.toAbsolutePath().getParent());
        String failure = "no available repository";
        // Repositories are tried in list order. Each failure is kept in failure, and the next
        // repository is tried.
        for (String repository : container.getRepo().getRepositories()) {
            if (cancel)
                return null;
            if (!servers.isAvailable(repository))
                continue;
            HttpGet get = new HttpGet(repository + m.getRelativeUrl());
            get.setConfig(requestConfig);
            // Measured anew on each attempt, so with resume a later repository continues from the
            // bytes a failed earlier attempt wrote.
            long offset = resume && Files.exists(target) ? Files.size(target) : 0;
            if (offset > 0)
                get.setHeader(HttpHeaders.RANGE, "bytes=" + offset + "-");
            long counted = 0, totalAdded = 0;
            try (CloseableHttpResponse response = client.execute(get)) {
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
                    failure = get.getURI() + ": " + response.getStatusLine();
                    continue;
                }
                // A 200 answer to a range request carries the whole file, so the existing bytes
                // are dropped and the file is truncated below.
                if (status == HttpStatus.SC_OK)
                    offset = 0;
                HttpEntity entity = response.getEntity();
                // Example: resuming with 3 MiB on disk and a 206 answer adds 3 MiB as done before
                // any byte is read.
                downloadSize.addAndGet(offset);
                counted += offset;
                // For a file of unknown size, offset 0 and a content length of 5000 add 5000
                // expected bytes.
                if (m.getSize() == 0 && entity.getContentLength() > 0) {
                    totalAdded = offset + entity.getContentLength();
                    allDownloadSize.addAndGet(totalAdded);
                }
                try (InputStream in = entity.getContent();
                     OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                             offset > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // cancel is checked before each read, so a cancel stops within one 8192-byte
                    // block.
                    while (!cancel && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        long before = downloadSize.getAndAdd(n);
                        counted += n;
                        // Example: before = 1,048,000 and n = 8192 give quotients 0 and 1, so one
                        // event is posted.
                        if (before / MIB != (before + n) / MIB)
                            post(DownloaderStatusEnum.WORK);
                    }
                }
            } catch (IOException e) {
                // Undoes this attempt's share of both counters, so the next repository does not
                // count the same bytes twice.
                downloadSize.addAndGet(-counted);
                allDownloadSize.addAndGet(-totalAdded);
                failure = get.getURI() + ": " + e.getMessage();
                log.info("Unable to download ({}). Exception is ({}).", get.getURI(), e.getMessage());
                continue;
            }
            // A cancelled file keeps its partial bytes and gets no handlers or event.
            if (cancel)
                return null;
            for (PostHandler handler : container.getHandlers())
                handler.postProcessDownloadElement(new DownloadElement(m, container.getDestinationRepositories()));
            post(DownloaderStatusEnum.WORK);
            return null;
        }
        // Reached when no repository served the file. With an empty repository list, the message
        // says no repository was available.
        throw new StatusExeption(String.format("Unable to download (%s): %s", m.getPath(), failure));
    }

    private void post(DownloaderStatusEnum status) {
        eventBus.post(new DownloaderStatus(status, downloadSize.get(), allDownloadSize.get()));
    }
}
