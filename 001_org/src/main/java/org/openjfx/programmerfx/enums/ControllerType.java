/*
 * Pairs each controller constant with a fixed integer code, starting at 0 for NONE, which getValue
 * returns.
 */
package org.openjfx.programmerfx.enums;

public enum ControllerType {
    // @formatter:off
    NONE                    (0),
    ATmega168      		    (1),
    ATmega368      		    (2);
	// @formatter:on

	private final int value;

	ControllerType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
