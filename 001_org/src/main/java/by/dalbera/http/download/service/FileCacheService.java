/*
 * Cache contract yielding a local Path for a file, given by path string or Metadata, against a URL
 * list; only getRawObject takes the unusePreFolder flag.
 */
package by.dalbera.http.download.service;

import by.dalbera.util.model.download.Metadata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface FileCacheService {

    Path getRawObject(List<String> urls, String pathToFile, boolean unusePreFolder) throws IOException;

    Path getRawObject(List<String> urls, Metadata metadata, boolean unusePreFolder) throws IOException;

    Path getLocalRawObject(List<String> urls, Metadata metadata) throws IOException;

    Path getLocalRawObject(List<String> urls, String pathToFile) throws IOException;

    void cleanOldCache();
}
