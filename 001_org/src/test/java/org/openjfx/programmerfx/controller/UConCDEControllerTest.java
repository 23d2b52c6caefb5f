/*
 * Binds the CDE view to a fresh module, then sets status A and programming mode on the module. It
 * checks that the label and check box follow these values without another call to the controller.
 */
package org.openjfx.programmerfx.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.UCon.UConCDE;

/** The CDE view follows the status the bus poll stores in the module. */
class UConCDEControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void showsThePolledStatus() throws Exception {
        UConCDE cde = new UConCDE("CDE", 3, null);
        FXMLLoader loader = FxmlTestSupport.load("UConCDE.fxml");
        Label status = (Label) loader.getNamespace().get("status");

        FxmlTestSupport.onFx(() -> {
            ((UConCDEController) loader.getController()).setObject(cde);
            return null;
        });
        // A fresh module shows the off text, and the label is read on the FX thread through onFx.
        assertEquals("uConBoosterStatusOffText", FxmlTestSupport.onFx(status::getText));

        // Status A value 2 maps to the shortcut text checked next.
        cde.setStatusA(2);
        cde.setProgMode(true);
        assertEquals("uConBoosterStatusShortcutText", FxmlTestSupport.onFx(status::getText));
        assertTrue(((CheckBox) loader.getNamespace().get("progmode")).isSelected());
    }
}
