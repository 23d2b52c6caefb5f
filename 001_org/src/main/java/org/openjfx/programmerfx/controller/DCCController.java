/*
 * Drives a DCC device from a JavaFX view through three panels: a locomotive list with speed,
 * direction and function controls, sixteen pairs of switch buttons addressed by a bank spinner,
 * and a writer for decoder configuration variables (CVs). `initialize` runs first and stores the
 * resource bundle, fills the CV labels and sets up the kind selector and CV converters.
 * `setObject` must come after it, because it uses that bundle. It also hands in the device, wires
 * every action and binding, and loads the saved locomotive list from an XML file in the temp
 * directory. `dccItems` feeds the table and is saved again after each add or remove. The order of
 * `switchbuttons` encodes each button's switch address and output.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.DCCItems.DccItem;
import org.openjfx.devices.UCon.DCCItems.DccLok;

/**
 * Every handler that reaches `device` is installed in `setObject`, so nothing here talks to the
 * hardware before that call.
 */
public class DCCController implements Initializable {

	/**
	 * Null until `setObject` runs; `handleLokXMLFile`, the switch buttons and `CvWrite` all call
	 * through it.
	 */
	DCC device;
	ResourceBundle bundle;

	/**
	 * Backs `itemtable` and is also searched by `checkDccInput` to reject a duplicate address.
	 */
	ObservableList<DccItem> dccItems = FXCollections.observableArrayList();
	/**
	 * Built in pairs: the "g" button at an even index, then the "r" button at the next odd one.
	 * The index divided by 2 gives the switch offset within the bank, and the index modulo 2 gives
	 * the output sent.
	 */
	ArrayList<Button> switchbuttons = new ArrayList<Button>();

	/**
	 * CV number to localized label, read by the `cvnumber` converter to show entries such as "29 -
	 * <label>".
	 */
	ObservableMap<Integer, String> cvStrings = FXCollections.observableHashMap();
	/**
	 * Item list of `cvnumber`; the kind listener replaces its contents with the CVs that fit the
	 * chosen decoder kind.
	 */
	ObservableList<Integer> cvs = FXCollections.observableArrayList();

	Preferences preferences = Preferences.userRoot().node("LoDi_Programmer");

	private Logger logger = Logger.getLogger(getClass().getName());
	private String logMsg;

	/**
	 * Mode values for `handleLokXMLFile`: `GET` reads the file and `PUT` writes it.
	 */
	final static int GET = 0;
	final static int PUT = 1;

	/**
	 * Shared with `dccaddress`; `checkDccInput` rewrites its text on each check, so it always
	 * shows the latest reason the address is rejected.
	 */
	final Tooltip tooltip = new Tooltip();
 
	@FXML // fx:id="activatedccbutton"
	private ToggleButton activatedccbutton;

	@FXML // fx:id="powerbutton"
	private ToggleButton powerbutton;

	@FXML // fx:id="dccaddress"
	private TextField dccaddress;

	@FXML // fx:id="speedlabel"
	private Label speedlabel;

	@FXML // fx:id="speedslider"
	private Slider speedslider;

	@FXML // fx:id="stopbutton"
	private Button stopbutton;

	@FXML // fx:id="directionbutton"
	private Button directionbutton;

	@FXML // fx:id="addlokbutton"
	private Button addlokbutton;

	private Button addfuncbutton;

	@FXML // fx:id="removelokbutton"
	private Button removelokbutton;

	@FXML // fx:id="statuslabel"
	private Label statuslabel;

	@FXML // fx:id="dcclabel"
	private Label dcclabel;

	@FXML // fx:id="itemtable"
	private TableView<DccItem> itemtable;

	@FXML // fx:id="estopbutton"
	private Button estopbutton;

	@FXML // fx:id="f0button"
	private ToggleButton f0button;

	@FXML // fx:id="f1button"
	private ToggleButton f1button;

	@FXML // fx:id="f2button"
	private ToggleButton f2button;

	@FXML // fx:id="f3button"
	private ToggleButton f3button;

	@FXML // fx:id="f4button"
	private ToggleButton f4button;

	@FXML // fx:id="f5button"
	private ToggleButton f5button;

	@FXML // fx:id="f6button"
	private ToggleButton f6button;

	@FXML // fx:id="f7button"
	private ToggleButton f7button;

