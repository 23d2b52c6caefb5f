package org.openjfx.devices.SC.ConfigFile;

import org.openjfx.devices.SC.SCOperator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One SC-Operator on a bus: name, type and output range.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigScOperator {
    private String name;
    private SCOperator.OpType type;
    private int firstOut;
    private int numOut;
}
