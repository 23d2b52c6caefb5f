package org.openjfx.programmerfx.logReader.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.openjfx.programmerfx.logReader.model.LogEvent;

/**
 * The log events by source: a file's absolute path, or "System".
 */
public class LogEventRepository {

	private static final Map<String, ObservableList<LogEvent>> REPOSITORIES = new ConcurrentHashMap<>();

	private LogEventRepository() {
	}

	/**
	 * An existing repository of that name is kept.
	 */
	public static void createNewRepository(String name) {
		REPOSITORIES.computeIfAbsent(name, n -> FXCollections.observableArrayList());
	}

	public static void removeRepository(String name) {
		REPOSITORIES.remove(name);
	}

	/**
	 * The events of that source, or null if it has no repository.
	 */
	public static ObservableList<LogEvent> getRepository(String name) {
		return REPOSITORIES.get(name);
	}
}
