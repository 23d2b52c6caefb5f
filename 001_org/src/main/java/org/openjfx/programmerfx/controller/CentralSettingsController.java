/*
 * Lets the user view or edit one central's settings. initialize creates a WiFiModel, adds
 * key-release validation to the name, IP and port fields, and sets converters that turn protocol
 * and tachometer codes into localized labels. setObject receives the record (null for a new
 * entry), picks a picture by protocol code, fills the SSID list and the form, and disables the
 * inputs. applyButtonPressed checks all three fields again, then inserts a new central or updates
 * the existing one. An update also refreshes the list table, writes a status to a per-device JSON
 * log and notifies the device's controller. setObject must run before apply, which reads dev and
 * _rec.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.StringConverter;

import org.openjfx.devices.LCon.LoDiConDataNode;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.WiFiModel;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;

/**
 * This code shows the settings of a central in the dialog and stores the
 * changes in the database.
 */
public class CentralSettingsController implements Initializable {

    final Tooltip tooltip = new Tooltip();

    private PseudoClass errorClass = PseudoClass.getPseudoClass("error");

    /**
     * The record being edited; null means apply inserts a new central.
     */
    private CentralsModel _rec;
    private LoDiCon dev;
    private LoDiConSettingsController settings;
    private CentralsListController listconroller;
    /**
     * Created in initialize and queried by setObject for the SSID choices.
     */
    private WiFiModel wifis;

    private Image UnknownImg = ImageUtils.getImage("Devices/Unknown.png");
    private Image RektorImg = ImageUtils.getImage("Devices/LoDi-Rektor.png");
    private Image S88CommanderImg = ImageUtils.getImage("Devices/LoDi-S88-CommanderLX.png");
    private Image ShiftCommanderImg = ImageUtils.getImage("Devices/LoDi-Shift-Commander.png");
    private Image ECosImg = ImageUtils.getImage("Devices/LoDi-Con und ECoS.png");
    private Image LenzLZV200Img = ImageUtils.getImage("Devices/Lenz LZV200.png");

    private DatabaseLogFileUtil dblog = null;

    @FXML
    private TitledPane panetext;
    @FXML
    private JFXComboBox<String> ssid;
    @FXML
    private TextField ipaddress;
    @FXML
    private TextField name;
    @FXML
    private TextField port;
    @FXML
    private JFXComboBox<Integer> tachometer;
    @FXML
    private JFXButton applybutton;
    @FXML
    private JFXComboBox<Integer> protocol;
    @FXML
    private CheckBox active;
    @FXML
    private ImageView imageView;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
	wifis = new WiFiModel();

	// Name validation runs on every key release, with 16 passed to the check as its length
	// argument.
	name.setOnKeyReleased(event -> DataValidation.textAlphanumeric(name, null, ResourceBundleUtil.getString("NameErrorText"), 16));
	ipaddress.setOnKeyReleased(event -> DataValidation.ipAddressFormat(ipaddress, null, ResourceBundleUtil.getString("IpAddressErrorText")));
	port.setOnKeyReleased(event -> DataValidation.textPortNumber(port, null, ResourceBundleUtil.getString("PortErrorText")));
	applybutton.setOnAction((ActionEvent event) -> {
	    applyButtonPressed();
	});

	// Maps protocol codes 1 to 12 to localized central names, with codes 2 and 4 both showing the
	// Z21 text. Any other code shows the unknown text, and null shows an empty string.
	protocol.setConverter(new StringConverter<Integer>() {
	    @Override
	    public String toString(Integer v) {
		if (v != null) {
		    switch (v) {
		    case 1:
			return ResourceBundleUtil.getString("CentralTypeLoDiRektorText");
		    case 2:
			return ResourceBundleUtil.getString("CentralTypeZ21Text");
		    case 3:
			return ResourceBundleUtil.getString("CentralTypeLOCONETText");
		    case 4:
			return ResourceBundleUtil.getString("CentralTypeZ21Text");
		    case 5:
			return ResourceBundleUtil.getString("CentralTypeLoDiS88CommanderText");
		    case 6:
			return ResourceBundleUtil.getString("CentralTypeLoDiShiftCommanderText");
		    case 7:
			return ResourceBundleUtil.getString("CentralTypeCS2Text");
		    case 8:
			return ResourceBundleUtil.getString("CentralTypeCS3Text");
		    case 9:
			return ResourceBundleUtil.getString("CentralTypeXPressNetText");
		    case 10:
			return ResourceBundleUtil.getString("CentralTypeGBOXText");
		    case 11:
			return ResourceBundleUtil.getString("CentralTypeECOSText");
		    case 12:
			return ResourceBundleUtil.getString("CentralTypeWITHROTTLEText");
		    default:
			return ResourceBundleUtil.getString("CentralTypeUnknownText");
		    }
		}
		return "";
	    }

	    @Override
	    public Integer fromString(String name) {
		return 0;
	    }
	});

