package by.dalbera.http.download.impl;

import by.dalbera.http.download.service.FileCacheService;
import by.dalbera.http.download.service.GsonService;
import by.dalbera.http.download.service.HttpService;
import by.dalbera.util.model.InternetServerMap;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * JSON objects named by type (a file name appended to each URL), read through the file cache or
 * straight over HTTP from the first URL that serves them.
 */
public class GsonServiceImpl implements GsonService {

    private final Gson gson;

    private final FileCacheService fileCacheService;

    private final HttpService httpService;

    private final InternetServerMap servers;

    public GsonServiceImpl(Gson gson, FileCacheService fileCacheService, HttpService httpService, InternetServerMap servers) {
        this.gson = gson;
        this.fileCacheService = fileCacheService;
        this.httpService = httpService;
        this.servers = servers;
    }

    @Override
    public <T> T getLocalObject(List<String> pathToFile, String type, Class<T> resultClassType) throws IOException {
        return getLocalObject(pathToFile, type, (Type) resultClassType);
    }

    /**
     * Any cached copy is used; the file is only fetched when it is not cached yet.
     */
    @Override
    public <T> T getLocalObject(List<String> pathToFile, String type, Type resultClassType) throws IOException {
        return read(fileCacheService.getLocalRawObject(pathToFile, type), resultClassType);
    }

    @Override
    public <T> T getObjectByUrls(List<String> urls, String type, Class<T> resultClassType, boolean wait) throws FileNotFoundException, IOException {
        return getObjectByUrls(urls, type, (Type) resultClassType, wait);
    }

    /**
     * With wait a stale cached copy is refreshed first; without it any cached copy is used.
     */
    @Override
    public <T> T getObjectByUrls(List<String> url, String type, Type resultClassType, boolean wait) throws FileNotFoundException, IOException {
        return read(wait ? fileCacheService.getRawObject(url, type, false) : fileCacheService.getLocalRawObject(url, type), resultClassType);
    }

    @Override
    public <T> T getObjectWithoutSaving(List<String> url, String type, Class<T> resultClassType) throws IOException {
        return getObjectWithoutSaving(url, type, (Type) resultClassType, null);
    }

    @Override
    public <T> T getObjectWithoutSaving(List<String> url, String type, Class<T> resultClassType, Map<String, String> headers) throws IOException {
        return getObjectWithoutSaving(url, type, (Type) resultClassType, headers);
    }

    @Override
    public <T> T getObjectWithoutSaving(List<String> url, String type, Type resultClassType) throws IOException {
        return getObjectWithoutSaving(url, type, resultClassType, null);
    }

    /**
     * Bypasses the cache; the last failure is thrown when no URL serves the object.
     */
    @Override
    public <T> T getObjectWithoutSaving(List<String> url, String type, Type resultClassType, Map<String, String> headers) throws IOException {
        IOException failure = new FileNotFoundException(String.format("No available server for (%s).", type));
        for (String u : url) {
            if (!servers.isAvailable(u))
                continue;
            try {
                return gson.fromJson(httpService.getRequestByUrl(u + type, headers), resultClassType);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private <T> T read(Path file, Type resultClassType) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return gson.fromJson(reader, resultClassType);
        }
    }
}
