/*
 * Edits the configuration of an LED bus interface device and sends it back. initialize sets up
 * value ranges and converters, and it links the dimming and delay spinners to their sliders in
 * both directions. setObject must then be called once to load the device's values, wire the apply
 * button and listeners, start a frame timer, and build the device's ribbon group with open and
 * save buttons. Combo boxes hold integer codes that converters turn into text, so selection
 * indexes and device values line up. The apply button collects every control value and passes them
 * to the device in one call.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class LoDiWS28InterfaceController implements Initializable {
	/**
	 * Number of animation frames between two calls to addCurrentData.
	 */
	private static final int MAX_DATA_POINTS = 50;
	LoDiWS28Interface device;

	JFXButton ribbonGroupButton;

	/**
	 * Bus type names. A bus type code is the index into this array, so reordering entries changes
	 * what each code stored on the device means.
	 */
	private String[] lightTypes = {
			"APA104",
			"APA106",
			"GE8822",
			"GS1903",
			"GW6205",
			"GW6205_400",
			"LPD1886",
			"LPD1886_8BIT",
			"NEOPIXEL",
			"PL9823",
			"SK6812",
			"SK6822",
			"SM16703",
			"TM1803",
			"TM1804",
			"TM1809",
			"TM1812",
			"TM1829",
			"UCS1903",
			"UCS1903B",
			"UCS1904",
			"UCS2903",
			"WS2811",
			"WS2811_400",
			"WS2812",
			"WS2812B",
			"WS2813",
			"WS2852"
	};
	private int xSeriesData = 0;
	private XYChart.Series<Number, Number> channelA = new XYChart.Series();
	/**
	 * Counts animation frames up to MAX_DATA_POINTS for the frame timer.
	 */
	private int animationCounter = 0;
	private AnimationTimer animTimer;

	@FXML
	private Label currentfirmware;
	@FXML
	private JFXButton applybutton;
	@FXML
	private Spinner<Integer> globaldimmspinner;
	@FXML
	private Spinner<Integer> globaldelayspinner;
	@FXML
	private JFXSlider globaldimmscale;
	@FXML
	private JFXSlider globaldelayscale;
	@FXML
	private Spinner<Integer> bus1cnt;
	@FXML
	private Label bus1cntlabel;
	@FXML
	private JFXComboBox<Integer> bus1type;
	@FXML
	private Spinner<Integer> bus2cnt;
	@FXML
	private Label bus2cntlabel;
	@FXML
	private JFXComboBox<Integer> bus2type;
	@FXML
	private Spinner<Integer> decoderaddress;
	@FXML
	private JFXComboBox<Integer> initswitchescombo;
	@FXML
	private JFXComboBox<Integer> switchcombo;
	@FXML
	private JFXComboBox<Integer> devinfocombo;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
// Helligkeitswert
		SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 255);
		// The formatter value and the factory value are bound both ways, so text typed in the
		// editor is committed as the spinner value within 0 to 255.
		TextFormatter formatter = new TextFormatter(factory.getConverter(), factory.getValue());
		globaldimmspinner.setValueFactory(factory);
		globaldimmspinner.setEditable(true);
		globaldimmspinner.getEditor().setTextFormatter(formatter);
		factory.valueProperty().bindBidirectional(formatter.valueProperty());
		// A slider move sets the spinner value with the fraction truncated. The spinner listener
		// below then sets the slider back, and the round trip ends because an equal value raises
		// no change event.
		globaldimmscale.valueProperty().addListener((observable, oldvalue, newvalue) -> {
			factory.valueProperty().setValue(newvalue.intValue());
		});
		factory.valueProperty().addListener((observable, oldvalue, newvalue) -> {
			// A null value, e.g. from cleared editor text, is undone by restoring the previous
			// value before the slider is touched.
			if (newvalue == null) { factory.setValue(oldvalue); return; }
			globaldimmscale.setValue(Double.valueOf(newvalue.toString()));
		});

