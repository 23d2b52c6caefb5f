/*
 * Shows a device's picture in the dialog's scroll pane. setObject sizes the image to 250 by 250,
 * while setObjet takes the caller's width and height; both load the image from the URL the
 * DeviceObject returns and need the FXML-injected scrollpane, so they must run after loading.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;

import org.openjfx.devices.DeviceObject;
import org.openjfx.programmerfx.util.ImageUtils;

public class AboutDeviceController implements Initializable {

    @FXML
    ScrollPane scrollpane;

    private DeviceObject device;

    public AboutDeviceController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setObject(DeviceObject device) {
	setObjet(device, 250.0, 250.0);
    }

    public void setObjet(DeviceObject device, double width, double height) {
	this.device = device;
	/*
	 * Make an ImageView for the device and put it in the scroll pane
	 */
	ImageView image = new ImageView(ImageUtils.getImage(device.getDeviceImageUrl()));
	image.setFitWidth(width);
	image.setFitHeight(height);
	scrollpane.setContent(image);
    }

}
