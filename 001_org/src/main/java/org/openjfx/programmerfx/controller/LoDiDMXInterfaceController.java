/*
 * Shows and edits the settings of a LoDiDMXInterface device and can light three channels through
 * JArtNet as a colour test. initialize runs first: it gives the three spinners their ranges and
 * validates the timeout field as it is typed. setObject must follow, because it fills every
 * control from the device and registers all listeners and button handlers. The apply button passes
 * node, timeout, bus count and the init-last flag to device.sendDMXConfig. A change of the
 * device's update-running flag refreshes the firmware label.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXRadioButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.programmerfx.util.GridPaneUtils;
import org.openjfx.programmerfx.util.JArtNet;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;

public class LoDiDMXInterfaceController implements Initializable {

	/**
	 * Holds the device passed to setObject; the lambdas registered there capture the parameter of
	 * the same name, not this field.
	 */
	LoDiDMXInterface device;

	@FXML
	private GridPane gridpane;

	@FXML
	private Spinner node;

	@FXML
	private Spinner buscnt;

	@FXML
	private Label artnettimeoutlabel;

	@FXML
	private TextField artnettimeout;

	@FXML
	private CheckBox initlast;

	@FXML
	private Label currentfirmware;

	@FXML
	private Label addrlabel;

	@FXML
	private Spinner addr;

	@FXML
	private ColorPicker colorpicker;

	@FXML
	private JFXRadioButton testbutton;

	@FXML
	private JFXButton applybutton;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Validates on each key release, so an error shows while typing; the apply handler repeats
		// the check in expert mode before sending.
		artnettimeout.setOnKeyReleased(event -> {
			DataValidation.textNumeric(artnettimeout, null, ResourceBundleUtil.getString("TimeoutErrorText"),
					5);
		});

		// Node spans 0 to 255, bus count and address 1 to 512, and each starts at its minimum.
		node.setValueFactory(new IntegerSpinnerValueFactory(0, 255, 0));
		buscnt.setValueFactory(new IntegerSpinnerValueFactory(1, 512, 1));
		addr.setValueFactory(new IntegerSpinnerValueFactory(1, 512, 1));

		// The inline style sets the JFoenix thumb colour of the test toggle to grey.
		testbutton.setStyle("-jfx-default-thumb: #8f8f8f;");
	}

	public void setObject(LoDiDMXInterface device) {
		this.device = device;

		// A device that is not operational gets its configuration controls and apply button
		// disabled; the address spinner, colour picker and test toggle stay usable.
		if (!device.isOperational()) {
			buscnt.setDisable(true);
			node.setDisable(true);
			initlast.setDisable(true);
			artnettimeout.setDisable(true);
			applybutton.setDisable(true);
		}

		// Any change of the update-running flag, in either direction, starts a thread that posts a
		// firmware label refresh to the FX thread.
		device.isUpdateRunning().addListener((o, ov, nv) -> {
			Task task = new Task<Object>() {
				@Override
				protected Object call() throws Exception {
					Platform.runLater(() -> currentfirmware.setText(device.getVersion().replace("v", "")));
					return null;
				}
			};
			Thread thread = new Thread(task);
			thread.start();
		});

		// Every "v" is removed from the version, so "v1.4" shows as "1.4".
		currentfirmware.setText(device.getVersion().replace("v", ""));
		buscnt.getValueFactory().setValue(device.getBusCnt());

		// Typed text goes into the value factory at once instead of waiting for a commit. An empty
		// editor makes the converter return null, which sets 0, and non-numeric text is replaced
		// by the current value.
		buscnt.getEditor().textProperty().addListener((obs, oldval, newval) -> {
			SpinnerValueFactory<Integer> valueFactory = buscnt.getValueFactory();
			if (valueFactory != null) {
				StringConverter<Integer> converter = valueFactory.getConverter();
				if (converter != null) {
					try {
						Integer value = converter.fromString(newval);
						if (value != null) {
							valueFactory.setValue(value);
						} else {
							valueFactory.setValue(0);
						}
					} catch (NumberFormatException e) {
						buscnt.getEditor().setText(converter.toString(valueFactory.getValue()));
					}
				}
			}
		});

		initlast.setSelected(device.getInitLast());
		artnettimeout.setText(String.valueOf(device.getArtnetTimeout()));

		node.getValueFactory().setValue(device.getNode());

		// Same edit-to-value handling as for bus count, applied to the node spinner.
		node.getEditor().textProperty().addListener((obs, oldval, newval) -> {
			SpinnerValueFactory<Integer> valueFactory = node.getValueFactory();
			if (valueFactory != null) {
				StringConverter<Integer> converter = valueFactory.getConverter();
				if (converter != null) {
					try {
						Integer value = converter.fromString(newval);
						if (value != null) {
							valueFactory.setValue(value);
						} else {
							valueFactory.setValue(0);
						}
					} catch (NumberFormatException e) {
						node.getEditor().setText(converter.toString(valueFactory.getValue()));
					}
				}
			}
		});

		// Same edit-to-value handling, applied to the DMX start address used by the test toggle.
		addr.getEditor().textProperty().addListener((obs, oldval, newval) -> {
			SpinnerValueFactory<Integer> valueFactory = addr.getValueFactory();
			if (valueFactory != null) {
				StringConverter<Integer> converter = valueFactory.getConverter();
				if (converter != null) {
					try {
						Integer value = converter.fromString(newval);
						if (value != null) {
							valueFactory.setValue(value);
						} else {
							valueFactory.setValue(0);
						}
					} catch (NumberFormatException e) {
						addr.getEditor().setText(converter.toString(valueFactory.getValue()));
					}
				}
			}
		});

		// Expert mode shows the timeout field with a tooltip. Otherwise the timeout is hidden, and
		// the grid rows holding the address label and the test toggle are removed.
		if(device.getRootController().isExpertProperty()) {
			artnettimeoutlabel.setTooltip(new Tooltip(ResourceBundleUtil.getString("ArtnetTimeout")));
			artnettimeoutlabel.setVisible(true);
			artnettimeout.setVisible(true);
		} else {
			// not an expert - hide
			artnettimeoutlabel.setVisible(false);
			artnettimeout.setVisible(false);

			GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(addrlabel));
			GridPaneUtils.removeRow(gridpane, GridPane.getRowIndex(testbutton));
		}

		testbutton.setOnAction((e) -> {

			Double red = 0.0;
			Double green = 0.0;
			Double blue = 0.0;

			if (testbutton.isSelected()) {
				red = colorpicker.getValue().getRed();
				green = colorpicker.getValue().getGreen();
				blue = colorpicker.getValue().getBlue();
			}

			// A new JArtNet, aimed at the device's IP address, is built on each toggle.
			JArtNet artNet = new JArtNet(device.getIpAddress());

			red = colorpicker.getValue().getRed();
			green = colorpicker.getValue().getGreen();
			blue = colorpicker.getValue().getBlue();

			// Three consecutive channels from addr - 1 receive green, red and blue, each fraction
			// scaled by 255 and truncated. Address 1 with colour (1.0, 0.5, 0) sends 127 to
			// channel 0, 255 to channel 1 and 0 to channel 2; switching off writes 0 to the same
			// three channels.
			if (testbutton.isSelected()) {
				artNet.set((int) addr.getValue() - 1, (int) (green * 255));
				artNet.set((int) addr.getValue() + 0, (int) (red * 255));
				artNet.set((int) addr.getValue() + 1, (int) (blue * 255));
			} else {
				artNet.set((int) addr.getValue() - 1, 0);
				artNet.set((int) addr.getValue() + 0, 0);
				artNet.set((int) addr.getValue() + 1, 0);
			}

			artNet.send();
		});

		applybutton.setOnAction((e) -> {
			// Starts true, so outside expert mode no validation runs and the timeout text loaded
			// from the device is sent back.
			boolean timeoutBoolean = true;

			if (device.getRootController().isExpertProperty()) {
				timeoutBoolean = DataValidation.textNumeric(artnettimeout, null, ResourceBundleUtil.getString("TimeoutErrorText"),
						5);
			}

			if (timeoutBoolean) {
				int cnt = (int) buscnt.getValue();
				// The spinner counts buses from 1 and the device from 0, so a count of 3 is sent
				// as 2.
				device.sendDMXConfig((int) node.getValue(), Integer.valueOf(artnettimeout.getText()), cnt - 1,
						initlast.isSelected());
			}
		});

	}
}
