/*
 * Maps transport types to integer codes: UDP is 0, TCP is 1 and UNKNOWN is 255.
 */
package org.openjfx.programmerfx.enums;

public enum NetworkType {

	UDP(0),
	TCP(1),
	UNKNOWN(255);

	private static NetworkType list[] = NetworkType.values();
	private final int value;

	NetworkType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static NetworkType getProtcolID(int i) {
		return list[i - 1];
	}

}
