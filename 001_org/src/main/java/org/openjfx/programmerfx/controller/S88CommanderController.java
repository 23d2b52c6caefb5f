/*
 * Drives the settings form for an S88 commander device. initialize wires the value factories,
 * converters and the two-way link between the rain-mode spinner and slider. setObject must then be
 * called with a device: it fills the controls, hides or disables what the device cannot do, and
 * adds the RailCom check boxes and the Apply button to the grid. Bus delays are held as integers
 * in 10 ms steps, and busDelayToString and busDelayFromString turn them to and from their shown
 * text. A change of rain-mode value raises the shared sendConfig flag, which Apply reads to decide
 * whether to ask before sending the rain mode.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.openjfx.devices.S88.S88Commander;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.FeatureType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller class of S88Commander.
 * You have to load it and invoke setObject to fill the elements with the object data
 * 
 */

public class S88CommanderController implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(S88CommanderController.class);

	/**
	 * Raised by any non-null change of the rain-mode value and cleared by the Apply handler, so
	 * the rain-mode confirmation is shown only after such a change.
	 */
	private final BooleanProperty sendConfig = new SimpleBooleanProperty();

	@FXML
	GridPane gridpane;
	@FXML
	private Spinner bus1cnt;
	@FXML
	private Spinner bus2cnt;
	@FXML
	private Spinner rainmode;
	@FXML
	private JFXComboBox<Integer> busspeed;
	@FXML
	private Label busbaudratelabel;
	@FXML
	private TextField busbaudrate;

	@FXML
	private JFXComboBox bus1switchondelay;

	@FXML
	private JFXComboBox bus1switchoffdelay;

	@FXML
	private JFXComboBox bus2switchondelay;

	@FXML
	private JFXComboBox bus2switchoffdelay;

	@FXML
	private HBox rainmodegroup;

	@FXML
	private Label rainmodelabeltext;

	@FXML
	private JFXSlider rainmodelevel;

	@FXML
	private Label currentfirmware;

	@FXML
	private ImageView image;

	private S88Commander device;
	/**
	 * These controls are built here rather than in FXML. setObject adds them to the grid only when
	 * the device's feature bits allow, so until then they exist but are not shown.
	 */
	private CheckBox railcomenable = new CheckBox();
	private CheckBox railcomspeed = new CheckBox();
	private CheckBox railcomqos = new CheckBox();
	private JFXButton applybutton = new JFXButton();
	private JFXButton applyrainmode = new JFXButton();

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		busbaudrate.setOnKeyReleased(event -> {
			DataValidation.baudrateFormat(busbaudrate, null, ResourceBundleUtil.getString("BaudrateErrorText"));
		});

		rainmodelabeltext.setText(String.format(ResourceBundleUtil.getString("s88RainMode"),
				ResourceBundleUtil.getString("s88RainModeOffText")));
		rainmodelabeltext.setDisable(true);

		// Rain mode runs from 0 to 20. The formatter uses the factory's converter so typed text is
		// parsed to an integer, and binding its value to the factory's value makes typed text
		// reach the spinner.
		SpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 20);
		TextFormatter formatter = new TextFormatter(factory.getConverter(), factory.getValue());

		rainmode.setValueFactory(factory);
		rainmode.setEditable(true);
		rainmode.getEditor().setTextFormatter(formatter);
		rainmode.setDisable(true);
		factory.valueProperty().bindBidirectional(formatter.valueProperty());

		rainmodelevel.setDisable(true);
		// Slider and spinner mirror each other through these two listeners. The loop stops because
		// setting a property to its current value fires no change. A slider value of 7.6 is cut to
		// 7 by intValue.
		rainmodelevel.valueProperty().addListener((observable, oldvalue, newvalue) -> ((SpinnerValueFactory.IntegerSpinnerValueFactory) rainmode.getValueFactory()).valueProperty().setValue(newvalue.intValue()));
		rainmode.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
			// Invalid typed text can leave the value null. Restoring the old value keeps both
			// spinner and slider holding a number.
			if (newvalue == null) { rainmode.getValueFactory().setValue(oldvalue); return; }
			rainmodelevel.setValue(Double.valueOf(newvalue.toString()));
		});

		rainmode.getValueFactory().valueProperty().addListener((observable, oldvalue, newvalue) -> {
			if (newvalue == null) return;
			// Setting the value in setObject also lands here. If the device level differs from the
			// spinner's starting 0, the flag is raised before the user edits anything.
			sendConfig.set(true);
			if (Integer.parseInt(newvalue.toString()) > 0) {
				rainmodelabeltext.setStyle("-fx-text-fill: red;");
				rainmodelabeltext.setText(String.format(ResourceBundleUtil.getString("s88RainMode"), ResourceBundleUtil.getString("s88RainModeOnText")));
			} else {
				rainmodelabeltext.setStyle(null);
				rainmodelabeltext.setText(String.format(ResourceBundleUtil.getString("s88RainMode"), ResourceBundleUtil.getString("s88RainModeOffText")));						
			}
		});

		// Each bus count is limited to the range 0..48.
		bus1cnt.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48));
		bus2cnt.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48));

		// Bus speed is stored as 0, 1 or 2 and shown by name; any other value shows as its plain
		// number and null shows as "[none]".
		busspeed.setConverter(new StringConverter<Integer>() {
			@Override public String toString(Integer object) {
				if (object == null )return "[none]";
				switch (object) {
				case 0:
					return ResourceBundleUtil.getString("s88FastText");
				case 1:
					return ResourceBundleUtil.getString("s88NormalText");
				case 2:
					return ResourceBundleUtil.getString("s88SlowText");
				default:
					return object.toString();
				}
			}

			@Override
			public Integer fromString(String string) {
				throw new UnsupportedOperationException("Not supported yet."); 
			}
		}
				);

		ArrayList<ComboBox> delayObjects = new ArrayList<ComboBox>();
		delayObjects.add(bus1switchondelay);
		delayObjects.add(bus1switchoffdelay);

		delayObjects.add(bus2switchondelay);
		delayObjects.add(bus2switchoffdelay);

		// Preset delays in 10 ms steps, that is 0, 100 ms, 1 s and 2.5 s, each shown by name
		// through busDelayToString.
		ObservableList<Integer> delayOptions = FXCollections.observableArrayList( 0, 10, 100, 250 );

		delayObjects.forEach(o -> {
			o.getItems().addAll(delayOptions);

			// Editable so the user may type a delay such as "1.5 s". Pressing Enter in the editor
			// runs busDelayOnAction, which parses the text and selects or adds the value.
			o.setEditable(true);
			o.setConverter(new StringConverter<Integer>() {
				@Override
				public String toString(Integer v) {
					return  busDelayToString(v);
				}

				@Override
				public Integer fromString(String name) {
					log.info(String.format("Got Name (%s), Value (%d)", name, o.getValue()));
					return busDelayFromString(name, o);

				}
			});

			o.getEditor().setOnAction(e -> busDelayOnAction(o));
		});
	}

	/**
	 * Formatting the shown name (named delays or the value in ms)
	 */

	private String busDelayToString (Integer v) {
		// Null yields empty text. The four presets show by name; any other value is printed in
		// milliseconds by multiplying by 10, so 25 shows as "250 ms".
		if (v != null ) {
			log.debug(String.format("V (%s)", v.toString()));
			switch (v) {
			case 0:
				return ResourceBundleUtil.getString("none.text");
			case 10:
				return ResourceBundleUtil.getString("s88ShortText");
			case 100:
				return ResourceBundleUtil.getString("s88MediumText");
			case 250:
				return ResourceBundleUtil.getString("s88LongText");
			default:
				return String.format("%d ms", v * 10);
			}
		}

		return "";
	}

	/**
	 * Returns the v-Value (not the shown name) from name
	 */

	private Integer busDelayFromString(String name, ComboBox cb) {
		// Inverse of busDelayToString: null maps to 0, and the three named presets map back to 10,
		// 100 and 250.
		if (name == null)
			return 0;
		if (name.equals(ResourceBundleUtil.getString("s88ShortText")))
			return 10;
		if (name.equals(ResourceBundleUtil.getString("s88MediumText")))
			return 100;
		if (name.equals(ResourceBundleUtil.getString("s88LongText")))
			return 250;

		// Only the leading run of digits and dots is kept, so "1.5 s" yields "1.5". Text with no
		// leading number fails the pattern below and returns 0.
		String valuewithoutunits = new String(); // build new string without units

		// Walk through characters and stop at first unallowed char (AKA a char not a number and not a dot)
		for (int i = 0; i < name.length() && ((name.charAt(i) >= '0' && name.charAt(i) <= '9') || name
				.charAt(i) == '.'); i++) {
			valuewithoutunits += name.charAt(i);
		}

		// Rejects runs such as "1.2.3" or a lone ".", which Double.valueOf could not parse.
		if (!valuewithoutunits.matches("\\d+\\.?\\d*|\\.\\d+"))
			return 0;

		int value;
		// "ms" is tested before "s" because every "ms" text also contains "s". Milliseconds and
		// bare numbers are divided by 10 into steps ("250 ms" gives 25, "80" gives 8); seconds are
		// multiplied by 100 ("1.5 s" gives 150).
		if (name.contains("ms")) {
			value = Double.valueOf(valuewithoutunits).intValue() / 10;
		} else if (name.contains("s")) {
			Double f = Double.valueOf(valuewithoutunits) * 100;
			value = f.intValue();
		} else {
			value = Double.valueOf(valuewithoutunits).intValue() / 10;
		}

		// Kept within 0..255: "3 s" gives 300, is cut to 255, and then shows as "2550 ms". A huge
		// number saturates in intValue first and is then cut the same way.
		if (value > 255)
			value = 255;
		else if (value < 0)
			value = 0;


		return value;
	}

	private void busDelayOnAction( ComboBox cb) {

		// Parses the typed text and makes it the combo value, adding it to the item list first
		// when it is absent. For example, "300 ms" becomes 30, is appended, and then shows as "300
		// ms".
		Integer v = (Integer) cb.getSelectionModel().getSelectedItem();
		Integer nv = busDelayFromString(cb.getEditor().getText(), cb);

		if (null == v) {
			if (cb.getItems().contains(nv)) {
				cb.setValue(nv);
			} else {
				cb.getItems().add(nv);
				cb.setValue(nv);
			}
		} else { // old already existing
			if (nv.equals(v)) {
				int i = cb.getItems().indexOf(v);
				cb.setValue(v);
			} else {
				if (!cb.getItems().contains(nv)) {
					cb.getItems().add(nv);
				}
				cb.setValue(nv);
			}
		}
	}

	/**
	 * Must run after initialize, since it uses the factories and converters set there. It fills
	 * every control from the device, then appends the optional RailCom check boxes and the Apply
	 * button below the grid's current rows.
	 */
	public void setObject(S88Commander device) {
		this.device = device;

		// A device that is not operational still shows its values, but the editing controls and
		// Apply are disabled.
		if (!device.isOperational()){
			bus1cnt.setDisable(true);
			bus2cnt.setDisable(true);
			busspeed.setDisable(true);
			busbaudrate.setDisable(true);

			bus1switchondelay.setDisable(true);
			bus1switchoffdelay.setDisable(true);

			bus2switchondelay.setDisable(true);
			bus2switchoffdelay.setDisable(true);

			rainmode.setDisable(true);
			railcomspeed.setDisable(true);
			railcomqos.setDisable(true);
			railcomenable.setDisable(true);

			applybutton.setDisable(true);
		}

		image.setImage(ImageUtils.getImage(device.getDeviceImageUrl()));

		// Each change of the update-running flag refreshes the firmware label. The text is set
		// through Platform.runLater because the task runs off the FX thread.
		device.isUpdateRunning().addListener((o, ov, nv) -> {
			Task task = new Task() {
				@Override
				protected Object call() throws Exception {
					Platform.runLater(() -> {
						currentfirmware.setText(device.getVersion().replace("v", ""));
					});

					return null;
				}
			};

			new Thread(task).start();


		});

		// Every "v" is removed from the version, so "v1.2" shows as "1.2".
		currentfirmware.setText(device.getVersion().replace("v", ""));
		bus1cnt.getValueFactory().setValue(device.getBus1Cnt());
		bus2cnt.getValueFactory().setValue(device.getBus2Cnt());
		busspeed.getSelectionModel().select(device.getBusSpeed());
		busbaudrate.setText(String.valueOf(device.getBaudrate()));

		bus1switchondelay.setValue(device.getBus1SwitchOnDelay());
		bus1switchondelay.setEditable(true);

		bus1switchoffdelay.setValue(device.getBus1SwitchOffDelay());
		bus1switchoffdelay.setEditable(true);

		bus2switchondelay.setValue(device.getBus2SwitchOnDelay());
		bus2switchondelay.setEditable(true);

		bus2switchoffdelay.setValue(device.getBus2SwitchOffDelay());
		bus2switchoffdelay.setEditable(true);

		rainmode.getValueFactory().setValue(device.getRainModeLevel());

		railcomenable.setSelected(device.railcomEnableProperty().get());
		railcomspeed.setSelected(device.railcomSpeedProperty().get());
		railcomqos.setSelected(device.railcomQoSProperty().get());

		// Rain-mode controls stay disabled from initialize unless the device reports rain-mode
		// status. Otherwise the slider is set to 0, and through its listener the spinner follows
		// to 0.
		if (device.rainmodestatusProperty().get()) {
			rainmode.setDisable(false);
			rainmodelevel.setDisable(false);
			rainmodelevel.setValue(device.getRainModeLevel());
			rainmodelabeltext.setDisable(false);
		} else {
			rainmodelevel.setValue(0);
		}

		// The baud-rate field is shown only in expert mode and only when the feature bits include
		// baud-rate support.
		if (device.getRootController().isExpertProperty()) {
			if ((device.getFeatureStatus() & FeatureType.BAUDRATE_SUPPORT.getValue()) != 0) {
				busbaudratelabel.setVisible(true);
				busbaudrate.setVisible(true);
			} else {
				busbaudratelabel.setVisible(false);
				busbaudrate.setVisible(false);
			}
		} else {
			busbaudratelabel.setVisible(false);
			busbaudrate.setVisible(false);
		}

		// Each RailCom option is added to the grid only when its feature bits are set. Otherwise
		// it is only disabled and is never placed in the layout.
		if ((device.getFeatureStatus() & FeatureType.BIT_00001100.getValue()) == 0) {
			railcomenable.setDisable(true);
		} else {
			railcomenable.setText(ResourceBundleUtil.getString("s88RailcomEnable"));
			railcomenable.setTooltip(new Tooltip(ResourceBundleUtil.getString("s88RailcomEnable")));
			gridpane.add(railcomenable, 1, gridpane.getRowCount() + 1);

		}

		if ((device.getFeatureStatus() & FeatureType.RAILCOM_SPEED_QOS.getValue()) == 0) {
			railcomspeed.setDisable(true);
			railcomqos.setDisable(true);
		} else {
			railcomspeed.setText(ResourceBundleUtil.getString("s88RailcomSpeed"));
			railcomspeed.setTooltip(new Tooltip(ResourceBundleUtil.getString("s88RailcomSpeed")));
			gridpane.add(railcomspeed, 1, gridpane.getRowCount() + 1);

			railcomqos.setText(ResourceBundleUtil.getString("s88RailcomQoS"));
			railcomqos.setTooltip(new Tooltip(ResourceBundleUtil.getString("s88RailcomQoSTooltipText")));
			gridpane.add(railcomqos, 1, gridpane.getRowCount() + 1);
		}


		applybutton.setText(ResourceBundleUtil.getString("ApplyKey"));
		applybutton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());

		applybutton.setAlignment(Pos.CENTER);

		applybutton.setMinWidth(100);
		applybutton.setPrefWidth(-1);
		gridpane.add(applybutton, 1, gridpane.getRowCount() + 1);
		GridPane.setMargin(applybutton, new Insets(10,10,20,0));
		// Apply first sends the full configuration. The baud-rate text is validated only for the
		// LX product in expert mode; other devices skip the check and send the configuration
		// directly.
		applybutton.setOnAction((e) -> {
			boolean busbaudrateBoolean = true;
			if (device.getId() == ProductName.LODI_S88_COMMLX.getValue()) {
				if (device.getRootController().isExpertProperty()) {
					busbaudrateBoolean = DataValidation.baudrateFormat(busbaudrate, null, ResourceBundleUtil.getString("BaudrateErrorText"));
				}
			}

			if (busbaudrateBoolean) {
				device.sendS88Config((Integer) bus1cnt.getValue(), (Integer) bus2cnt.getValue(), busspeed.getValue().intValue(), Integer.valueOf(busbaudrate.getText()), (Integer) bus1switchondelay.getValue(),
						(Integer) bus1switchoffdelay.getValue(), (Integer) bus2switchondelay.getValue(), (Integer) bus2switchoffdelay.getValue(), -1, (Integer) rainmode.getValue(), railcomspeed.isSelected(),
						railcomqos.isSelected(), railcomenable.isSelected());
			}

			// Apply asks for confirmation before sending the rain mode only after a rain-mode
			// change. The flag is cleared before the dialog, so declining also drops the prompt
			// until the next change.
			if (sendConfig.get()) {
				sendConfig.set(false);
				Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("s88SettingsText"), ResourceBundleUtil.getString("ConfirmText"),
						ResourceBundleUtil.getString("s88RainModeConfirmText"));
				if (option.get() == ButtonType.OK) {
					device.sendRainmode();
				}
			}
		});

		// The main ribbon tabs are created only for a device whose product name is known.
		if (device.getProductName() != null) {
			device.getRootController().createMainRibbonTabs(null, device);
		}
	}
}
