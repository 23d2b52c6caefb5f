/*
 * Numbers the track protocols 1 to 3 and maps an id back to its constant.
 */
package org.openjfx.programmerfx.enums;

public enum ProtocolName {
    // @formatter:off
    DCC                 (1),
    Motorola    		(2),
    MFX					(3);
	// @formatter:on

	private static ProtocolName list[] = ProtocolName.values();
	private final int id;

	ProtocolName(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Looks up by declaration position, so i must equal the id. For example, getProtcol(2) reads
	 * list[1], which is Motorola; 0 or any value above 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static ProtocolName getProtcol(int i) {
		return list[i - 1];
	}
}
