/*
 * Gives each feature a code that fits in one byte, either a single bit such as 0x08 or a
 * combination such as 0x0C, which is 0x04 plus 0x08.
 */
package org.openjfx.programmerfx.enums;

public enum FeatureType {
    // @formatter:off
	NONE						( 0x00 ),
	RAINMODE					( 0x01 ),
	RAILCOM_SPEED_QOS			( 0x02 ),
	DCC_OFFSET					( 0x04 ),
	DEFAULT_PROTOCOL			( 0x08 ),
	BIT_00001100                ( 0x0C ),
	BIT_00010000                ( 0x10 ),
	BAUDRATE_SUPPORT            ( 0x10 ),
	BIT_01000000                ( 0x40 );
	// @formatter:on

	private final int value;

	FeatureType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * No code here exceeds 0x40, so the narrowed byte equals getValue.
	 */
	public byte getValueAsByte() {
		return (byte) this.value;
	}
}
