/*
 * Ties each event constant to a display label and a one-byte type code taken from Reference, and
 * finds labels by that code.
 */
package org.openjfx.programmerfx.enums;

import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public enum EventType {
    // @formatter:off
	LODI_CMD_TRAINSPEED_EVENT ("RAIL-/TrainSpeed",   Reference.LODI_CMD_TRAINSPEED_EVENT),
	LODI_CMD_LOCO_CV          ("CV-Programmer",      Reference.LODI_CMD_LOCO_CV),
	LODI_CMD_ACCESSORY_CV     ("CV-Programmer",      Reference.LODI_CMD_ACCESSORY_CV),
	LODI_CMD_PROG_TRACK_CV    ("CV-Programmer",      Reference.LODI_CMD_PROG_TRACK_CV),
	LODI_CMD_LOCO_INFO        ("CV-Programmer",      Reference.LODI_CMD_LOCO_INFO),
	LODI_CMD_LOCO_ID          ("CV-Programmer",      Reference.LODI_CMD_LOCO_ID);
	// @formatter:on

	private final String name;
	private final byte type;
	private static EventType list[] = EventType.values();

	/**
	 * The int code is narrowed to byte, so only its low 8 bits are kept.
	 */
	EventType(String name, int type) {
		this.name = name;
		this.type = (byte) type;
	}

	public byte getType() {
		return this.type;
	}

	/**
	 * Searches in declaration order and returns the label of the first constant whose code
	 * matches. Several constants share "CV-Programmer", so the label alone does not identify the
	 * event. If nothing matches, it returns the localized "UnknownDeviceText" string.
	 */
	public static String getName(byte type) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].type == type)
				return list[i].name;
		}
		return ResourceBundleUtil.getString("UnknownDeviceText");
	}
}
