package org.openjfx.programmerfx.enums;

/**
 * Constants are listed in id order, but ids skip 4; ids and list positions are separate.
 */
public enum CentralType {

	REKTOR(1),				// ToDo: Spec einbauen
	Z21( 2),
	LOCONET(3),				// ToDo: Spec einbauen
	S88_COMMANDER(5),		// ToDo: Spec einbauen
	SHIFT_COMMANDER(6),		// ToDo: Spec einbauen
	CS2(7),
	CS3(8),
	XpressNet(9),
	GleisBox(10),
	ECoS(11),
	UNKNOWN(255);

	private static CentralType list[] = CentralType.values();
	private final int id;

	CentralType(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * One-based position in declaration order; reordering constants changes what each argument
	 * returns.
	 */
	public static CentralType getProtcolID(int i) {
		return list[i - 1];
	}
}
