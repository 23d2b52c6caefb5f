/*
 * Gives each decoder type a display label such as "DCC (28)" that getName returns, so callers show
 * the label rather than the constant name.
 */
package org.openjfx.programmerfx.enums;

public enum DecoderType {
    // @formatter:off
	DCC_14   (  "DCC (14)"),
	DCC_27   ( "DCC (27)"),

	DCC_28   ( "DCC (28)"),
	DCC_126  ( "DCC (126)"),
	DCC_126X ( "DCC (126X)"),
	MOT      ( "MOT"),
	MFX      ( "MFX");
	// @formatter:on

	private final String name;
	private static DecoderType list[] = DecoderType.values();

	DecoderType(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
