package org.openjfx.programmerfx.wizardfx.step;

/**
 * Marker for the data models a wizard step edits.
 */
public interface Model {
}
