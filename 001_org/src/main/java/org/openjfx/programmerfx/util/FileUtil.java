/*
 * Static helpers for file housekeeping: deleting files by age, pruning all but the newest files,
 * reading creation times, stripping extensions, and wrappers that copy, back up, delete and rename
 * files. The wrappers log the attempt, catch any exception, log a warning and return false rather
 * than throw. The listing and creation-time helpers wrap IOException in RuntimeException instead.
 * deleteOldFiles uses getSortedFilesByDateCreated, which in turn uses getFileCreationEpoch, and it
 * calls removeFileExtension to find each file's companion .json file. checkFilesExists shares the
 * static errors counter across calls.
 */
package org.openjfx.programmerfx.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openjfx.programmerfx.models.ConfigApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);
	/**
	 * This field is static and not local because the lambda in checkFilesExists cannot modify a
	 * local variable. Each call resets it to zero.
	 */
	private static int errors = 0;

	public static void cleanUpOldFiles(String folderPath, int expirationPeriod) {
		File targetDir = new File(folderPath);
		 log.info("Start cleanup directory ({}) ...", folderPath);
		// A missing directory is an error that stops the call, unlike the wrappers below, which
		// return false.
		if(!targetDir.exists()) {
			throw new RuntimeException(
					String.format(
							"Directory '%s' does not exist in the environment",
							folderPath
					)
			);
		}
		File[] files = targetDir.listFiles();

		for(File file : files) {
			// Age is measured from the last-modified time, not the creation time. For example,
			// with expirationPeriod 7 the lifespan is 604800000 ms, so a file modified eight days
			// ago is deleted and one modified six days ago is kept.
			long diff = new Date().getTime() - file.lastModified();
			long desiredLifespan = TimeUnit.DAYS.toMillis(expirationPeriod);
			if (diff > desiredLifespan) {
				log.info("Deleting file ({}) ...", file.getAbsolutePath());
				// The result of delete is ignored, so a file that cannot be deleted is skipped
				// without notice.
				file.delete();
			}
		}
	}

	/**
	 * Deletes files in parent folder if they're over a certain amount
	 * @param parentFolder the parent folder to start deleting contained files
	 * @param extensionCouldBeNull only files with this extension are considered, all files if null
	 * @param limit how many of the newest files are kept
	 */
	public static void deleteOldFiles(Path parentFolder, String extensionCouldBeNull, int limit) {
		// The list comes back newest first, because ascending is false. Clearing the first limit
		// entries below therefore keeps the newest files. For example, with five files and limit
		// 3, the two oldest are deleted.
		List<Path> files = getSortedFilesByDateCreated(parentFolder, extensionCouldBeNull,false);
		if (files.size() <= limit) {
			// should not remove files
			// early return
			return;
		}
		// remove first ones
		files.subList(0,limit).clear();
		// delete all remaining that's old enough
		files.forEach(p-> {
			try {
				log.info(String.format("Deleting database file (%s) ...", p.getFileName().toString()));
				Files.delete(p);
				
				// delete also json file.
				log.info(String.format("Deleting json file (%s.json) ...", FileUtil.removeFileExtension(p.getFileName().toString(), false)));
				// The companion file is the sibling named after the base name with only its last
				// extension removed. For example, data.db gives data.json. A missing companion is
				// not an error.
				Files.deleteIfExists(p.resolveSibling(String.format("%s.json", FileUtil.removeFileExtension(p.getFileName().toString(), false))));
			} catch (IOException e) {
				// A failed delete is printed and the loop goes on with the remaining files.
				e.printStackTrace();
			}
		});
	}

	/**
	 * @param parentFolder the parent folder to get sorted files
	 * @param ascendingOrder
	 * @return list of sorted files in ascending order or descending order set by {@code ascendingOrder}
	 */
	public static List<Path> getSortedFilesByDateCreated(Path parentFolder, String targetExtensionCouldBeNull, boolean ascendingOrder) {
		try (Stream<Path> listing = Files.list(parentFolder)) {
			// sort files by date
			Comparator<Path> stringComparator = Comparator.comparingLong(p ->
					getFileCreationEpoch(p.toFile())
			);

			// Only regular files are kept. A null extension matches every file. Otherwise the
			// match is a plain suffix test on the file name.
			return listing // Stream<Path>
					.filter(Files::isRegularFile) // Stream<Path>
					.filter(p -> targetExtensionCouldBeNull==null || p.getFileName().toString().endsWith(targetExtensionCouldBeNull))
					.sorted(ascendingOrder ? stringComparator : stringComparator.reversed()) // Stream<Path>
					.collect(Collectors.toList()); // List<Path>
		} catch (IOException e) {
			// An IOException from getFileCreationEpoch inside the comparator also ends the sort,
			// but as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public static long getFileCreationEpoch(File file) {
		try {
			BasicFileAttributes attr =
					Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			// The creation time comes from the file system's basic attributes. Where the file
			// system keeps no creation time, the value it reports is used.
			return attr.creationTime()
					.toInstant().toEpochMilli();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static LocalDateTime getFileCreationDateTime(File file) {
		try {
			BasicFileAttributes attr =
					Files.readAttributes(file.toPath(), BasicFileAttributes.class);
			return attr.creationTime()
					.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String removeFileExtension(String filename, boolean removeAllExtensions) {
		if (filename == null || filename.isEmpty()) {
			return filename;
		}

		// The lookbehind stops a leading dot from matching, so ".bashrc" stays unchanged. For
		// "a.tar.gz", removing only the last extension gives "a.tar" and removing all of them
		// gives "a".
		String extPattern = "(?<!^)[.]" + (removeAllExtensions ? ".*" : "[^.]*$");
		return filename.replaceAll(extPattern, "");
	}

	/**
	 * @param source
	 * @param version
	 * @return false on error
	 */
	public static Boolean backupFile(String source, String version) {
		// The backup lands in a per-version subfolder under Reference.DIR_BACKUP. The source path
		// is appended to that folder as given.
		String path = Reference.DIR_BACKUP + File.separator + version + File.separator;
		
		// The result is ignored, because false also means the folder already exists.
		DirUtil.mkdir(path);
		
		Path copied = Paths.get(path + source);
		Path originalPath = new File(source).toPath();
		
		log.info(String.format("Backup file (%s) to (%s) ...", source, copied));
		// Will overwrite the file if exists
		try {
			Files.copy(originalPath, copied, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log.warn(String.format("Unable to backup file (%s) to (%s). Exception is (%s) ...", source, copied, e.getMessage()));
			return false;
		}
		
		return true;
	}

	public static Boolean copyFile(String source, String destination) {
		log.info(String.format("Copy file (%s) to (%s) ...", source, destination));

		try {
			Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
			// Copying the source's modification time keeps the copy's age the same as the
			// original's, which matters for age checks such as cleanUpOldFiles.
			Files.setLastModifiedTime(Paths.get(destination), Files.getLastModifiedTime(Paths.get(source)));
		} catch (Exception e) {
			log.warn(String.format("Unable to copy file (%s) to (%s). Exception is (%s) ...", source, destination, e.getMessage()));
			return false;
		}

		return true;
	}

	public static Boolean deleteFile(String file) {
		log.info(String.format("Deleting file (%s) ...", file));

		try {
			Files.delete(Paths.get(file));
		} catch (Exception e) {
			log.warn(String.format("Unable to delete file (%s). Exception is (%s) ...", file, e.getMessage()));
			return false;
		}

		return true;
	}
	
	public static Boolean renameFile(String oldfile, String newfile) {
		log.info(String.format("Renaming file (%s) to (%s) ...", oldfile, newfile));

		try {
			// REPLACE_EXISTING overwrites a target that is already there rather than failing on
			// it.
			Files.move(Paths.get(oldfile), Paths.get(newfile), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			log.warn(String.format("Unable to rename file (%s) to (%s). Exception is (%s) ...", oldfile, newfile, e.getMessage()));
			return false;
		}

		return true;
	}
	
	public static Boolean checkFilesExists(List<String> files, ConfigApp configApp, String dir) {
		try {
		errors = 0;
		
		files.forEach(file -> {
			// Entries are names relative to dir, joined with the platform separator.
			File f = new File(dir + File.separator + file);
			
			log.info(String.format("Checking if file (%s) exists - %B ...", f.getAbsolutePath(), f.exists()));
			// Check if file exists
			if (f.exists()) {
				// For .json files the content must also parse as a ConfigApp. A version mismatch
				// is only logged and does not count as an error.
				if (file.endsWith(".json")) {
					
					try {
						ConfigApp configBkp = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(f.getPath()))), ConfigApp.class);				
						
						// Check if Version is correct
						log.info(String.format("Checking if version file (%s) is valid - %B ...", f.getName(), configBkp.getVersion().equals(configApp.getVersion())));
										
					} catch (Exception e1) {
						log.warn(String.format("Unable to read file %s. Exception is (%s).", f.getName(), e1.getMessage()));
						// A read or parse failure counts as an error, just like a missing file.
						errors++;
					}
				}
				
			} else {
				errors++;
			}
		});
		
		log.info(String.format("%d Files with %d errors found ...", files.size(), errors));
		
		// The result is true only when every listed file exists and every listed .json file could
		// be read. An empty list returns true.
		return (errors == 0) ? true : false;
		} catch (Exception e) {
			log.warn(String.format("Unable to check files. Exception is (%s).", e.getMessage()));
			return false;
		}
	}
}
