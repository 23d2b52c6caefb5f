/*
 * Gives each task kind a localized label and a one-byte code, from 0x00 for unknown to 0x04 for
 * mfx; getType returns the code.
 */
package org.openjfx.programmerfx.enums;

import org.openjfx.programmerfx.util.ResourceBundleUtil;

public enum TaskType {
	// @formatter:off
	TASK_UNKNOWN			( ResourceBundleUtil.getString("task.type.unknown"),       0x00 ),
	TASK_CV					( ResourceBundleUtil.getString("task.type.cv"), 		   0x01 ),
	TASK_NEW_DCC			( ResourceBundleUtil.getString("task.type.dcc"),           0x02 ),
	TASK_NEW_MOT			( ResourceBundleUtil.getString("task.type.motorola"),      0x03 ),
	TASK_NEW_MFX			( ResourceBundleUtil.getString("task.type.mfx"),           0x04 );
	// @formatter:on

	private final String name;
	private final byte type;

	TaskType(String str, int type) {
		this.name = str;
		this.type = (byte) type;
	}

	public byte getType() {
		return this.type;
	}
}
