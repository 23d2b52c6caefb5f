package org.openjfx.devices.SC.ConfigFile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dimm value of one output.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigDimmValue {
    private byte dimmValue;
}
