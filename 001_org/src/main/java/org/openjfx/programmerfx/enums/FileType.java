/*
 * Tags entries as file or directory with the one-letter codes "F" and "D", which getValue returns.
 */
package org.openjfx.programmerfx.enums;

public enum FileType {
    // @formatter:off
    FILE                ("F"),
    DIR                 ("D");
	// @formatter:on

	private final String desc;

	FileType(String str) {
		this.desc = str;
	}

	public String getValue() {
		return this.desc;
	}
}
