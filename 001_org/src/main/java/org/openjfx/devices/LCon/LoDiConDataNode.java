package org.openjfx.devices.LCon;

/**
 * LoDi-Con data node handed to CentralSettingsController.setObject; its callers pass null.
 */
public class LoDiConDataNode {
}
