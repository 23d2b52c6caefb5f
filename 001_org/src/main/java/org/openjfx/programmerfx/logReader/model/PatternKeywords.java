package org.openjfx.programmerfx.logReader.model;

import java.util.Arrays;
import java.util.List;

/**
 * The fields of a log line, each with the logback conversion words that produce it. The names are
 * the property keys of a LogEvent.
 */
public enum PatternKeywords {
	DATE("d", "date"),
	THREAD("t", "thread"),
	LEVEL("p", "le", "level"),
	LOGGER("c", "lo", "logger"),
	MESSAGE("m", "msg", "message");

	private final List<String> words;

	PatternKeywords(String... words) {
		this.words = Arrays.asList(words);
	}

	/**
	 * The keyword for a conversion word, or null if the word is not known.
	 */
	public static PatternKeywords fromWord(String word) {
		for (PatternKeywords k : values()) {
			if (k.words.contains(word)) {
				return k;
			}
		}
		return null;
	}
}
