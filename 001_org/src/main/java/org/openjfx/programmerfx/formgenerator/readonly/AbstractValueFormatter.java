/*
 * Turns boolean and Date values into strings.
 */
package org.openjfx.programmerfx.formgenerator.readonly;

import java.util.Date;

public interface AbstractValueFormatter {
	public String format(boolean value);
	public String format(Date value);
}
