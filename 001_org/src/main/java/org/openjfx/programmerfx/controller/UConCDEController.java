package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

import org.openjfx.devices.UCon.UConCDE;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * Shows the CDE module's status A and programming mode as the bus poll reads them.
 */
public class UConCDEController implements Initializable {

	@FXML private Label status;
	@FXML private CheckBox progmode;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	public void setObject(UConCDE device) {
		// Status 0 to 2 show the same texts as the bus table; other values show the number.
		status.textProperty().bind(Bindings.createStringBinding(() -> {
			switch (device.getStatusA()) {
			case 0:
				return ResourceBundleUtil.getString("uConBoosterStatusOffText");
			case 1:
				return ResourceBundleUtil.getString("uConBoosterStatusOnText");
			case 2:
				return ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
			default:
				return String.valueOf(device.getStatusA());
			}
		}, device.statusAProperty()));
		progmode.selectedProperty().bind(device.progModeProperty());
	}
}
