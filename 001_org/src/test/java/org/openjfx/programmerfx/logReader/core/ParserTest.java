/*
 * Round-trips real logback output through Parser. The pattern comes from the LOG_PATTERN property
 * of logback.xml on the test classpath, and it must equal the pattern PreferencesController
 * reports. A FileAppender writes three events with that pattern into a temporary file. Parser
 * reads the file back into LogEvents. These must equal what LogEventRepository holds under the
 * file's absolute path, and the repository is removed at the end.
 */
package org.openjfx.programmerfx.logReader.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.programmerfx.logReader.model.LogEvent;
import org.openjfx.programmerfx.logReader.preferences.PreferencesController;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/** Parses a log written by logback with the pattern of the shipped logback.xml. */
class ParserTest {

	@Test
	void parsesLogWrittenWithShippedPattern(@TempDir Path dir) throws Exception {
		String logbackXml;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("logback.xml")) {
			logbackXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Captures the value attribute of the property named LOG_PATTERN; if logback.xml lacks it,
		// the test fails at find().
		Matcher m = Pattern.compile("name=\"LOG_PATTERN\" value=\"([^\"]+)\"").matcher(logbackXml);
		assertTrue(m.find());
		String pattern = m.group(1);
		assertEquals(pattern, PreferencesController.getInstance().getCurrentLogPattern());

		File file = dir.resolve("logFile.2024-01-01.log").toFile();
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(context);
		encoder.setPattern(pattern);
		encoder.start();
		FileAppender<ILoggingEvent> appender = new FileAppender<>();
		appender.setContext(context);
		appender.setFile(file.getPath());
		appender.setEncoder(encoder);
		appender.start();
		Logger logger = context.getLogger("org.openjfx.test.Device");
		// Not additive, so the events reach only this appender; the DEBUG level lets the third
		// call be written.
		logger.setAdditive(false);
		logger.setLevel(Level.DEBUG);
		logger.addAppender(appender);
		// The message carries ' - ' and brackets, which must stay inside MESSAGE and not be taken
		// as field separators.
		logger.info("Device found at 192.168.0.20 - [ok]");
		logger.warn("Timeout", new IllegalStateException("no reply"));
		logger.debug("done");
		// Stopping the appender closes the file, so all lines are on disk before parsing.
		appender.stop();

		LogEventRepository.createNewRepository(file.getAbsolutePath());
		List<LogEvent> events = new Parser(pattern).getLogEventsFromFile(file);

		assertEquals(3, events.size());
		assertEquals("INFO", events.get(0).getProperty("LEVEL"));
		assertEquals(Thread.currentThread().getName(), events.get(0).getProperty("THREAD"));
		assertEquals("org.openjfx.test.Device", events.get(0).getProperty("LOGGER"));
		assertEquals("Device found at 192.168.0.20 - [ok]", events.get(0).getProperty("MESSAGE"));
		assertTrue(events.get(0).getProperty("DATE").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertEquals("WARN", events.get(1).getProperty("LEVEL"));
		// The exception's stack trace lines are folded into the warning's MESSAGE, joined by
		// newlines, and do not become events of their own; that is why exactly three events come
		// back.
		assertTrue(events.get(1).getProperty("MESSAGE").startsWith("Timeout\njava.lang.IllegalStateException: no reply\n"));
		assertEquals("DEBUG", events.get(2).getProperty("LEVEL"));
		assertEquals("done", events.get(2).getProperty("MESSAGE"));
		assertEquals(events, LogEventRepository.getRepository(file.getAbsolutePath()));
		LogEventRepository.removeRepository(file.getAbsolutePath());
	}
}
