/*
 * Static helpers for creating a directory and listing directory contents by name match or by a
 * full recursive walk. Results are added to lists the caller passes in, and nothing is returned.
 */
package org.openjfx.programmerfx.util;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirUtil {
	private static final Logger log = LoggerFactory.getLogger(DirUtil.class);

	public static boolean mkdir(String directory) {
		File folder = new File(directory);

		try {
			// An existing directory also returns false, so false does not by itself mean creation
			// failed. mkdirs also creates any missing parents.
			if (folder.exists()) {
				return false;
			} else {
				log.info(String.format("Directory (%s) does not exists. Creating ...", directory));
				return folder.mkdirs();
			}
		} catch (Exception e) {
			log.warn(String.format("Unable to create Directory (%s). Unexpected error (%s) ...", directory, e.getMessage()));
		}

		return false;
	}

	public static void getAllFolders(String path, String folderName, List<String> paths, Boolean recursive) throws Exception {
		Path mainPath = Paths.get(path);
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(mainPath)) {
		Iterator<Path> stream = dirStream.iterator();

		while (stream.hasNext()) {
			Path currentPath = stream.next();
			String currentFolderName = currentPath.getFileName().toString();
			// The match is a plain substring test against the entry's file name, and matching
			// files are added as well as matching directories. Only the bare name is stored, not
			// the path.
			if (currentFolderName.contains(folderName)) {
				paths.add(currentFolderName.toString());
			}

			if (recursive && Files.isDirectory(currentPath)) {
				getAllFolders(currentPath.toString(), folderName, paths, true);
			}
		}
		}
	}
	
	public static void walk(String path, List<String> dirs, List<String> files) {

		File root = new File( path );
		File[] list = root.listFiles();
	
		// listFiles returns null when the path is not a directory or cannot be read, so such a
		// root yields nothing.
		if (list == null) return;
	
		for ( File f : list ) {
			if ( f.isDirectory() ) {
				walk( f.getAbsolutePath(), dirs, files );
				// Each directory is added after its subtree is walked, so nested directories
				// appear before their parents in dirs.
				dirs.add(f.getAbsolutePath());
			}
			else {
				files.add(f.getAbsolutePath());
			}
		}
	}
}
