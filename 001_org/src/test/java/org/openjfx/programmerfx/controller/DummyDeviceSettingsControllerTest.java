/*
 * Loads the unknown-device settings view with a device on the loopback address and checks that the
 * view's fields reflect that device.
 */
package org.openjfx.programmerfx.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.DummyDevice;

/**
 * An unknown device's tab shows its network settings for editing, with the interface picker that
 * only unknown devices get. The device is made for 127.0.0.1 only.
 */
class DummyDeviceSettingsControllerTest {

    @BeforeAll
    static void startToolkit() {
        // Starts JavaFX once and installs the bundle that answers each key with the key itself.
        FxmlTestSupport.startToolkit();
    }

    @Test
    void showsTheNetworkSettingsOfTheUnknownDevice() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        // The loopback address serves as both addresses; the remaining arguments stay null.
        DummyDevice device = new DummyDevice("Unknown", local, local, null, null);
        try {
            FXMLLoader loader = FxmlTestSupport.load("DummyDeviceSettings.fxml");
            Parent root = loader.getRoot();
            // onFx needs a Callable, so the block returns null after handing the device to the
            // controller on the FX thread.
            FxmlTestSupport.onFx(() -> {
                ((DummyDeviceSettingsController) loader.getController()).setObject(device);
                return null;
            });

            assertEquals("Unknown", ((TextField) root.lookup("#devicename")).getText());
            // The address field is left editable for this device.
            assertFalse(root.lookup("#ipaddress").isDisabled());
            assertNotNull(root.lookup("#niChoice"));
        } finally {
            // The device is stopped even when an assertion fails.
            device.stop();
        }
    }
}
