/*
 * Hosts the combined settings page for an S88 commander. initialize loads the network-settings and
 * S88 views from FXML into their placeholder panes and keeps their controllers. setObject later
 * hands the same device to both controllers.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.S88.S88Commander;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.ImageUtils;

public class S88CommanderSettingsController implements Initializable {

    @FXML
    private AnchorPane networksettingsparent;

    @FXML
    private AnchorPane downloadparent;

    @FXML
    private AnchorPane s88parent;

    @FXML
    private AnchorPane rainmodeparent;

    @FXML
    private ImageView imageview;

    AnchorPane networkView;
    NetworkSettingsController network;
    AnchorPane s88View;
    S88CommanderController s88;
    S88Commander device;

    private Image lxImg = ImageUtils.getImage("Devices/LoDi-S88-CommanderLX.png");

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // A load failure is only printed. That pane then stays empty, and its controller field
        // stays null.
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
            networkView = loader.load();
            networkView.setPadding(new Insets(5, 0, 0, 0));
            network = loader.getController();
            networksettingsparent.getChildren().add(networkView);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("S88Commander.fxml"));
            s88View = loader.load();
            s88View.setPadding(new Insets(5, 0, 0, 0));
            s88 = loader.getController();
            s88parent.getChildren().add(s88View);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setObject(S88Commander device) {
        this.device = device;
        // Only the LX product gets the LX picture; for other ids the image view is left as it is.
        if (device.getId() == ProductName.LODI_S88_COMMLX.getValue()) {
            imageview.setImage(lxImg);
        }
        // Both child controllers must have loaded in initialize before this call, since the device
        // is forwarded to each.
        network.setObject(device);
        s88.setObject(device);
    }
}
