/*
 * Keeps a reference count of files watched per parent directory, so that a directory gets a single
 * DirectoryWatchService. Example: two files in /logs each call getDirectoryWatchService. The first
 * call gets a new service and the count becomes 1; the second gets empty and the count becomes 2.
 * Two removeWatchedDir calls then bring the count back to 1 and finally drop the entry.
 */
package org.openjfx.programmerfx.logReader.tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The Repository of DirectoryWatchService. For the same directory, there should
 * be only one DirectoryWatchService instance created
 * 
 * @see DirectoryWatchService
 */
public class DirectoryWatchServiceFactory {

	private static final Map<File, Integer> DIRECTORIES = new HashMap<>();

	private DirectoryWatchServiceFactory() {

	}

	public static Optional<DirectoryWatchService> getDirectoryWatchService(
			File file) {
		File parentDir = file.getParentFile();
		if (!DIRECTORIES.containsKey(parentDir)) {
			DIRECTORIES.put(parentDir, 1);
			return Optional.of(new DirectoryWatchService(parentDir));
		}
		int count = DIRECTORIES.get(parentDir);
		DIRECTORIES.put(parentDir, count + 1);

		return Optional.empty();
	}

	/**
	 * The file's directory must still be registered. Otherwise get returns null and unboxing it
	 * into count throws NullPointerException.
	 */
	public static void removeWatchedDir(File file) {
		File parentDir = file.getParentFile();
		int count = DIRECTORIES.get(parentDir);
		if (count > 1) {
			DIRECTORIES.put(parentDir, count - 1);
		} else {
			DIRECTORIES.remove(parentDir);
		}
	}

}
