package org.openjfx.devices.SC.ConfigFile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Bus settings of the commander; busConfig holds bus 1 in bit 0 and bus 2 in bits 1-2.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigBus {
    private byte busConfig;
    private int switchConfig;
    private int globalDelay;
    private byte globalDimm;
    private byte switchInit;
}
