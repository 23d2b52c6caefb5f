/*
 * startWatching registers the folder for modify events and runs watch on a daemon thread. watch
 * blocks on the watch service and, for each changed file that has a repository, has a fresh Parser
 * reread it on the FX thread. stopWatching closes the service, which ends that loop; called before
 * startWatching, it does nothing.
 */
package org.openjfx.programmerfx.logReader.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import javafx.application.Platform;

import org.openjfx.programmerfx.logReader.core.LogEventRepository;
import org.openjfx.programmerfx.logReader.core.Parser;
import org.openjfx.programmerfx.logReader.preferences.PreferencesController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a directory; a modified file that has a log event repository is parsed again.
 *
 * @see DirectoryWatchServiceFactory
 */
public class DirectoryWatchService {
	private static final Logger log = LoggerFactory.getLogger(DirectoryWatchService.class);

	private final File dir;
	private WatchService watchService;

	public DirectoryWatchService(File dir) {
		this.dir = dir;
	}

	public void startWatching() {
		try {
			watchService = FileSystems.getDefault().newWatchService();
			// Only modifications of files directly in dir are reported, not new or deleted files,
			// nor files in subfolders.
			dir.toPath().register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException e) {
			log.warn(String.format("Unable to watch directory (%s). Error is (%s).", dir.getPath(), e.getMessage()));
			return;
		}
		Thread thread = new Thread(this::watch, "DirectoryWatchService");
		thread.setDaemon(true);
		thread.start();
	}

	public void stopWatching() {
		if (watchService != null) {
			try {
				watchService.close();
			} catch (IOException e) {
				log.warn(String.format("Unable to stop watching (%s). Error is (%s).", dir.getPath(), e.getMessage()));
			}
		}
	}

	private void watch() {
		try {
			while (true) {
				WatchKey key = watchService.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					// An OVERFLOW event has no Path context and is skipped.
					if (event.context() instanceof Path) {
						File file = dir.toPath().resolve((Path) event.context()).toFile();
						if (LogEventRepository.getRepository(file.getAbsolutePath()) != null) {
							// A new Parser picks up the current pattern preference; one save can
							// report several modifications and so parse the file more than once.
							Platform.runLater(() -> new Parser(PreferencesController.getInstance().getCurrentLogPattern())
									.getLogEventsFromFile(file));
						}
					}
				}
				// Without reset the key delivers no further events.
				key.reset();
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			log.debug(String.format("Stopped watching (%s).", dir.getPath()));
		}
	}
}
