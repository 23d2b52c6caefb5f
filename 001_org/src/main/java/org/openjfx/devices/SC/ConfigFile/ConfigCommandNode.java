package org.openjfx.devices.SC.ConfigFile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One command node: name, node address, first output, command handler number and delay.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigCommandNode {
    private String commandName;
    private int address;
    private int firstOut;
    private int commandHandler;
    private int delay;
}
