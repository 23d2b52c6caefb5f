/*
 * Styles each row of the log event table by the event's level so the stylesheet can colour it.
 * Every update first strips all level classes and then adds one. The level text is mapped onto
 * LogLevel, and JUL-style names share the class of their closest counterpart: WARNING becomes
 * "warn", FINE becomes "debug", CONFIG becomes "trace" and SEVERE becomes "fatal". Empty rows and
 * events without a LEVEL property get "default".
 */
package org.openjfx.programmerfx.logReader.model.ui;

import javafx.scene.control.TableRow;

import org.openjfx.programmerfx.logReader.model.LogEvent;
import org.openjfx.programmerfx.logReader.model.LogLevel;
import org.openjfx.programmerfx.logReader.model.PatternKeywords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the Table Row for the Log Event Table. The implementation here
 * is to set the style class according to the LogLevel value in the LogEvent
 * being displayed.
 */
public class LogEventTableRow extends TableRow<LogEvent> {

	private static final Logger log = LoggerFactory
			.getLogger(LogEventTableRow.class);
	
	@Override
	protected void updateItem(LogEvent item, boolean empty) {
		super.updateItem(item, empty);

		// Table rows are reused for other events when the table scrolls or refreshes. Without this
		// removal, a row would keep the previous event's colour next to the new one.
		getStyleClass().remove("info");
		getStyleClass().remove("warn");
		getStyleClass().remove("error");
		getStyleClass().remove("debug");
		getStyleClass().remove("trace");
		getStyleClass().remove("fatal");
		getStyleClass().remove("evt");
		getStyleClass().remove("default");

		try {
			if (item != null && item.hasProperty(PatternKeywords.LEVEL.name())) {
				// A level string that is not an enum constant, such as "Info" or "NOTICE", makes
				// valueOf throw. The catch logs it, and the row is left with no level class at
				// all, not even "default".
				switch (LogLevel.valueOf(item
						.getProperty(PatternKeywords.LEVEL.name()))) {
				case ERROR:
					getStyleClass().add("error");
					break;
				case INFO:
					getStyleClass().add("info");
					break;
				case WARN:
				case WARNING:
					getStyleClass().add("warn");
					break;
				case DEBUG:
				case FINE:
					getStyleClass().add("debug");
					break;
				case CONFIG:
				case TRACE:
					getStyleClass().add("trace");
					break;
				case FATAL:
				case SEVERE:
					getStyleClass().add("fatal");
					break;
				case EVT:
					getStyleClass().add("evt");
					break;
				default:
					getStyleClass().add("default");
				}
			} else {
				getStyleClass().add("default");
			}
		} catch (Exception e) {
			log.error(String.format(
					"Invalid Event property (%s - %s) ... Exception is (%s).",
					item.getProperty("LEVEL"), item.getProperty("MESSAGE"),
					e.getMessage()));
		}
	}
}
