package org.openjfx.programmerfx.logReader.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One parsed log entry; its fields are kept by PatternKeywords name.
 */
public class LogEvent {

	private final Map<String, String> properties = new LinkedHashMap<>();

	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}
}
