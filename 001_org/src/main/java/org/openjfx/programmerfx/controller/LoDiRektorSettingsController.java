/*
 * Builds the LoDiRektor settings page from two FXML views, network settings and LoDiRektor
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;

import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.MainWindow;

public class LoDiRektorSettingsController implements Initializable {

    AnchorPane networkView;
    NetworkSettingsController network;

    AnchorPane settingsView;
    LoDiRektorController settings;

    LoDiRektor device;

    @FXML
    private ScrollPane scrollpane;

    @FXML
    private FlowPane flowpane;

    @FXML
    private TabPane folder;

    @FXML
    private HBox hbox;
    @FXML
    private AnchorPane networksettingsparent;
    @FXML
    private AnchorPane downloadparent;
    @FXML
    private AnchorPane settingsparent;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

	// A failed load only prints the exception, which leaves that view out and its controller field
	// null.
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
	    // LoDiRektor settings
	    FXMLLoader loader = new FXMLLoader();
	    loader.setResources(rb);
	    loader.setLocation(MainWindow.class.getResource("LoDiRektor.fxml"));
	    settingsView = (AnchorPane) loader.load();
	    settingsView.setPadding((new Insets(5, 0, 0, 0)));
	    settings = loader.getController();
	    settingsparent.getChildren().add(settingsView);
	} catch (IOException e) {
	    e.printStackTrace();
	}

    }

    public void setObject(LoDiRektor device) {
	this.device = device;

	network.setObject(device);
	// Passed second, after network settings; the LoDiRektor controller fills its controls,
	// registers its listeners and builds the device's ribbon group.
	settings.setObject(device);
    }
}
