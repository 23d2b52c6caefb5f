/*
 * Gives each locomotive type a localized label and a one-byte code, from 0 for unknown to 3 for
 * mfx.
 */
package org.openjfx.programmerfx.enums;

import org.openjfx.programmerfx.util.ResourceBundleUtil;

public enum LokType {
    // @formatter:off
	LOK_UNKNOWN   		( ResourceBundleUtil.getString("loco.type.unknown"),			0),
	LOK_DCC       		( ResourceBundleUtil.getString("loco.type.dcc"),              	1),
	LOK_MOT       		( ResourceBundleUtil.getString("loco.type.motorola"),         	2),
	LOK_MFX       		( ResourceBundleUtil.getString("loco.type.mfx"),              	3);
	// @formatter:on

	private final String name;
	private final byte type;
	
	LokType(String str, int type) {
		this.name = str;
		this.type = (byte) type;
	}

	public int getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}
}
