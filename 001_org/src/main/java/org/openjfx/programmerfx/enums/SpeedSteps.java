/*
 * Gives each speed-step setting its step count, from 14 to 128, which getValue returns.
 */
package org.openjfx.programmerfx.enums;

public enum SpeedSteps {
   // @formatter:off
	steps14    ( 14 ),
	steps27    ( 27 ),
	steps28    ( 28 ),
	steps126   ( 126 ),
	steps128   ( 128 );
	// @formatter:on

	private final int value;

	SpeedSteps(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
