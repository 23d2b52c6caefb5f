/*
 * Keeps the log reader settings in the user preferences node "LoDi_Programmer" through one lazily
 * created instance. Each getter returns its default while its key is unset: the logback file
 * pattern, Reference.DIR_LOGS and false.
 */
package org.openjfx.programmerfx.logReader.preferences;

import java.util.prefs.Preferences;

import org.openjfx.programmerfx.util.Reference;

/**
 * Settings of the log reader, kept in the user preferences of the program.
 */
public class PreferencesController {

	/**
	 * The pattern of the file appender in logback.xml.
	 */
	private static final String DEFAULT_LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n";
	/**
	 * Keys inside that node.
	 */
	private static final String LOG_PATTERN = "logReaderPattern";
	private static final String INITIAL_DIR = "logReaderInitialDir";
	private static final String WATCH_DIR_CHANGES = "logReaderWatchForDirChanges";

	private static PreferencesController instance;

	private final Preferences preferences = Preferences.userRoot().node("LoDi_Programmer");

	private PreferencesController() {
	}

	/**
	 * The method is synchronized, so two threads calling it first at once still share one
	 * instance.
	 */
	public static synchronized PreferencesController getInstance() {
		if (instance == null) {
			instance = new PreferencesController();
		}
		return instance;
	}

	public String getCurrentLogPattern() {
		return preferences.get(LOG_PATTERN, DEFAULT_LOG_PATTERN);
	}

	public void setCurrentLogPattern(String pattern) {
		// Preferences.put throws NullPointerException on a null pattern.
		preferences.put(LOG_PATTERN, pattern);
	}

	public String getInitialDir() {
		return preferences.get(INITIAL_DIR, Reference.DIR_LOGS);
	}

	public void setInitialDir(String dir) {
		preferences.put(INITIAL_DIR, dir);
	}

	public boolean getWatchForDirChanges() {
		// A stored value other than "true" or "false" also reads as false.
		return preferences.getBoolean(WATCH_DIR_CHANGES, false);
	}

	public void setWatchForDirChanges(boolean watch) {
		preferences.putBoolean(WATCH_DIR_CHANGES, watch);
	}
}
