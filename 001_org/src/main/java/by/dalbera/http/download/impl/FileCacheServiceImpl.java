package by.dalbera.http.download.impl;

import by.dalbera.http.download.service.FileCacheService;
import by.dalbera.http.download.service.HttpService;
import by.dalbera.util.model.InternetServerMap;
import by.dalbera.util.model.download.Metadata;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files fetched from the first URL that serves them (URL + relative path) and kept under the
 * cache directory. A cached copy younger than the lifetime is used without a request; an older
 * one is used when no URL serves the file.
 */
public class FileCacheServiceImpl implements FileCacheService {
    private static final Logger log = LoggerFactory.getLogger(FileCacheServiceImpl.class);

    private final HttpService httpService;

    private final Path cacheDir;

    private final long lifetime;

    private final InternetServerMap servers;

    /**
     * Raw files need neither gson nor charset; the parameters keep the services' common signature.
     */
    public FileCacheServiceImpl(HttpService httpService, Gson gson, Charset charset, Path cacheDir, long lifetime, InternetServerMap servers) {
        this.httpService = httpService;
        this.cacheDir = cacheDir;
        this.lifetime = lifetime;
        this.servers = servers;
    }

    /**
     * With unusePreFolder the file is cached by its name only, without the folders before it.
     */
    @Override
    public Path getRawObject(List<String> urls, String pathToFile, boolean unusePreFolder) throws IOException {
        return get(urls, pathToFile, unusePreFolder ? Paths.get(pathToFile).getFileName().toString() : pathToFile, lifetime);
    }

    @Override
    public Path getRawObject(List<String> urls, Metadata metadata, boolean unusePreFolder) throws IOException {
        return get(urls, metadata.getRelativeUrl(), unusePreFolder ? Paths.get(metadata.getPath()).getFileName().toString() : metadata.getPath(), lifetime);
    }

    /**
     * Any cached copy is used regardless of its age; only a missing file is fetched.
     */
    @Override
    public Path getLocalRawObject(List<String> urls, Metadata metadata) throws IOException {
        return get(urls, metadata.getRelativeUrl(), metadata.getPath(), Long.MAX_VALUE);
    }

    @Override
    public Path getLocalRawObject(List<String> urls, String pathToFile) throws IOException {
        return get(urls, pathToFile, pathToFile, Long.MAX_VALUE);
    }

    /**
     * Deletes the cached files older than the lifetime.
     */
    @Override
    public void cleanOldCache() {
        if (!Files.isDirectory(cacheDir))
            return;
        try (Stream<Path> files = Files.walk(cacheDir)) {
            files.map(Path::toFile)
                    .filter(f -> f.isFile() && !isFresh(f, lifetime))
                    .forEach(File::delete);
        } catch (IOException e) {
            log.warn("Unable to clean cache ({}). Exception is ({}).", cacheDir, e.getMessage());
        }
    }

    private Path get(List<String> urls, String relativeUrl, String localPath, long maxAge) throws IOException {
        Path file = cacheDir.resolve(localPath);
        if (isFresh(file.toFile(), maxAge))
            return file;
        for (String url : urls) {
            if (!servers.isAvailable(url))
                continue;
            try {
                httpService.getRequestByUrlAndSave(url + relativeUrl, file);
                return file;
            } catch (IOException e) {
                log.info("Unable to load ({}{}). Exception is ({}).", url, relativeUrl, e.getMessage());
            }
        }
        if (Files.exists(file))
            return file;
        throw new FileNotFoundException(String.format("File (%s) is neither cached nor available from (%s).", relativeUrl, urls));
    }

    private static boolean isFresh(File file, long maxAge) {
        return file.exists() && System.currentTimeMillis() - file.lastModified() < maxAge;
    }
}
