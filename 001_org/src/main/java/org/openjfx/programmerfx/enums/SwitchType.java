/*
 * Codes accessory kinds from 0x00 for Switch up to 0x04 for Group; getValue returns the code.
 */
package org.openjfx.programmerfx.enums;

public enum SwitchType {
	// @formatter:off
	Switch	( 0x00 ),
	Signal	( 0x01 ),
	Effect	( 0x02 ),
	Special	( 0x03 ),
	Group	( 0x04 );
	// @formatter:on

	private final int value;

	SwitchType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