	// Maps tachometer codes to labels: 0 is default, 1 speed steps, 2 km/h, 3 mph. Any other code
	// is unknown, and null shows an empty string.
	tachometer.setConverter(new StringConverter<Integer>() {
	    @Override
	    public String toString(Integer v) {
		if (v != null) {
		    switch (v) {
		    case 0:
			return ResourceBundleUtil.getString("DefaultText");
		    case 1:
			return ResourceBundleUtil.getString("TachometerSpeedStepsText");
		    case 2:
			return ResourceBundleUtil.getString("TachometerKmhText");
		    case 3:
			return ResourceBundleUtil.getString("TachometerMPHText");
		    default:
			return ResourceBundleUtil.getString("TachometerUnknownText");
		    }
		}
		return "";

	    }

	    @Override
	    public Integer fromString(String name) {
		return 0;
	    }
	});
    }

    /*
     * Helperfunctions
     */
    public void setObject(CentralsModel rec, LoDiConDataNode node, LoDiConSettingsController settings, LoDiCon dev, CentralsListController listcontroller) {
	this.settings = settings;
	this.dev = dev;
	listconroller = listcontroller;
	// Both branches leave _rec equal to rec, and null marks a new record.
	if (rec == null) {
	    _rec = null;
	} else {
	    _rec = rec;
	}

	if (_rec == null) {
	    imageView.setImage(UnknownImg);
	} else {
	    // Only protocols 1, 5, 6, 9 and 11 have their own picture. For example, 9 shows the Lenz
	    // LZV200 image and 2 falls back to the unknown image.
	    switch (_rec.getProtocol()) {
	    case 1:
		imageView.setImage(RektorImg);
		break;
	    case 5:
		imageView.setImage(S88CommanderImg);
		break;
	    case 6:
		imageView.setImage(ShiftCommanderImg);
		break;
	    case 9:
		imageView.setImage(LenzLZV200Img);
		break;
	    case 11:
		imageView.setImage(ECosImg);
		break;
	    default:
		imageView.setImage(UnknownImg);
		break;
	    }
	}
	/*
	 * Init SSID ComboBox
	 */
	ssid.setItems(wifis.searchSSIDs());

	if (_rec == null) {
	    panetext.setText(ResourceBundleUtil.getString("NewRecordText"));
	    // For a new record, the first entry of each combo box becomes the default, and the text
	    // fields are left untouched.
	    ssid.getSelectionModel().selectFirst();
	    protocol.getSelectionModel().selectFirst();
	    tachometer.getSelectionModel().selectFirst();
	} else {
	    // RecordNumberText is a format pattern that receives the record id.
	    panetext.setText(String.format(ResourceBundleUtil.getString("RecordNumberText"), _rec.idProperty().getValue().toString()));
	    ssid.getSelectionModel().select(_rec.ssidProperty().getValue());
	    name.setText(_rec.getName());
	    ipaddress.setText(_rec.getIp());
	    port.setText(_rec.portProperty().getValue().toString());
	    // The stored active flag is an int: 0 clears the box and any other value checks it.
	    active.setSelected(_rec.activeProperty().getValue() == 0 ? false : true);
	    protocol.getSelectionModel().select(_rec.protocolProperty().getValue());
	    tachometer.getSelectionModel().select(_rec.tachometerProperty().getValue());
	}
	// The argument goes straight to setDisable, so true disables the six inputs; the active
	// checkbox stays enabled.
	disableDialogControls(true);
    }

    private void applyButtonPressed() {
	// The log file name comes from the device's MAC address, giving one JSON file per device in
	// the working directory.
	dblog = new DatabaseLogFileUtil(String.format("./lok_%s.json", dev.getMacAddress()));
	// All three validations run and are stored before the combined test, so each invalid field
	// gets its error marking even when an earlier one has failed.
	boolean nameBoolean = DataValidation.textAlphanumeric(name, null, ResourceBundleUtil.getString("NameErrorText"), 16);
	boolean ipBoolean = DataValidation.ipAddressFormat(ipaddress, null, ResourceBundleUtil.getString("IpAddressErrorText"));
	boolean portBoolean = DataValidation.textPortNumber(port, null, ResourceBundleUtil.getString("PortErrorText"));
	if (nameBoolean && ipBoolean && portBoolean) {
	    if (_rec == null) {
		// Combo values go through toString and parseInt. A new record is only inserted; the table
		// refresh, log write and controller notice happen only on the update path.
		CentralsModel.insertCentral(ssid.getValue().toString(), name.getText(), ipaddress.getText(), Integer.parseInt(port.getText()),
			Integer.parseInt(protocol.getValue().toString()), Integer.parseInt(tachometer.getValue().toString()), active.isSelected());
	    } else {
		CentralsModel.updateCentral(_rec.idProperty().getValue().toString(), ssid.getValue().toString(), name.getText(), ipaddress.getText(),
			Integer.parseInt(port.getText()), Integer.parseInt(protocol.getValue().toString()), Integer.parseInt(tachometer.getValue().toString()),
			active.isSelected());
		if (listconroller != null) {
		    listconroller.getCentralsTable().refresh();
		}
		// Records the update status in the per-device log before the device's controller is told.
		dblog.writeDatabaseUpdateStatus("1");
		if (dev.getController() != null) {
		    dev.getController().updateDatabaseDetails(true, false);
		}
		// Keeps the in-memory record's active flag in step with the checkbox, so the table shows
		// the new state without a reload.
		_rec.setActive(active.isSelected() ? 1 : 0);
	    }
	}
    }

    /**
     * The flag is passed unchanged to every input except the active checkbox.
     */
    private void disableDialogControls(boolean enable) {
	ssid.setDisable(enable);
	name.setDisable(enable);
	ipaddress.setDisable(enable);
	port.setDisable(enable);
	protocol.setDisable(enable);
	tachometer.setDisable(enable);
    }

}
