/*
 * Shows a speed measuring device's readings and settings and keeps them tied to the device.
 * initialize installs the scale converter, and setObject must then be called once with the device.
 * setObject fills the settings controls from the device and links them to its boot loader state.
 * Only when the root controller is not in new interface mode does it also bind the measurement
 * labels and images to the device's live properties. The clipboard slider writes each change
 * straight to the device, while the other settings go out only when the apply button is pressed.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.LoDiTrainspeed;

@SuppressWarnings("SpellCheckingInspection")
public class LoDiTrainspeedController implements Initializable {
	private static PseudoClass SELECTED_CLASS = PseudoClass.getPseudoClass("selected");


	LoDiTrainspeed device;

	@FXML
	private TitledPane measurementpane;
	@FXML
	private TitledPane settingspane;
	@FXML
	private JFXComboBox<Integer> scalechoicebox;
	@FXML
	private CheckBox lengthcheckbox;
	@FXML
	private CheckBox tolerancecheckbox;
	@FXML
	private JFXButton settingsapplybutton;
	@FXML
	private Label speedlabel;
	@FXML
	private Label lengthlabel;
	@FXML
	private Label differencelabel;
	@FXML
	private Label clipboardlabel;
	@FXML
	private JFXSlider clipboardslider;
	@FXML
	private Label currentfirmware;
	@FXML
	private ImageView lokleft;
	@FXML
	private ImageView lokright;
	@FXML
	private Label arrowleft;
	@FXML
	private Label arrowright;


	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Scale values are the ratio times ten. Known values get a named label, e.g. 870 shows
		// "1:87 H0". Any other value is divided by ten and shown with one decimal, e.g. 1000 shows
		// "1:100.0". A null value shows an empty string.
		scalechoicebox.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer v) {
				if (v != null) {
					switch (v) {
						case 10:
							return "1:1";
						case 225:
							return "1:22.5 II";
						case 320:
							return "1:32 I";
						case 435:
							return "1:43.5 0 UK";
						case 450:
							return "1:45 0";
						case 480:
							return "1:48 0 US";
						case 640:
							return "1:64 S";
						case 760:
							return "1:76 00";
						case 870:
							return "1:87 H0";
						case 1040:
							return "1:104";
						case 1200:
							return "1:120 TT";
						case 1600:
							return "1:160 N";
						case 2200:
							return "1:220 Z";
						default:
							return String.format("1:%.1f", (double) v / 10);
					}
				}
				return "";
			}

			@Override
			public Integer fromString(String s) {
				return 0;
			}
		});
	}

	@SuppressWarnings("Duplicates")
	public void setObject(LoDiTrainspeed device) {

		this.device = device;

		// While the device's boot loader property is true, the settings pane and the apply button
		// stay disabled.
		settingspane.disableProperty().bind(device.bootLoaderProperty());
		settingsapplybutton.disableProperty().bind(device.bootLoaderProperty());

		// Removes every "v" from the version text, e.g. "v1.2" shows as "1.2".
		currentfirmware.setText(device.getVersion().replace("v", ""));

		scalechoicebox.setValue(device.getScale());
		lengthcheckbox.setSelected(device.getLenActive());
		tolerancecheckbox.setSelected(device.getTolActive());
		clipboardslider.setValue(device.getClipboardDelay());
		clipboardslider.setStyle("-jfx-default-thumb: #8f8f8f;");
		// The slider value is in tenths of a second, so 25 shows "2.5 Sek".
		clipboardlabel.textProperty().bind(clipboardslider.valueProperty().divide(10).asString("%1.1f Sek"));

		// Every slider move is written to the device as an int, so any fraction is truncated.
		clipboardslider.valueProperty().addListener((o, ov, nv) -> device.setClipboardDelay(nv.intValue()));

		// Sends the selected scale code, a fixed 0 and the states of the two check boxes.
		settingsapplybutton.setOnAction(e -> device.sendUConTrainspeedSettings(scalechoicebox.getValue(),0, lengthcheckbox.isSelected(), tolerancecheckbox.isSelected()));


		// Outside new interface mode the measurement bindings are made; in new interface mode the
		// measurement pane and its labels keep their FXML state.
		if (!device.getLoDiRektor().getRootController().isNewInterfaceModeProperty()) {

			measurementpane.disableProperty().bind(device.bootLoaderProperty());

			speedlabel.textProperty().bind(device.speedProperty().asString("%4.1f km/h"));
			lengthlabel.textProperty().bind(device.lengthProperty().asString("%d mm"));
			differencelabel.textProperty().bind(device.lengthToleranceProperty().asString());

			// Direction 1 turns both loco images left to right and both arrows to "▸"; any other
			// value mirrors them and shows "◂".
			lokleft.nodeOrientationProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
			lokright.nodeOrientationProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
			arrowleft.textProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then("▸").otherwise("◂"));
			arrowright.textProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then("▸").otherwise("◂"));

			// Each image shows only while its sensor property is true, and each reading shows only
			// while the device marks it valid.
			lokleft.visibleProperty().bind(device.senserLeftProperty());
			lokright.visibleProperty().bind(device.senserRightProperty());
			speedlabel.visibleProperty().bind(device.validSpeedProperty());
			lengthlabel.visibleProperty().bind(device.validLengthProperty());
			differencelabel.visibleProperty().bind(device.validToleranceProperty());
		}

		// Registers the device's ribbon group with the root controller once all bindings are in
		// place.
		device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup(), device);
	}

}
