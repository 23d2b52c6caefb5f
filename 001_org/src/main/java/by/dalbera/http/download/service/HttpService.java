/*
 * HTTP contract: fetch a URL as a String, optionally with headers, read only its RequestMetadata,
 * or fetch it into a folder and return its metadata.
 */
package by.dalbera.http.download.service;

import by.dalbera.http.download.model.RequestMetadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public interface HttpService {

    RequestMetadata getRequestByUrlAndSave(String url, Path pathToFolder) throws IOException;

    RequestMetadata getMetaByUrl(String url) throws IOException;

    String getRequestByUrl(String url) throws IOException;

    String getRequestByUrl(String url, Map<String, String> headers) throws IOException;

}