	@FXML // fx:id="f8button"
	private ToggleButton f8button;

	@FXML // fx:id="f9button"
	private ToggleButton f9button;

	@FXML // fx:id="f10button"
	private ToggleButton f10button;

	@FXML // fx:id="f11button"
	private ToggleButton f11button;

	@FXML // fx:id="f12button"
	private ToggleButton f12button;

	@FXML
	private Button dccswitch1g;

	@FXML
	private Button dccswitch1r;

	@FXML
	private Button dccswitch2g;

	@FXML
	private Button dccswitch2r;

	@FXML
	private Button dccswitch3g;

	@FXML
	private Button dccswitch3r;

	@FXML
	private Button dccswitch4g;

	@FXML
	private Button dccswitch4r;

	@FXML
	private Button dccswitch5g;

	@FXML
	private Button dccswitch5r;

	@FXML
	private Button dccswitch6g;

	@FXML
	private Button dccswitch6r;

	@FXML
	private Button dccswitch7g;

	@FXML
	private Button dccswitch7r;

	@FXML
	private Button dccswitch8g;

	@FXML
	private Button dccswitch8r;

	@FXML
	private Button dccswitch9g;

	@FXML
	private Button dccswitch9r;

	@FXML
	private Button dccswitch10g;

	@FXML
	private Button dccswitch10r;

	@FXML
	private Button dccswitch11g;

	@FXML
	private Button dccswitch11r;

	@FXML
	private Button dccswitch12g;

	@FXML
	private Button dccswitch12r;

	@FXML
	private Button dccswitch13g;

	@FXML
	private Button dccswitch13r;

	@FXML
	private Button dccswitch14g;

	@FXML
	private Button dccswitch14r;

	@FXML
	private Button dccswitch15g;

	@FXML
	private Button dccswitch15r;

	@FXML
	private Button dccswitch16g;

	@FXML
	private Button dccswitch16r;

	/**
	 * Holds the first switch address of the current bank of 16, stepping 1, 17, 33, and so on.
	 */
	@FXML
	private Spinner<Integer> dccswitchaddr;

	/**
	 * Shifts addresses sent to switch decoders: plus 4 for the switch buttons and plus 3 for CV
	 * writes, instead of minus 1 without it.
	 */
	@FXML
	private CheckBox dccaddroffset;

	@FXML
	private ChoiceBox<Integer> cvkindselect;

	@FXML
	private Spinner<Integer> cvaddr;

	@FXML
	private ComboBox<Integer> cvnumber;

	@FXML
	private TextField cvvalue;

	@FXML
	private Button readbutton;

	@FXML
	private Button writebutton;

