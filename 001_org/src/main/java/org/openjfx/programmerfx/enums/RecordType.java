/*
 * Numbers record kinds 0 to 6, with 255 for UNKNOWN, and converts both ways through fromInt and
 * toInt.
 */
package org.openjfx.programmerfx.enums;

public enum RecordType {

	DATA(0),
	EOF(1),
	EXT_SEG(2),
	START_SEG(3),
	EXT_LIN(4),
	START_LIN(5),
	INFO(6),
	UNKNOWN(255);

	int id;

	RecordType(int id) {
		this.id = id;
	}

	/**
	 * Any id with no match, such as 7, returns UNKNOWN rather than null.
	 */
	public static RecordType fromInt(int id) {
		for (RecordType d : values()) {
			if (d.id == id) {
				return d;
			}
		}
		return UNKNOWN;
	}

	public int toInt() {
		return id;
	}

}
