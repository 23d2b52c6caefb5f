/*
 * Holds a device's network settings as a Lombok data class with getters, setters, equality, and
 * both an empty and an all-field constructor.
 */
package org.openjfx.devices.SC.ConfigFile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Network settings of the commander.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigNetwork {
    private String deviceName;
    private String ipAddress;
    private String netmask;
    private String gateway;
    private int commandPort;
    private String mac;
    private boolean dhcp;
}
