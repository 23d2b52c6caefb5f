package org.openjfx.programmerfx.logReader.model;

/**
 * Names must match the logged level text exactly, because table rows resolve them with valueOf.
 */
public enum LogLevel {
	FATAL,
	ERROR,
	WARN,
	INFO,
	DEBUG,
	TRACE,
	FINE, // JUL
	WARNING, // JUL
	SEVERE, // JUL
	CONFIG, // JUL
	EVT
}
