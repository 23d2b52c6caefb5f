package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.util.StringConverter;

import org.openjfx.devices.database.LoksListObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.enums.LokType;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;

/**
 * Adds or edits one lok of a central in the LoDi-Con database. The pane sits at the bottom of the
 * lok list and is removed again after saving or cancelling.
 */
public class LoksSettingsController implements Initializable {

	private LoksListObject device;
	private CentralsModel centralData;
	private LoksModel lok;
	private boolean newLok;
	private LoDiCon dev;
	private LoksListController listController;

	@FXML
	private TitledPane panetext;
	@FXML
	private TextField name;
	@FXML
	private TextField address;
	@FXML
	private TextField decoder;
	@FXML
	private JFXComboBox<Integer> loktype;
	@FXML
	private JFXComboBox<Integer> tachometer;
	@FXML
	private TextField maximum;
	@FXML
	private JFXButton applybutton;
	@FXML
	private JFXButton cancelbutton;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		name.setOnKeyReleased(event -> DataValidation.textAlphanumericWithBlank(name, null, ResourceBundleUtil.getString("NameErrorText"), 16));
		address.setOnKeyReleased(event -> checkAddress());
		maximum.setOnKeyReleased(event -> DataValidation.textDouble(maximum, null, ResourceBundleUtil.getString("MaximumErrorText"), 8));
		applybutton.setOnAction(event -> applyButtonPressed());
		cancelbutton.setOnAction(event -> listController.getBorderPane().setBottom(null));

		// Lok type codes are those of LokType; an unknown code shows as unknown.
		loktype.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer v) {
				if (v == null) {
					return "";
				}
				for (LokType type : LokType.values()) {
					if (type.getType() == v) {
						return type.getName();
					}
				}
				return LokType.LOK_UNKNOWN.getName();
			}

			@Override
			public Integer fromString(String name) {
				return 0;
			}
		});

		// Same codes as the tachometer column of the lok list: 0 default, 1 speed steps, 2 km/h,
		// 3 mph.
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

	/**
	 * A null lok opens the pane for a new lok of the central.
	 */
	public void setObject(LoksListObject device, CentralsModel centralData, LoksModel lok, LoDiCon dev, LoksListController listController) {
		this.device = device;
		this.centralData = centralData;
		this.dev = dev;
		this.listController = listController;
		newLok = (lok == null);

		if (newLok) {
			// Address 0 makes any lok with the typed address count as taken.
			this.lok = new LoksModel();
			this.lok.setCentralId(centralData.getId());
			panetext.setText(ResourceBundleUtil.getString("LokAddText"));
			loktype.setValue(LokType.LOK_DCC.getType());
			tachometer.setValue(0);
			maximum.setText(String.valueOf(0.0));
		} else {
			this.lok = lok;
			panetext.setText(String.format(ResourceBundleUtil.getString("RecordNumberText"), String.valueOf(lok.getId())));
			name.setText(lok.getName());
			address.setText(String.valueOf(lok.getAddress()));
			decoder.setText(lok.getDecoder());
			loktype.setValue(lok.getLoktype());
			tachometer.setValue(lok.getTachometer());
			maximum.setText(String.valueOf(lok.getMaximum()));
		}
	}

	/**
	 * The address must be a DCC address not used by another lok of the same central.
	 */
	private boolean checkAddress() {
		return DataValidation.textDccAddress(address, null, ResourceBundleUtil.getString("DccInvalidAddrErrorText"))
				&& DataValidation.lokAlreadyExists(address, null, ResourceBundleUtil.getString("DccAddrExistErrorText"), lok);
	}

	private void applyButtonPressed() {
		// All checks run, so every invalid field is marked.
		boolean nameBoolean = DataValidation.textAlphanumericWithBlank(name, null, ResourceBundleUtil.getString("NameErrorText"), 16);
		boolean addrBoolean = checkAddress();
		boolean maxBoolean = DataValidation.textDouble(maximum, null, ResourceBundleUtil.getString("MaximumErrorText"), 8);
		if (!(nameBoolean && addrBoolean && maxBoolean)) {
			return;
		}

		lok.setName(name.getText());
		lok.setAddress(Integer.valueOf(address.getText()));
		lok.setDecoder(decoder.getText());
		lok.setLoktype(loktype.getValue());
		lok.setTachometer(tachometer.getValue());
		lok.setMaximum(Double.parseDouble(maximum.getText()));

		if (newLok ? LoksModel.insertLok(lok) : LoksModel.updateLok(lok)) {
			if (newLok) {
				// The list is read again so the new row shows with its id; the tree item shows the
				// new count.
				listController.getLokstable().setItems(device.getLokItems(String.valueOf(centralData.getId())));
				centralData.setLoks(LoksModel.countLoksByCentral(String.valueOf(centralData.getId())));
				device.setName(String.format(ResourceBundleUtil.getString("TreeViewLoksText"), centralData.getLoks()));
			} else {
				listController.getLokstable().refresh();
			}

			// Update database in device database file
			new DatabaseLogFileUtil(String.format("./lok_%s.json", dev.getMacAddress())).writeDatabaseUpdateStatus("1");

			// Update controller with device details
			if (dev.getController() != null) {
				dev.getController().updateDatabaseDetails(true, false);
			}

			listController.getBorderPane().setBottom(null);
		}
	}
}
