/*
 * Builds a settings page for a LoDiDMXInterface from two FXML views, network settings and DMX
 * settings. Each view is loaded with the page's resource bundle, padded 5 pixels at the top and
 * added to its parent pane. initialize keeps both sub-controllers, and setObject later passes the
 * same device to each, so it needs both loads to have succeeded.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.programmerfx.MainWindow;

public class LoDiDMXInterfaceSettingsController implements Initializable {

	AnchorPane networkView;
	NetworkSettingsController network;

	AnchorPane DMXView;
	LoDiDMXInterfaceController DMX;

	LoDiDMXInterface device;

	@FXML
	private AnchorPane networksettingsparent;
	@FXML
	private AnchorPane downloadparent;
	@FXML
	private AnchorPane DMXparent;
	@FXML
	private ImageView imageview;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// A failed load is only printed, and the other view still loads; the matching controller
		// field then stays null.
		try {
			// network settings
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(rb);
			loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
			networkView = (AnchorPane) loader.load();
			networkView.setPadding((new Insets(5, 0, 0, 0)));
			network = loader.getController();
			networksettingsparent.getChildren().add(networkView);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// LoDi DMX interface
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(rb);
			loader.setLocation(MainWindow.class.getResource("LoDiDMXInterface.fxml"));
			DMXView = (AnchorPane) loader.load();
			DMXView.setPadding((new Insets(5, 0, 0, 0)));
			DMX = loader.getController();
			DMXparent.getChildren().add(DMXView);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void setObject(LoDiDMXInterface device) {
		this.device = device;

		// Network settings get the device first; the DMX controller then fills its controls and
		// registers its listeners.
		network.setObject(device);
		DMX.setObject(device);
	}
}
