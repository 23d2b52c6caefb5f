package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.programmerfx.MainWindow;

/**
 * This class is the controller for the Shift Commander settings. It will load three fxml files:
 *  a) Network settings 
 *  b) Bus settings
 *  c) LED settings
 * 
 */
public class ShiftCommanderSettingsController implements Initializable {

    /**
     * Each view and its controller stay null if loading that view fails.
     */
    AnchorPane networkView;      // container of network settings
    NetworkSettingsController network;
    
    AnchorPane busView;   // container of bus settings
    ShiftCommanderController bus;
    
    AnchorPane ledView;   // container of led settings
    LEDSettingsController led;
    
    ShiftCommander device;
    
    @FXML
    private AnchorPane networksettingsparent;
    
    @FXML
    private AnchorPane downloadparent;
    
    @FXML
    private AnchorPane busparent;
    
    @FXML
    private AnchorPane ledparent;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Load network settings view.
        try {
            FXMLLoader loader = new FXMLLoader();
            // All three sub-views share the caller's resource bundle, so they display the same
            // language.
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("NetworkSettings.fxml"));
            networkView = (AnchorPane) loader.load();
            networkView.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
            network = loader.getController();
            // Add network settings view to its parent.
            networksettingsparent.getChildren().add(networkView);
        } catch (IOException e) {
            // A failed load is only printed and the other views still load. setObject would then
            // throw NullPointerException for that controller.
            e.printStackTrace();
        }

        // Load bus settings view.
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("ShiftCommander.fxml"));
            busView = (AnchorPane) loader.load();
            busView.setPadding(new Insets(5.0, 0.0, 0.0, 0.0));
            bus = loader.getController();
            // Add bus settings view to its parent.
            busparent.getChildren().add(busView);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
         // Load led settings view.
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(rb);
            loader.setLocation(MainWindow.class.getResource("LEDSettings.fxml"));
            // Unlike the other two views, this one gets no top padding.
            ledView = (AnchorPane) loader.load();
            led = loader.getController();
            // Add led settings view to its parent.
            ledparent.getChildren().add(ledView);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * This method will set the device (ShiftCommander) to the sub controllers.
     * 
     * @param device the Shift Commander shown by the sub controllers
     */
    public void setObject(ShiftCommander device) {
        // This must run after initialize. The bus controller also builds the device's ribbon group
        // here.
        this.device = device;
        network.setObject(device);
        bus.setObject(device);
        led.setObject(device);
    }
}
