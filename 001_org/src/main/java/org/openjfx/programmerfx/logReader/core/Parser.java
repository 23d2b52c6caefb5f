/*
 * Turns a logback layout pattern into one anchored regex, then splits a file into LogEvent records
 * with it. groups records which keyword each capturing group fills, and the result is published to
 * the file's LogEventRepository list.
 */
package org.openjfx.programmerfx.logReader.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;

import org.openjfx.programmerfx.logReader.model.LogEvent;
import org.openjfx.programmerfx.logReader.model.PatternKeywords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses log files written with a logback layout pattern such as
 * "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n". Lines that do not match
 * (stack traces) are appended to the message of the event before them.
 */
public class Parser {
	private static final Logger log = LoggerFactory.getLogger(Parser.class);

	/**
	 * A conversion: format modifier, word and an optional {option}.
	 */
	private static final Pattern CONVERSION = Pattern.compile("%-?\\d*(?:\\.-?\\d+)?([a-zA-Z]+)(?:\\{[^}]*\\})?");

	private final Pattern linePattern;
	/**
	 * Keyword of capturing group i + 1 of linePattern, at index i.
	 */
	private final List<PatternKeywords> groups = new ArrayList<>();

	public Parser(String logPattern) {
		StringBuilder regex = new StringBuilder("^");
		Matcher m = CONVERSION.matcher(logPattern);
		int pos = 0;
		// The default pattern yields ^(.*?)\s+\Q[\E(.*?)\Q]\E\s+(.*?)\s+(.*?)\s+\Q-\E\s+(.*)$.
		// Fields are lazy, so each ends where the next literal fits, while the message is greedy
		// and takes the rest. Unknown words match without a group, and %n adds nothing because
		// readLine drops line ends.
		while (m.find()) {
			appendLiteral(regex, logPattern.substring(pos, m.start()));
			pos = m.end();
			PatternKeywords keyword = PatternKeywords.fromWord(m.group(1));
			if (keyword == PatternKeywords.MESSAGE) {
				regex.append("(.*)");
				groups.add(keyword);
			} else if (keyword != null) {
				regex.append("(.*?)");
				groups.add(keyword);
			} else if (!m.group(1).equals("n")) {
				regex.append(".*?");
			}
		}
		appendLiteral(regex, logPattern.substring(pos));
		linePattern = Pattern.compile(regex.append("$").toString());
	}

	private static void appendLiteral(StringBuilder regex, String literal) {
		// Whitespace runs become \s+, so padding such as that of %-5level matches; other runs are
		// quoted to match literally.
		Matcher m = Pattern.compile("\\s+|\\S+").matcher(literal);
		while (m.find()) {
			regex.append(m.group().isBlank() ? "\\s+" : Pattern.quote(m.group()));
		}
	}

	/**
	 * Reads the file and puts its events into the repository of its absolute path, if there is one.
	 */
	public List<LogEvent> getLogEventsFromFile(File file) {
		List<LogEvent> events = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = linePattern.matcher(line);
				if (m.matches()) {
					LogEvent event = new LogEvent();
					for (int i = 0; i < groups.size(); i++) {
						// trim drops blanks that a lazy group kept.
						event.setProperty(groups.get(i).name(), m.group(i + 1).trim());
					}
					events.add(event);
				} else if (events.isEmpty()) {
					LogEvent event = new LogEvent();
					event.setProperty(PatternKeywords.MESSAGE.name(), line);
					events.add(event);
				} else {
					LogEvent last = events.get(events.size() - 1);
					String message = last.getProperty(PatternKeywords.MESSAGE.name());
					last.setProperty(PatternKeywords.MESSAGE.name(), message == null ? line : message + "\n" + line);
				}
			}
		} catch (IOException e) {
			log.warn(String.format("Unable to read log file (%s). Error is (%s).", file.getAbsolutePath(), e.getMessage()));
			// On a read error the events parsed so far are dropped and the repository is left as
			// it was.
			ObservableList<LogEvent> current = LogEventRepository.getRepository(file.getAbsolutePath());
			return current == null ? new ArrayList<>() : new ArrayList<>(current);
		}
		ObservableList<LogEvent> repository = LogEventRepository.getRepository(file.getAbsolutePath());
		if (repository != null) {
			// setAll replaces the list in one change, so a table showing it refreshes;
			// DirectoryWatchService calls this via Platform.runLater, keeping the change on the FX
			// thread.
			repository.setAll(events);
		}
		return events;
	}
}
