/*
 * Shows a device's firmware version and lets the user load a new HEX file onto it. setObject
 * supplies the device and fills the version label. The button opens a file chooser and runs
 * device.downloadFirmware on a background thread, keeping the button disabled until that task
 * ends.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;

import org.openjfx.devices.DeviceObject;

public class DownloadController implements Initializable {
    @FXML
    private Label currentfirmware;

    @FXML
    private Button downloadbutton;
 
    private DeviceObject device;
    
    ResourceBundle boundle;
        
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        boundle = rb;
        
        downloadbutton.setOnAction(event -> {
            downloadClicked();
        });
        
    }    
    
    public void setObject(DeviceObject device) {
        this.device = device;
        
        currentfirmware.setText(device.getVersion());
    }

    private void downloadClicked() {
        //Create a FileChooser to select the HEX file.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(boundle.getString("SelectFirmwareDialog"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(boundle.getString("FileFilterHex"), "*.hex"),
                new FileChooser.ExtensionFilter(boundle.getString("FileFilterAll"), "*.*"));

        //The FileChooser give us a File from which to read the firmware.
        File selectedFile = fileChooser.showOpenDialog(null);

        // A cancelled dialog returns null, and nothing happens.
        if (selectedFile != null) {
            downloadbutton.setDisable(true);
            
            Task<Integer> task = new Task<Integer>() {
                @Override protected Integer call() throws Exception {
                    // The 1 or 0 is not examined afterwards, so a download that returns false
                    // still ends in succeeded, with no alert.
                    return (device.downloadFirmware(selectedFile) ? 1 : 0);
                }
                @Override protected void succeeded() {
                    super.succeeded();
                    
                    // Shows the version the device object holds once the download has ended.
                    currentfirmware.setText(device.getVersion());
                    downloadbutton.setDisable(false);
                }
                // Runs only when downloadFirmware throws; the exception text is shown in an error
                // dialog.
                @Override protected void failed() {
                    super.failed();
                    
                    downloadbutton.setDisable(false);
                    new Alert(Alert.AlertType.ERROR, getException().toString()).showAndWait();
                }
            };
            
            new Thread(task).start();
        }
    }
    
}
