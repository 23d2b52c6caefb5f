/*
 * Severity levels, ordered from DEBUG up to ERROR.
 */
package org.openjfx.programmerfx.util;

public enum logLevel {
    DEBUG, INFO, WARN, ERROR
}
