/*
 * Builds the LoDiCon settings screen from three FXML views: network settings, the database panel
 * and screenshots. Each is loaded into its own parent pane during initialize, and its controller
 * is kept. setObject then gives the same device to all three controllers, so it must run after
 * initialize. A failed load only prints the stack trace and leaves that controller null.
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

import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;

public class LoDiConSettingsController implements Initializable {

    @FXML
    private AnchorPane networksettingsparent;

    @FXML
    private AnchorPane settingsparent;

    @FXML
    private AnchorPane screenshotparent;

    AnchorPane networkView;
    NetworkSettingsController network;
    AnchorPane settingsView;
    LoDiConController settings;
    AnchorPane screenshotView;
    ScreenshotController screenshot;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            FXMLLoader loader = new FXMLLoader();
            // Passing the screen's resource bundle lets each nested FXML resolve its text keys
            // from the same bundle.
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
            networkView = (AnchorPane) loader.load();
            networkView.setPadding(new Insets(5, 0, 0, 0));
            network = (NetworkSettingsController) loader.getController();
            networksettingsparent.getChildren().add(networkView);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("LoDiCon.fxml"));
            settingsView = (AnchorPane) loader.load();
            settingsView.setPadding(new Insets(5, 0, 0, 0));
            settings = (LoDiConController) loader.getController();
            settingsparent.getChildren().add(settingsView);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("Screenshot.fxml"));
            screenshotView = (AnchorPane) loader.load();
            screenshotView.setPadding(new Insets(5, 0, 0, 0));
            screenshot = (ScreenshotController) loader.getController();
            screenshotparent.getChildren().add(screenshotView);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setObject(LoDiCon device) {
        network.setObject(device);
        // The database controller receives itself as its settings argument, which it then
        // registers with the device.
        settings.setObject(device, settings);
        screenshot.setObject(device);
    }
}