// Reaktionszeit
		SpinnerValueFactory factory2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 250);
		// The delay is stored in steps of 20 ms over 0 to 250 steps, i.e. 0 to 5000 ms. A stored 3
		// shows "60 ms". Typed "65 ms" becomes 65 / 20 = 3 by integer division, and an empty text
		// gives 0.
		factory2.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer value) {
				value = value * 20;
				return value.toString() + " ms";
			}

			@Override
			public Integer fromString(String string) {
				String valuewithoutunits = string.replaceAll("ms", "").trim();
				if (valuewithoutunits.isEmpty()) {
					return 0;
				} else {
					return Integer.valueOf(valuewithoutunits) / 20;
				}
			}
		});
		// Reuses the formatter variable for a new formatter, bound to the delay factory in the
		// same way as for the dimming spinner.
		formatter = new TextFormatter(factory2.getConverter(), factory2.getValue());
		globaldelayspinner.setValueFactory(factory2);
		globaldelayspinner.setEditable(true);
		globaldelayspinner.getEditor().setTextFormatter(formatter);
		factory2.valueProperty().bindBidirectional(formatter.valueProperty());
		globaldelayscale.valueProperty().addListener((observable, oldvalue, newvalue) -> {
			factory2.valueProperty().setValue(newvalue.intValue());
		});
		factory2.valueProperty().addListener((observable, oldvalue, newvalue) -> {
			globaldelayscale.setValue(Double.valueOf(newvalue.toString()));
		});


		// Fills both bus combos with the codes 0 to 27, one per lightTypes entry.
		for (int i = 0; i < lightTypes.length; i++) {
			bus1type.getItems().add(i);
			bus2type.getItems().add(i);
		}

		bus1cnt.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 256));
		// The label formats the localized "NoLeds" text with three times the count, e.g. a count
		// of 10 gives 30.
		bus1cnt.getValueFactory().valueProperty().addListener((obj, o, n) -> {
			bus1cntlabel.setText(String.format(ResourceBundleUtil.getString("NoLeds"), n * 3));
		});

		// Shows "[none]" when nothing is selected and the lightTypes name for a code. fromString
		// throws UnsupportedOperationException, so this converter only turns codes into text.
		bus1type.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer object) {
				if (object == null) {
					return "[none]";
				}
				return busType2String(object);
			}

			@Override
			public Integer fromString(String string) {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		});

		bus2cnt.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 256));
		bus2cnt.getValueFactory().valueProperty().addListener((obj, o, n) -> {
			bus2cntlabel.setText(String.format(ResourceBundleUtil.getString("NoLeds"), n * 3));
		});

		bus2type.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer object) {
				if (object == null) {
					return "[none]";
				}
				return busType2String(object);
			}

			@Override
			public Integer fromString(String string) {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		});

		decoderaddress.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1024));

		// Codes 0, 1 and 2 get localized labels; any other code shows as its number.
		initswitchescombo.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer object) {
				if (object == null) {
					return "[none]";
				}

				switch (object) {
					case 0:
						return ResourceBundleUtil.getString("SCInitSwitchesNo");
					case 1:
						return ResourceBundleUtil.getString("SCInitSwitchesLast");
					case 2:
						return ResourceBundleUtil.getString("SCInitSwitchesSwitch");
					default:
						return object.toString();
				}
			}

			@Override
			public Integer fromString(String string) {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		});

		devinfocombo.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer object) {
				if (object == null) {
					return "[none]";
				}

				switch (object) {
					case 0:
						return ResourceBundleUtil.getString("LCNoDevinfoText");
					case 1:
						return ResourceBundleUtil.getString("LCDevinfoWiFiText");
					case 2:
						return ResourceBundleUtil.getString("LCDevinfoFullText");
					default:
						return object.toString();
				}
			}

			@Override
			public Integer fromString(String string) {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		});

		// Code 254 shows the localized unlimited label; every other code shows as its number.
		switchcombo.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer object) {
				if (object == null) {
					return "[none]";
				}
				switch (object) {
					case 254:
						return ResourceBundleUtil.getString("SCUnlimited");
					default:
						return object.toString();
				}
			}

			@Override
			public Integer fromString(String string) {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		});
	}

	/**
	 * Returns the name for a code. An out-of-range code or a null (which fails on unboxing) throws
	 * inside the try, and the catch turns it into null.
	 */
	private String busType2String(Integer type) {
		try {
			return lightTypes[type];
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("Duplicates")
	public void setObject(final LoDiWS28Interface device) {
		this.device = device;

		// If the device is not operational, every editable control and the apply button are
		// disabled, and nothing in this class enables them again.
		if (!device.isOperational()) {
			bus1cnt.setDisable(true);
			bus1type.setDisable(true);
			bus2cnt.setDisable(true);
			bus2type.setDisable(true);
			decoderaddress.setDisable(true);
			switchcombo.setDisable(true);
			initswitchescombo.setDisable(true);
			globaldimmspinner.setDisable(true);
			globaldelayspinner.setDisable(true);
			globaldimmscale.setDisable(true);
			globaldelayscale.setDisable(true);
			applybutton.setDisable(true);
		}

		// Each change of the update flag starts a background task. The task only posts a firmware
		// label refresh back to the FX thread, so the label shows the device's version when an
		// update starts and when it ends.
		device.isUpdateRunning().addListener((o, ov, nv) -> {
			Task<Void> task = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					Platform.runLater(() -> {
						currentfirmware.setText(device.getVersion().replace("v", ""));
					});
					return null;
				}
			};
			new Thread(task).start();
		});

		currentfirmware.setText(device.getVersion().replace("v", ""));

		bus1cnt.getValueFactory().setValue(device.getBus1Cnt());
		// The combo selection is set by index, which is the device's bus type value.
		bus1type.getSelectionModel().select(device.getBus1Type());

		// The second bus is loaded for display only: its count and type stay disabled whatever the
		// device state.
		bus2cnt.getValueFactory().setValue(device.getBus2Cnt());
		bus2cnt.setDisable(true);

		bus2type.getSelectionModel().select(device.getBus2Type());
		bus2type.setDisable(true);

		decoderaddress.getValueFactory().setValue(device.getDecoderAddress());

		// switch config 10 is shown at combo index 6
		switch (device.getSwitchConfig()) {
			// Configs 1 to 5 are selected at the same index, and any config other than these and
			// 10 falls back to index 0; the apply handler maps these indexes back.
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				switchcombo.getSelectionModel().select(device.getSwitchConfig());
				break;
			case 10:
				switchcombo.getSelectionModel().select(6);
				break;
			default:
				switchcombo.getSelectionModel().select(0);
		}

		initswitchescombo.getSelectionModel().select(device.getSwitchInit());

		globaldimmspinner.getValueFactory().setValue(device.getGlobalDimmValue());
		globaldelayspinner.getValueFactory().setValue(device.getGlobalDelay());

		// getDevInfo returns a property, and its current code selects the matching index.
		devinfocombo.getSelectionModel().select(device.getDevInfo().get());

		applybutton.setOnAction((e) -> {
			int switchCnt;
			// Index 0 and any unexpected index, including -1 when nothing is selected, send 254,
			// which the switch converter labels unlimited. Index 6 sends 10, and indexes 1 to 5
			// send their own value. For example, a device config of 7 loads at index 0 and is sent
			// back as 254.
			switch (switchcombo.getSelectionModel().getSelectedIndex()) {
				case 0:
					switchCnt = 254;
					break;
				case 1:
					switchCnt = 1;
					break;
				case 2:
					switchCnt = 2;
					break;
				case 3:
					switchCnt = 3;
					break;
				case 4:
					switchCnt = 4;
					break;
				case 5:
					switchCnt = 5;
					break;
				case 6:
					switchCnt = 10;
					break;
				default:
					switchCnt = 254;
			}

			// Sends every control value in one call: the dimming value in 0 to 255 and the delay
			// in its stored 20 ms steps.
			device.sendBusConfig(bus1cnt.getValue(), bus1type.getValue(), bus2cnt.getValue(), bus2type.getValue(), decoderaddress.getValue(), initswitchescombo.getValue(), switchCnt, globaldimmspinner.getValue(), globaldelayspinner.getValue(), devinfocombo.getValue());
		});

		// Changes to current and device info call the refresh helpers.
		device.currentProperty().addListener((obs, oldStatus, newStatus) -> {
			updateCurrent();
		});

		device.getDevInfo().addListener((obs, oldStatus, newStatus) -> {
			updateDevInfo();
		});

		// The timer runs once per rendered frame, and the counter makes addCurrentData run on
		// every 50th frame. Any throwable is printed and not rethrown, so the timer keeps running.
		animTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				try {
					if (++animationCounter >= MAX_DATA_POINTS) {
						animationCounter = 0;
						addCurrentData();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
		animTimer.start();

		// The initial refresh makes the view match the device before any change event arrives.
		updateCurrent();
		updateDevInfo();

		// The target file is set before the ribbon is built, and the save button's messages show
		// getTargetFile.
		device.setTargetFile();
		// createRibbonTab must run first, because it stores the group via setRibbonGroup and the
		// next line reads it back.
		createRibbonTab();
		device.getRootController().createMainRibbonTabs(device.getRibbonGroup());
	}

	private void updateDevInfo() {


	}

	private void updateCurrent() {

	}

	private void addCurrentData() {

	}

	/**
	 * Builds a ribbon group titled with the device name and holding two buttons. The open button
	 * sends a chosen .bak file to the device. The save button calls readDatabase and reports
	 * success or failure along with the target file.
	 */
	private void createRibbonTab() {

		RibbonGroup ribbonGroup = new RibbonGroup();
		ribbonGroup.setTitle(device.getDisplayName());
		Button ribbonGroupOpenButton = new Button();
		ribbonGroupOpenButton.setGraphic(new ImageView(ImageUtils.getImage("icons8_Open_32px_3.png")));
		ribbonGroupOpenButton.setText(ResourceBundleUtil.getString("OpenKey"));
		ribbonGroupOpenButton.setWrapText(true);
		ribbonGroupOpenButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupOpenButton.setOnAction(event -> {
			FileChooser fileChooser = new FileChooser();

			//Set extension filter for *.bak files
			FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterBak"), "*.bak");
			fileChooser = new FileChooser();
			fileChooser.getExtensionFilters().add(extFilter);

			//Show open file dialog
			File file = fileChooser.showOpenDialog(null);

			// Cancelling the dialog returns null, and then nothing is sent.
			if (file != null) {
				device.sendDatabase(file);
			}
		});
		ribbonGroupOpenButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LoadConfigTooltip")));
		ribbonGroup.getNodes().add(ribbonGroupOpenButton);
		Button ribbonGroupSaveButton = new Button();
		ribbonGroupSaveButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-speichern-32px.png")));
		ribbonGroupSaveButton.setText(ResourceBundleUtil.getString("SaveKey"));
		ribbonGroupSaveButton.setWrapText(true);
		ribbonGroupSaveButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupSaveButton.setOnAction(event -> {
			// The boolean from readDatabase picks an information or a warning message, and both
			// show the target file name.
			if (device.readDatabase()) {
				new MessageWindow().showInformation(ResourceBundleUtil.getString("SaveConfigMenu"), MainWindow.class.getPackage().getImplementationTitle(), String.format(ResourceBundleUtil.getString("SaveConfirmationText"), device.getTargetFile()), Alert.AlertType.INFORMATION);
			} else {
				new MessageWindow().showInformation(ResourceBundleUtil.getString("SaveConfigMenu"), MainWindow.class.getPackage().getImplementationTitle(), String.format(ResourceBundleUtil.getString("SaveConfigError"), device.getTargetFile()), Alert.AlertType.WARNING);
			}
		});
		ribbonGroupSaveButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("SaveConfigTooltip")));
		ribbonGroup.getNodes().add(ribbonGroupSaveButton);
		device.setRibbonGroup(ribbonGroup);
	}
}
