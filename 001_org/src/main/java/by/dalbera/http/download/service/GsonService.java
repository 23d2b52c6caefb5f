/*
 * Contract for getting an object of type T from local paths, from URL lists with a wait flag, or
 * from URLs without saving, the last optionally with request headers.
 */
package by.dalbera.http.download.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Each source has a Class overload and a java.lang.reflect.Type overload; the Type form keeps
 * generic arguments, such as List<Foo>, that a Class cannot carry.
 */
public interface GsonService {

    <T> T getLocalObject(List<String> pathToFile, String type, Class<T> resultClassType) throws IOException;

    <T> T getLocalObject(List<String> pathToFile, String type, Type resultClassType) throws IOException;

    <T> T getObjectByUrls(List<String> urls, String type, Class<T> resultClassType, boolean wait) throws FileNotFoundException, IOException;

    <T> T getObjectByUrls(List<String> url, String type, Type resultClassType, boolean wait) throws FileNotFoundException, IOException;

    <T> T getObjectWithoutSaving(List<String> url, String type, Class<T> resultClassType) throws IOException;

    <T> T getObjectWithoutSaving(List<String> url, String type, Class<T> resultClassType, Map<String, String> headers) throws IOException;

    <T> T getObjectWithoutSaving(List<String> url, String type, Type resultClassType) throws IOException;

    <T> T getObjectWithoutSaving(List<String> url, String type, Type resultClassType, Map<String, String> headers) throws IOException;
}
