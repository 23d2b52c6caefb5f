/*
 * Hosts a network settings view and the LED interface view in one pane and hands both the same
 * device. initialize loads each FXML into its parent pane with 5 pixels of top padding and keeps
 * its controller. setObject then passes the device to both controllers, network first. If a load
 * throws IOException, the stack trace is printed, that view is not added and its controller field
 * stays null.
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

import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.programmerfx.MainWindow;

public class LoDiWS28InterfaceSettingsController implements Initializable {
	AnchorPane networkView;
	NetworkSettingsController network;
	AnchorPane LEDView;
	LoDiWS28InterfaceController LED;
	LoDiWS28Interface device;
	@FXML
	private AnchorPane networksettingsparent;
	@FXML
	private AnchorPane downloadparent;
	@FXML
	private AnchorPane LEDparent;
	@FXML
	private ImageView imageview;


	@Override
	public void initialize(URL url, ResourceBundle rb) {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(rb);
			loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
			networkView = (AnchorPane) loader.load();
			networkView.setPadding(new Insets(5, 0, 0, 0));
			this.network = loader.getController();
			networksettingsparent.getChildren().add(networkView);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(rb);
			loader.setLocation(MainWindow.class.getResource("LoDiWS28Interface.fxml"));
			LEDView = (AnchorPane) loader.load();
			LEDView.setPadding(new Insets(5, 0, 0, 0));
			this.LED = loader.getController();
			LEDparent.getChildren().add(LEDView);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Requires initialize to have loaded both views, since both controllers are called here.
	 */
	public void setObject(LoDiWS28Interface device) {
		this.device = device;
		network.setObject(device);
		LED.setObject(device);
	}
}