	/**
	 * Prepares the controls that do not need the device: the CV labels, the decoder-kind selector
	 * and its listener, and the CV address and CV number editors. It stores `rb` in `bundle` for
	 * later converters and checks.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {

		bundle = rb;

		// Sets the default hint; `checkDccInput` restores this same text whenever it starts a new
		// check.
		tooltip.setText(bundle.getString("DccAddrInputText"));

		// The stop button sets the speed to zero
		stopbutton.setOnAction((e) -> speedslider.setValue(0));

		// Strings for the known CVs
		cvStrings.put(1,bundle.getString("CV_Addr"));
		cvStrings.put(2,bundle.getString("CV_MinSpeed"));
		cvStrings.put(3,bundle.getString("CV_AccTime"));
		cvStrings.put(4,bundle.getString("CV_DecTime"));
		cvStrings.put(5,bundle.getString("CV_MaxSpeed"));
		cvStrings.put(6,bundle.getString("CV_MidSpeed"));
		cvStrings.put(7,bundle.getString("CV_Version"));
		cvStrings.put(8,bundle.getString("CV_Manufacturer"));
		cvStrings.put(29,bundle.getString("CV_Config"));

		cvStrings.put(33,bundle.getString("CV_Servo1MinHigh"));
		cvStrings.put(34,bundle.getString("CV_Servo1MaxHigh"));
		cvStrings.put(35,bundle.getString("CV_Servo2MinHigh"));
		cvStrings.put(36,bundle.getString("CV_Servo2MaxHigh"));

		cvStrings.put(41,bundle.getString("CV_Servo1Speed"));
		cvStrings.put(42,bundle.getString("CV_Servo2Speed"));

		cvStrings.put(51,bundle.getString("CV_TimeOnF1"));
		cvStrings.put(52,bundle.getString("CV_TimeOnF2"));
		cvStrings.put(53,bundle.getString("CV_TimeOnF3"));
		cvStrings.put(54,bundle.getString("CV_TimeOnF4"));

		cvStrings.put(57,bundle.getString("CV_Servo1Power"));
		cvStrings.put(58,bundle.getString("CV_Servo2Power"));
		cvStrings.put(61,bundle.getString("CV_Servo1Signal"));
		cvStrings.put(62,bundle.getString("CV_Servo2Signal"));
		cvStrings.put(108,bundle.getString("CV_Servo1Relais"));

		cvStrings.put(109,bundle.getString("CV_Servo2Relais"));

		// Decoder kinds for CV programming
		cvkindselect.getItems().addAll(0,1,2,3);
		// Shows kinds 0 to 3 by their localized names; any other value is shown as "undefined".
		cvkindselect.setConverter(new StringConverter<Integer>() {
			@Override
		    public String toString(Integer value) {
		    	String str = "undefined";
		    	switch(value) {
		    	case 0:
		    		str = bundle.getString("DccLokKind");
		    		break;
		    	case 1:
		    		str = bundle.getString("DccSwitchKind");
		    		break;
		    	case 2:
		    		str = bundle.getString("LoDi83ACKind");
		    		break;
		    	case 3:
		    		str = bundle.getString("LoDiServoDCCKind");
		    		break;
		    	}
		    	return str;
		    }

			@Override
		    public Integer fromString(String string) {
				// Matches the bundle key names, not the translated text, and returns 0 for any
				// string it does not know.
				Integer ret = 0;
				switch(string) {
				case "DccLokKind":
					ret = 0;
					break;
				case "DccSwitchKind":
					ret = 1;
					break;
				case "LoDi83ACKind":
					ret = 2;
					break;
				case "LoDiServoDCCKind":
					ret = 3;
					break;
				}
				return ret;
		    }
		});
		// When a kind is selected, set the address range and the list of CVs
		cvkindselect.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Depending on the chosen kind we start from different addresses
			if(newValue == 0) {
				// `cvaddr` gets a value factory only in these branches, so it has a value only
				// once a kind is selected. Locomotives get addresses 1 to 9999, starting at 3;
				// each branch resets the CV number to 1.
				cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9999,3));
				cvs.setAll(1,2,3,4,5,6,7,8,29);
				cvnumber.setValue(1);
			}
			if(newValue == 1) {
				// The switches decoder have a separate address 
				cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2048,1));
				cvs.setAll(1,7, 8, 29);
				cvnumber.setValue(1);
			}
			if(newValue == 2) {
				cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2048,1));
				cvs.setAll(1, 7, 8, 29, 51, 52, 53, 54);
				cvnumber.setValue(1);
			}
			if(newValue == 3) {
				cvaddr.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2048,1));
				cvs.setAll(1, 7, 8, 29, 33, 34, 35, 36, 41, 42, 57, 58, 61, 62, 108, 109);
				cvnumber.setValue(1);
			}
	     });

		cvaddr.setEditable(true);
		// Revalidates on each key. Non-numeric text marks the editor red and disables writing.
		// Otherwise the write button follows `checkCV`, which reads the spinner's committed value
		// rather than this text.
		cvaddr.getEditor().setOnKeyTyped(k -> {
			try {
				Integer.parseInt(cvaddr.getEditor().getText());
				clearErrorIndicator(cvaddr.getEditor());
				writebutton.setDisable(!checkCV());
			} catch (NumberFormatException e) {
				writebutton.setDisable(true);
				setErrorIndicator(cvaddr.getEditor());
			}
		});
 
		cvnumber.setConverter(new StringConverter<Integer>() {
			@Override
		    public String toString(Integer value) {
				// The combo box can hold no value, which it shows as an empty field.
				if (value == null) {
				    return "";
				}
				// For example, 29 is shown as "29 - " followed by its label; CVs without a label
				// show only the number.
				if(cvStrings.containsKey(value)) {
					return value.toString()+" - "+cvStrings.get(value);
				}
				return value.toString();
		    }

			@Override
		    public Integer fromString(String string) {
				// Keeps only the leading digits, so a displayed "29 - Config" parses back to 29.
				// Text with no leading digit gives CV 1.
				String allowedCharacters = "0123456789";
				String currentText = string;
				for (int i = 0; i < currentText.length(); i++) {
					if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
						// cut off the text at the first non-digit
						currentText = currentText.substring(0, i);
						break;
					}
				}
				if (currentText.length() > 0) {
					return Integer.parseInt(currentText);
				}
				return 1;
			}
		});

		// Editable, so any CV number can be typed, not just the listed ones.
		cvnumber.setEditable(true);
		cvnumber.setItems(cvs);
		cvnumber.setValue(1);
	}

	public ObservableList<DccItem> getDccItems() {
		return dccItems;
	}

	// manage the XML-File for trains an switches
	private void handleLokXMLFile(int mode) {
		String configFile = new File(System.getProperty("java.io.tmpdir"), "Programmer-FX-loklist.xml").getPath();
		switch (mode) {
		case PUT:
			try {
				device.saveConfig(configFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case GET:
			device.readConfig(configFile);
			break;
		}
	}

	/**
	 * Connects the controls to the device: power and DCC toggles, locomotive add, remove and stop,
	 * the table selection listener, the switch bank spinner and buttons, and the default kind. It
	 * finishes by loading the stored list. Must run after `initialize`, since it uses `bundle`.
	 */
	public void setObject(DCC device) {
		this.device = device;

		// For protocol 1 DCC is switched on right away
		if (device.getDevice().getProtocol() == 1) {
			device.setDccActive(true);
		}

		// Bind the DCC On button with the device property
		// and the LoDi power On/Off
		activatedccbutton.selectedProperty().bindBidirectional(device.dccActiveProperty());
		powerbutton.selectedProperty().bindBidirectional(device.getDevice().boosterPowerProperty());
		// When power button is pressed the current setting is sent instantly
		powerbutton.setOnAction(event -> device.getDevice().sendAllBoosterPower(device.getDevice().getBoosterPower()));

		// Action to remove a train
		removelokbutton.setOnAction(event -> {
			// An index of -1 means no row is selected.
			if (itemtable.getSelectionModel().getSelectedIndex() == -1) {
				logger.log(Level.WARNING, "Remove Lok from list: No line selected)");
			} else {
				logger.log(Level.FINE, String.format("Remove Lok from list: Address (%d) selected.",
						itemtable.getSelectionModel().getSelectedItem().getAddr()));
				dccItems.remove(itemtable.getSelectionModel().getSelectedItem());
				// Saves right after the removal, so the file matches the table.
				handleLokXMLFile(PUT);
			}
		});
		// Action for the emergeny halt
		estopbutton.setOnAction((a) -> {
			DccItem item = itemtable.getSelectionModel().getSelectedItem();

			if (item == null)
				return;

			// Exact class comparison, so only items whose class is `DccLok` itself are stopped.
			if (item.getClass() == DccLok.class) {
				DccLok prod = (DccLok) item;
				prod.stop();
			}
		});

		itemtable.setItems(dccItems);

		// A visual feedback that the "Add Train" should not be pressed
		dccaddress.setOnKeyReleased(e -> checkDccInput(dccaddress));
		dccaddress.setTooltip(tooltip);

		addlokbutton.setOnAction(event -> {
			if (!checkDccInput(dccaddress)) {
				return;
			}
			// `checkDccInput` has just confirmed the text is all digits within 1..10239, so this
			// parse works.
			DccLok lok = new DccLok(Integer.valueOf(dccaddress.getText()), device, bundle);
			// True shows ">" on the direction button and no minus sign in the speed label.
			lok.directionProperty().set(true);
			dccItems.add(lok);
			// make sure the new train is in the selection list by selection it
			itemtable.getSelectionModel().select(lok);
			dccaddress.setText("");
			// Runs the check again on the now blank field, which disables the add button until a
			// new address is typed.
			checkDccInput(dccaddress);
			handleLokXMLFile(PUT);
		});

		// Selction/Deselection of Trains
		itemtable.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
			DccLok oldLok = (DccLok) ov;
			if (oldLok != null) {
				// Free old Binings and actions from the train-controls
				directionbutton.setOnAction(null);
				directionbutton.textProperty().unbind();
				speedslider.valueProperty().unbindBidirectional(oldLok.speedProperty());
				f0button.selectedProperty().unbindBidirectional(oldLok.f0Property());
				f1button.selectedProperty().unbindBidirectional(oldLok.f1Property());
				f2button.selectedProperty().unbindBidirectional(oldLok.f2Property());
				f3button.selectedProperty().unbindBidirectional(oldLok.f3Property());
				f4button.selectedProperty().unbindBidirectional(oldLok.f4Property());
				f5button.selectedProperty().unbindBidirectional(oldLok.f5Property());
				f6button.selectedProperty().unbindBidirectional(oldLok.f6Property());
				f7button.selectedProperty().unbindBidirectional(oldLok.f7Property());
				f8button.selectedProperty().unbindBidirectional(oldLok.f8Property());
				f9button.selectedProperty().unbindBidirectional(oldLok.f9Property());
				f10button.selectedProperty().unbindBidirectional(oldLok.f10Property());
				f11button.selectedProperty().unbindBidirectional(oldLok.f11Property());
				f12button.selectedProperty().unbindBidirectional(oldLok.f12Property());
			}
			// With no selection, the controls are disabled and the label is cleared.
			if (nv == null) {
				// Reset the screen to an "empty" state
				dcclabel.setText("");
				dcclabel.setDisable(true);

				speedlabel.setDisable(true);

				directionbutton.setDisable(true);
				speedslider.setDisable(true);
				removelokbutton.setDisable(true);
			} else {
				DccLok lok = (DccLok) nv;
				dcclabel.setText(String.valueOf(lok.getAddr()));

				// Each press flips the direction; the button text follows through the binding
				// below.
				directionbutton.setOnAction(event -> lok.directionProperty().set(!lok.directionProperty().get()));

				// ">" for direction true, "<" for false.
				directionbutton.textProperty()
						.bind(new When(lok.directionProperty()).then(">").otherwise("<"));

				// The bidirectional binding first copies the locomotive's stored value into each
				// control, so the slider and buttons show that locomotive's state.
				speedslider.valueProperty().bindBidirectional(lok.speedProperty());
				f0button.selectedProperty().bindBidirectional(lok.f0Property());
				f1button.selectedProperty().bindBidirectional(lok.f1Property());
				f2button.selectedProperty().bindBidirectional(lok.f2Property());
				f3button.selectedProperty().bindBidirectional(lok.f3Property());
				f4button.selectedProperty().bindBidirectional(lok.f4Property());
				f5button.selectedProperty().bindBidirectional(lok.f5Property());
				f6button.selectedProperty().bindBidirectional(lok.f6Property());
				f7button.selectedProperty().bindBidirectional(lok.f7Property());
				f8button.selectedProperty().bindBidirectional(lok.f8Property());
				f9button.selectedProperty().bindBidirectional(lok.f9Property());
				f10button.selectedProperty().bindBidirectional(lok.f10Property());
				f11button.selectedProperty().bindBidirectional(lok.f11Property());
				f12button.selectedProperty().bindBidirectional(lok.f12Property());

				// Speed label: a "-" sign for reverse direction,
				// followed by the speed formatted without decimals
				speedlabel.textProperty().bind(Bindings.concat(
						new When(lok.directionProperty()).then("").otherwise("-"),
						speedslider.valueProperty().asString("%2.0f")
						)
				);
				// Now enable the Fields
				dcclabel.setDisable(false);

				speedlabel.setDisable(false);

				directionbutton.setDisable(false);
				speedslider.setDisable(false);
				removelokbutton.setDisable(false);
			}
		});

		// Switch decoder stuff
		final SpinnerValueFactory<Integer> factory2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2033, 1, 16);

		// Build list of buttons to be able to set the button-texts
		switchbuttons.add(dccswitch1g);
		switchbuttons.add(dccswitch1r);
		switchbuttons.add(dccswitch2g);
		switchbuttons.add(dccswitch2r);
		switchbuttons.add(dccswitch3g);
		switchbuttons.add(dccswitch3r);
		switchbuttons.add(dccswitch4g);
		switchbuttons.add(dccswitch4r);

		switchbuttons.add(dccswitch5g);
		switchbuttons.add(dccswitch5r);
		switchbuttons.add(dccswitch6g);
		switchbuttons.add(dccswitch6r);
		switchbuttons.add(dccswitch7g);
		switchbuttons.add(dccswitch7r);
		switchbuttons.add(dccswitch8g);
		switchbuttons.add(dccswitch8r);

		switchbuttons.add(dccswitch9g);
		switchbuttons.add(dccswitch9r);
		switchbuttons.add(dccswitch10g);
		switchbuttons.add(dccswitch10r);
		switchbuttons.add(dccswitch11g);
		switchbuttons.add(dccswitch11r);
		switchbuttons.add(dccswitch12g);
		switchbuttons.add(dccswitch12r);

		switchbuttons.add(dccswitch13g);
		switchbuttons.add(dccswitch13r);
		switchbuttons.add(dccswitch14g);
		switchbuttons.add(dccswitch14r);
		switchbuttons.add(dccswitch15g);
		switchbuttons.add(dccswitch15r);
		switchbuttons.add(dccswitch16g);
		switchbuttons.add(dccswitch16r);

		// A one-element array lets the lambda count buttons while the variable stays effectively
		// final; each button's user data gets its index.
		int[] i = {0};
		switchbuttons.forEach(b -> {
			b.setUserData(i[0]++);
			// `pressedProperty` changes on both press and release, so each click sends state 1 and
			// then 0.
			b.pressedProperty().addListener((observable, oldValue, state) -> {
				int addr = 0;
				int idx = 0;

				// Finds the button by the identity of the property that fired; its list index
				// gives the address and the output.
				for (idx = 0; idx < switchbuttons.size(); idx++) {
					if (switchbuttons.get(idx).pressedProperty() == observable) {
						logger.log(Level.FINE, String.format("Idx (%d)", idx));

						if (dccaddroffset.isSelected()) {
							// With offset the switch address is shifted by 4
							addr = (idx / 2) + dccswitchaddr.getValue() - 1 + 4;
						} else {
							// Make address from the button pair index and the selected bank
							addr = (idx / 2) + dccswitchaddr.getValue() - 1;
						}
						device.sendDccSwitch(addr, idx % 2, state ? 1 : 0);
						return;
					}
				}
			});
		});

		// Relabels the buttons whenever the bank changes.
		factory2.valueProperty().addListener((observable, oldValue, newValue) -> {
			setSwitchButtonText(newValue);
		});

		// Converter so "1 - 16, 17 - 32 ..." is shown in the spinner to make more
		// visible that each step covers 16 switches
		factory2.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer value) {
				// For example, 17 is shown as "17 - 32".
				Integer to = value + 15;
				return value.toString() + " - " + to.toString();
			}

			@Override
			public Integer fromString(String string) {
				String allowedCharacters = "0123456789";
				String currentText = string;
				for (int i = 0; i < currentText.length(); i++) {
					if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
						// cut off the text at the first non-digit
						currentText = currentText.substring(0, i);
						break;
					}
				}
				// Text with no leading digit keeps the current bank.
				if (currentText.isEmpty()) {
					return factory2.getValue();
				}
				// Rounds down to a bank start. For example, "40" gives 39 / 16 = 2, then 2 * 16 +
				// 1 = 33.
				int bank = Integer.parseInt(currentText) - 1;
				// Normalise back to a 16 steps factor
				bank = bank / 16;
				bank = bank * 16;
				return bank + 1;
			}
		});

		// Transform the spinner into an editable field
		TextFormatter formatter = new TextFormatter(factory2.getConverter(), factory2.getValue());

		dccswitchaddr.setValueFactory(factory2);
		dccswitchaddr.setEditable(true);
		dccswitchaddr.getEditor().setTextFormatter(formatter);
		factory2.valueProperty().bindBidirectional(formatter.valueProperty());

		// The listener fires only on changes, so the labels for the starting bank 1 are set here.
		setSwitchButtonText(1);

		// By default offset addressing is enabled
		dccaddroffset.setSelected(true);
		// Fires the kind listener, which installs the `cvaddr` value factory and the locomotive CV
		// list.
		cvkindselect.setValue(0);

		// Now we get the stored config from the X-File
		handleLokXMLFile(GET);
	}

	/**
	 * Labels both buttons of pair i with bank + i. For example, bank 17 labels pairs 0 to 15 as 17
	 * to 32. The label does not include the offset added when sending.
	 */
	private void setSwitchButtonText(int bank) {
		for (int i = 0; i < 16; i++) {
			switchbuttons.get(i * 2).setText(Integer.valueOf(bank + i).toString());
			switchbuttons.get(i * 2 + 1).setText(Integer.valueOf(bank + i).toString());
		}
	}

	// Check input to DCC address label or tooltip
	private Boolean checkDccInput(TextField w) {
		String allowedCharacters = "0123456789";
		String currentText = w.getText();

		// Tooltip text if no error or first character
		tooltip.setText(bundle.getString("DccAddrInputText"));

		// Only digits are allowed as characters
		for (int i = 0; i < currentText.length(); i++) {
			// indexOf returns -1 if the character is not allowed
			if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
				setErrorIndicator(w);
				tooltip.setText(bundle.getString("DccInvalidAddrErrorText"));
				return false;
			}
		}
		// Blank text disables adding without marking an error.
		if (currentText.isBlank()) {
			addlokbutton.setDisable(true);
			clearErrorIndicator(w);
			return false;
		}
		int dccAddr = Integer.valueOf(currentText);
		// Accepted DCC addresses: 1..10239
		if (dccAddr > 0 && dccAddr <= 10239) {
			// enable addition to train list capability
			addlokbutton.setDisable(false);
			// check if item is already in list
			for (int i = 0; i < dccItems.size(); i++) {
				// A duplicate address disables adding even though the number is in range.
				if (dccItems.get(i).getAddr() == dccAddr) {
					addlokbutton.setDisable(true);
					tooltip.setText(bundle.getString("DccAddrExistErrorText"));
					setErrorIndicator(w);
					return false;
				}
			}
			clearErrorIndicator(w);
			return true;
		}
		// disable again add train button
		addlokbutton.setDisable(true);
		tooltip.setText(bundle.getString("DccInvalidAddrErrorText"));
		setErrorIndicator(w);

		return false;
	}

	/**
	 * Marks invalid input with a red background.
	 */
	private void setErrorIndicator(TextField w) {
		w.setStyle("-fx-background-color: red;");
	}

	/**
	 * Setting null removes the inline style and returns to the default look.
	 */
	private void clearErrorIndicator(TextField w) {
		w.setStyle(null);
	}

	/**
	 * A write is valid when the address is above 0, the CV is 1..1023 and the value is an integer
	 * 0..255. Empty or non-numeric value text fails, and so does "256".
	 */
	boolean checkCV() {
		int dccAddr = cvaddr.getValue();
		int cvAddr = cvnumber.getValue();
		int cvValue = -1;
		try {
			cvValue = Integer.parseInt(cvvalue.getText());
		} catch (NumberFormatException e) {
			return false;
		}
		if (dccAddr > 0 && cvAddr > 0 && cvAddr < 1024 && cvValue >= 0 && cvValue <= 255) {
			return true;
		}
		return false;
	}

	@FXML
	private void CvRead(ActionEvent event) {
	}

	/**
	 * Checks the input, then sends one CV write. Locomotives take their address as entered; every
	 * other kind goes through the switch path with the offset adjustment.
	 */
	@FXML
	private void CvWrite(ActionEvent event) {
		if (!checkCV()) { 
			return;
		}
		int dccAddr = cvaddr.getValue();
		int cvAddr = cvnumber.getValue();
		int cvValue = -1;
		// `checkCV` has already proven that this text parses.
		if (cvvalue.getText().length() > 0) {
			cvValue = Integer.parseInt(cvvalue.getText());
		}
		// For example, CV 29 is sent as 28.
		if (cvAddr > 0) { // CVs are addresses from 0
			cvAddr--;
		}
		// Kind 0 is a locomotive decoder; kinds 1 to 3 all use the switch command.
		if(cvkindselect.getValue()==0) {
			device.sendCVLok(dccAddr, cvAddr, cvValue);
		} else {
			if(dccaddroffset.isSelected()) {
				// With offset the switch decoder address is shifted by 3
				device.sendCVSwitch(dccAddr+3, cvAddr, cvValue);
			} else {
				device.sendCVSwitch(dccAddr - 1, cvAddr, cvValue);
			}
		}
	}
	 
}
