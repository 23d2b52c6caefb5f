/*
 * Loads NetworkSettings.fxml with this view's resource bundle, pads it five pixels from the top
 * and adds it to the injected parent pane. setObject only forwards the device to the loaded
 * network controller, so it must come after initialize.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DummyDevice;
import org.openjfx.programmerfx.MainWindow;

/**
 * Hosts the network settings pane of an unknown device; NetworkSettingsController handles the
 * DummyDevice itself.
 */
public class DummyDeviceSettingsController implements Initializable {

	AnchorPane networkView;
	NetworkSettingsController network;

	@FXML
	private AnchorPane networksettingsparent;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(rb);
			loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
			networkView = (AnchorPane) loader.load();
			networkView.setPadding(new Insets(5, 0, 0, 0));
			// Keeps the loaded controller so setObject can reach it later.
			network = loader.getController();
			networksettingsparent.getChildren().add(networkView);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relies on initialize having loaded the pane, because network is only set there.
	 */
	public void setObject(DummyDevice device) {
		network.setObject(device);
	}
}
