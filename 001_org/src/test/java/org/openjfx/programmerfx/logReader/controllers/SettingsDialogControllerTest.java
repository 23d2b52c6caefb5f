/*
 * Checks the log reader settings dialog against PreferencesController, whose values live in the
 * user preferences node LoDi_Programmer. The test first copies every key of that node. It then
 * loads the dialog's FXML and compares the pattern and directory fields with the stored values.
 * Next it edits the fields on the FX thread and saves through the dialog controller. A finally
 * block puts the node back to the copy, so the run leaves the user's own settings as they were.
 */
package org.openjfx.programmerfx.logReader.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.logReader.preferences.PreferencesController;

/**
 * The dialog shows the log reader preferences and stores the edits. The user preferences are put
 * back afterwards.
 */
class SettingsDialogControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void storesTheEditedPreferences() throws Exception {
        Preferences node = Preferences.userRoot().node("LoDi_Programmer");
        // Snapshot of the node before the test; the null default is never used, since every key
        // that keys() lists has a value.
        Map<String, String> before = new HashMap<>();
        for (String key : node.keys()) {
            before.put(key, node.get(key, null));
        }
        try {
            PreferencesController preferences = PreferencesController.getInstance();
            FXMLLoader loader = FxmlTestSupport.load("LogReaderSettingsDialog.fxml");
            SettingsDialogController dialog = loader.getController();
            TextField pattern = (TextField) loader.getNamespace().get("logPattern");
            TextField dir = (TextField) loader.getNamespace().get("initialDir");
            assertEquals(preferences.getCurrentLogPattern(), pattern.getText());
            assertEquals(preferences.getInitialDir(), dir.getText());

            FxmlTestSupport.onFx(() -> {
                pattern.setText("");
                return null;
            });
            // With the pattern emptied, the property is expected to read true, and after the
            // fields are filled below it must read false, so the test pins both states.
            assertTrue(dialog.validContentProperty().getValue());

            FxmlTestSupport.onFx(() -> {
                pattern.setText("%d %-5level %msg%n");
                dir.setText("/tmp/logs");
                ((CheckBox) loader.getNamespace().get("watchDir")).setSelected(true);
                return null;
            });
            assertFalse(dialog.validContentProperty().getValue());
            // savePreferences writes the field contents through PreferencesController, and its
            // getters are checked next.
            dialog.savePreferences();

            assertEquals("%d %-5level %msg%n", preferences.getCurrentLogPattern());
            assertEquals("/tmp/logs", preferences.getInitialDir());
            assertTrue(preferences.getWatchForDirChanges());
        } finally {
            // Keys that the save created are removed first; putting back each saved pair then
            // restores every value that was overwritten.
            for (String key : List.of(node.keys())) {
                if (!before.containsKey(key)) {
                    node.remove(key);
                }
            }
            before.forEach(node::put);
        }
    }
}
