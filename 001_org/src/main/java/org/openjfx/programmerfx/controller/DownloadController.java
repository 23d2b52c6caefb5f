/*
 * Drives a firmware update for one device from a JavaFX view: the user picks a file, the device
 * parses it into a 64 KiB image plus a 16-byte info block, the info block decides which
 * confirmation or error dialog is shown, and a confirmed update runs on a background thread.
 * initialize stores the resource bundle used for every dialog text and binds the button. setObject
 * must supply the device before the button is pressed, because downloadClicked reads it for
 * parsing, dialog texts and the download itself. The version label is set from the device on
 * setObject and again after a completed download.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;

import org.openjfx.devices.DeviceObject;

public class DownloadController implements Initializable  {

    @FXML private Label currentfirmware;
	@FXML private Button downloadbutton;
	@FXML private TitledPane fwpane;
	
	/**
	 * Set only by setObject; stays null until then.
	 */
	private DeviceObject device;    
    private ResourceBundle bundle;
    
	@Override
	public void initialize(final URL url, final ResourceBundle rb) {

		bundle = rb;
		downloadbutton.setOnAction((event) -> {
			downloadClicked();
		});
	}
	
	public void setObject(DeviceObject device) {
		this.device = device;
		currentfirmware.setText(device.getVersion());
	}
	
	public void downloadClicked()  {
		FileChooser fileChooser = new FileChooser();
		
		//Set title and extension filters for firmware files
		fileChooser.setTitle(bundle.getString("SelectFirmwareDialog"));
		fileChooser.getExtensionFilters().addAll(
		         new FileChooser.ExtensionFilter(bundle.getString("FileFilterLsd"), "*.lsd"),
				 new FileChooser.ExtensionFilter(bundle.getString("FileFilterHex"), "*.hex"),
		         new FileChooser.ExtensionFilter(bundle.getString("FileFilterAll"), "*.*"));
		
		//Show open file dialog
		File selectedFile = fileChooser.showOpenDialog(null);
		if (selectedFile == null) {
			return;
		}
		
		// The image starts as all 0xFF bytes, so addresses the file does not cover keep that fill.
		// The info block starts at zero, so a parse that writes nothing there reads as a plain hex
		// file.
		byte fwArray[] = new byte[0x10000];
		for (int i=0; i<fwArray.length; i++) fwArray[i] =(byte) 0xFF;
		byte infoArray[] = new byte[16];
		for (int i=0; i<infoArray.length; i++) infoArray[i] =0;
		
		// Any exception while parsing, including a missing file, ends the action with no dialog.
		try {
			device.parse(new FileInputStream(selectedFile), fwArray, infoArray);
		} catch (Exception e) {
			return;
		}

		// Byte 0 of the info block picks the case: 0xFF means unrecognised, 0 a plain hex file,
		// and any other value must equal the device's type identifier. The mask turns the signed
		// byte into 0..255 for the first two tests.
		if ((infoArray[0] & 0xFF) == 0xFF) { //unknown firmware
			return;
		} else if ((infoArray[0] & 0xFF) == 0) { //hex-file (no LoDi Soft)
				
				Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION);
				alert1.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
				alert1.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader"));
				alert1.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogHexText"),device.getName(),device.getVersion()));
				alert1.setResizable(true);
				Optional<ButtonType> result1 = alert1.showAndWait();
				if (result1.get() != ButtonType.OK){
				    return;
				}

		} else if (infoArray[0] != device.getTypeIdentifier()) { //wrong Hardware Type

			Alert alert3 = new Alert(Alert.AlertType.ERROR);
			alert3.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
			alert3.setHeaderText(bundle.getString("FirmwareAlertHeader"));
			alert3.setContentText(bundle.getString("FirmwareAlertText"));
			alert3.setResizable(true);
			alert3.showAndWait();
			return;
		} else { //LoDi Soft File found
			
			// Bytes 1 to 3 give the version, e.g. 1, 2, 3 becomes v01.02.03. Bytes 4 and 5 form
			// the year, high byte first (byte4*256 + byte5), and bytes 6 and 7 give month and day.
			// LocalDate.of throws if these do not form a valid date.
			String newVersion = String.format("v%02d.%02d.%02d", (int) (infoArray[1] & 0xFF) , (int) (infoArray[2] & 0xFF), (int) (infoArray[3] & 0xFF));
		    String newDate = LocalDate.of((int) (((infoArray[4] & 0xFF) << 8) + (infoArray[5] & 0xFF)), (int) (infoArray[6] & 0xFF), (int) (infoArray[7] & 0xFF)).toString();

		    Alert alert1 = new Alert(Alert.AlertType.CONFIRMATION);
			alert1.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
			alert1.setHeaderText(bundle.getString("ConfirmFirmwareDialogHeader"));
			alert1.setContentText(String.format(bundle.getString("ConfirmFirmwareDialogLsdText"), device.getName(),device.getVersion(), newVersion, newDate));
			alert1.setResizable(true);
			Optional<ButtonType> result1 = alert1.showAndWait();
			if (result1.get() != ButtonType.OK){
			    return;
			}
		}
		
		// Disabled so no second download can start while the task runs; both succeeded and failed
		// enable it again.
		downloadbutton.setDisable(true);
		
		// call runs on the new thread, while succeeded and failed run on the JavaFX application
		// thread, so they may touch the label, button and alerts. A false result from
		// downloadFirmware still ends in succeeded; only an exception reaches failed, whose text
		// is shown in the error alert.
		final Task<Integer> task = new Task<Integer>() {
			@Override
            protected Integer call() throws Exception {
                return device.downloadFirmware(selectedFile)  ?  1 :  0 ;
			}
			@Override protected void succeeded() {
	            super.succeeded();
	            currentfirmware.setText(device.getVersion());
	            downloadbutton.setDisable(false);
	        }
			@Override protected void failed() {
	            super.failed();
	            downloadbutton.setDisable(false);
	            Alert alert = new Alert(Alert.AlertType.ERROR);
	            alert.setTitle(bundle.getString("ConfirmFirmwareDialogTitle"));
	            alert.setContentText(String.valueOf(getException()));
	            alert.setResizable(true);
	            alert.showAndWait();
	        }
		};
		new Thread(task).start();

	}

	
}
