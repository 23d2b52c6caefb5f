/*
 * Every public request goes through execute. It refuses URLs the server map marks down, applies
 * the request config and any headers, and closes and fails any non-2xx response, so callers only
 * ever see successful responses. Each public method closes its response with try-with-resources
 * and turns it into a file, a string or a RequestMetadata.
 */
package by.dalbera.http.download.impl;

import by.dalbera.http.download.model.RequestMetadata;
import by.dalbera.http.download.service.HttpService;
import by.dalbera.util.model.InternetServerMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plain GET/HEAD requests. A status other than 2xx, or a server the server map knows to be down,
 * ends in an IOException. A null request config means the client's defaults.
 */
public class HttpServiceImpl implements HttpService {

    private final RequestConfig requestConfig;

    private final CloseableHttpClient client;

    private final InternetServerMap servers;

    public HttpServiceImpl(RequestConfig requestConfig, CloseableHttpClient client, InternetServerMap servers) {
        this.requestConfig = requestConfig;
        this.client = client;
        this.servers = servers;
    }

    /**
     * Saves the body to the given file (its folders are created); the file is only touched
     * when the server answered 2xx.
     */
    @Override
    public RequestMetadata getRequestByUrlAndSave(String url, Path pathToFolder) throws IOException {
        // A failed status throws inside execute, before any folder or file is created.
        try (CloseableHttpResponse response = execute(new HttpGet(url), null)) {
            // The absolute parent is null only for a root path, which has no folder to create.
            if (pathToFolder.toAbsolutePath().getParent() != null)
                Files.createDirectories(pathToFolder.toAbsolutePath().getParent());
            try (InputStream in = response.getEntity().getContent()) {
                // REPLACE_EXISTING overwrites an earlier copy. Without it, Files.copy fails when
                // the file already exists.
                Files.copy(in, pathToFolder, StandardCopyOption.REPLACE_EXISTING);
            }
            // The size is read from the written file, not from a header.
            return new RequestMetadata(url, response.getStatusLine().getStatusCode(), Files.size(pathToFolder));
        }
    }

    @Override
    public RequestMetadata getMetaByUrl(String url) throws IOException {
        try (CloseableHttpResponse response = execute(new HttpHead(url), null)) {
            // The Content-Length value is parsed as a long, so a non-numeric value throws
            // NumberFormatException.
            return new RequestMetadata(url, response.getStatusLine().getStatusCode(),
                    response.containsHeader("Content-Length") ? Long.parseLong(response.getFirstHeader("Content-Length").getValue()) : -1);
        }
    }

    @Override
    public String getRequestByUrl(String url) throws IOException {
        return getRequestByUrl(url, null);
    }

    /**
     * Returns the body as text (charset of the response, UTF-8 if none is given).
     */
    @Override
    public String getRequestByUrl(String url, Map<String, String> headers) throws IOException {
        try (CloseableHttpResponse response = execute(new HttpGet(url), headers)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    private CloseableHttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if (!servers.isAvailable(request.getURI().toString()))
            throw new IOException(String.format("Server of (%s) is not available.", request.getURI()));
        request.setConfig(requestConfig);
        if (headers != null)
            headers.forEach(request::setHeader);
        CloseableHttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            // Closed before throwing, because the caller never receives this response and could
            // not close it.
            response.close();
            throw new IOException(String.format("Request (%s) failed: %s", request.getURI(), response.getStatusLine()));
        }
        // The caller owns the open response and must close it, as each public method does.
        return response;
    }
}
