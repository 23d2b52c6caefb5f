/*
 * Drives a keyboard window of 16 numbered switch pairs, one red and one green button each, that
 * send switch commands to a LoDiRektor device. initialize builds the address spinner's value
 * factory and text formatter, and builds the button grid in the injected vbox. setObject must come
 * next: it builds the ribbon, which takes that factory and formatter, reads protocol, booster
 * power and offset from the device, and wires each button's press and release to the device. The
 * spinner always holds the first address of a 16-address bank, and the button labels follow it.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXComboBox;
import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.Column;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonItem;
import com.pixelduke.control.ribbon.RibbonTab;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyboardController implements Initializable {

	private final static Logger log = LoggerFactory.getLogger(KeyboardController.class);
	
	@FXML
	private VBox vbox;

	@FXML
	private BorderPane borderpane;

	@FXML
	private Ribbon ribbon;

	/**
	 * Buttons per bank; the grid holds twice as many buttons, a red and a green one per address.
	 */
	private final static int NO_OF_BUTTONS = 16;

	private DCC dcc;

	/**
	 * Holds 32 buttons in pairs: even index is red, odd index is green, both for the same address.
	 */
	private ArrayList<Button> switchbuttons = new ArrayList<>();

	private GridPane gridpane;
	private CheckBox dccAddrOffset;
	private CheckMenuItem menuitem;
	private RibbonItem dccAddrOffsetRibbonItem;
	private RibbonItem connectStatusRibbonItem;
	private Label boosterStatusLabel;
	private JFXComboBox<ProtocolName> trackProtocolComboBox;
	private Spinner<Integer> dccSwitchAddrSpinner;
	private SpinnerValueFactory<Integer> factory;
	private TextFormatter formatter;
	private Button ribbonGroupCloseButton;
	/**
	 * Kept in a field so the weak listener on the device property stays alive as long as this
	 * controller.
	 */
	private ChangeListener<Object> boosterPowerListener;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Range 1 to 2033, starting at 1, stepping by a whole bank of 16, so values stay 1, 17, 33
		// and so on.
		factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2033, 1, 16);
		factory.valueProperty()
				.addListener((obj, o, n) ->  setSwitchButtonText(n));
		
		factory.setConverter(new StringConverter<Integer>() {
			public String toString(Integer value) {
				// Shows the bank's range, e.g. 17 becomes "17 - 32".
				Integer to = value + NO_OF_BUTTONS - 1;
				return value.toString() + " - " + to.toString();
			}

			// Reads digits up to the first other character, so "17 - 32" parses as 17. An empty or
			// non-numeric start keeps the current value.
			public Integer fromString(String string) {
				String allowedCharacters = "0123456789";
				String currentText = string;
				for (int i = 0; i < currentText.length(); i++) {
					if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
						currentText = currentText.substring(0, i);
						break;
					}
				}

				if (currentText.isEmpty()) {
					return factory.getValue();
				}
				// Rounds down to the bank start, e.g. "20" gives 19 / 16 = 1, then 16, then 17;
				// "16" gives 15 / 16 = 0, so 1.
				int bank = Integer.parseInt(currentText) - 1;
				bank = bank / NO_OF_BUTTONS;
				bank = bank * NO_OF_BUTTONS;

				return bank + 1;
			}
		});

		formatter = new TextFormatter<Integer>(factory.getConverter(), factory.getValue());
		// Keep the spinner's value and the editor's text formatter in sync.
		factory.valueProperty().bindBidirectional(formatter.valueProperty());
		
		// Builds the button grid on this first call and labels it for the starting bank.
		setSwitchButtonText(factory.getValue());
	}

	public void setObject(DeviceObject device, CheckMenuItem menuitem) {

		this.menuitem = menuitem;
		int protocol = ProtocolName.DCC.getId();
		
		// Must run before the device block, since it creates the combo box, offset check box and
		// status item used below.
		createRibbonTabs();

		if (device.getClass() == LoDiRektor.class) {
			
			dcc = new DCC("DCC", (LoDiRektor) device);
			
			// The DCC object is only marked active when the device reports protocol 1.
			if (dcc.getLoDiRektor().getProtocol() == 1) {
				dcc.setDccActive(true);
			}
			
			if (dcc.getLoDiRektor().getProtocol() > 0) {
				protocol = dcc.getLoDiRektor().getProtocol();
			}

			// Selects by index, so protocol id n is the n-th entry of ProtocolName; with no
			// protocol set, DCC is used.
			trackProtocolComboBox.getSelectionModel().select(protocol - 1);
			
			updateBoosterStatus(dcc.getLoDiRektor().getBoosterPower());
			// The property may change off the FX thread, so the UI update is posted to the FX
			// application thread.
			boosterPowerListener = (o, ov, nv) -> Platform.runLater(() -> updateBoosterStatus((boolean) nv));
			dcc.getLoDiRektor().boosterPowerProperty().addListener(
					new WeakChangeListener<>(boosterPowerListener));

			dccAddrOffset.setSelected(dcc.getLoDiRektor().getDccAddrOffset());
		}

		int[] i = {0};
		// Wires every button before the device check, so a device other than LoDiRektor gets
		// buttons that send nothing.
		switchbuttons.forEach(b -> {
			b.setUserData(i[0]++);
			b.pressedProperty().addListener((obj, o, n) -> {
				int addr = 0;
				int idx = 0;
				
				// Finds the pressed button's index by matching its pressed property with the one
				// that fired.
				for (idx = 0; idx < switchbuttons.size(); idx++) {
					if (switchbuttons.get(idx).pressedProperty() == obj) {
				
						log.debug(String.format("Idx (%d)", idx));
				
						if (device.getClass() == LoDiRektor.class) {

							if (dccAddrOffset.isSelected() && ((trackProtocolComboBox.getValue() == ProtocolName.DCC)
									|| (trackProtocolComboBox.getValue() == ProtocolName.DCC))) {
								// With DCC and the offset checked, addresses move up by 4; e.g.
								// index 5 in bank 17 gives 2 + 17 - 1 + 4 = 22, else 21.
								addr = (idx / 2) + dccSwitchAddrSpinner.getValue() -1  + 4;
							}
							else {
								addr = (idx / 2) + dccSwitchAddrSpinner.getValue() -1;
							}
					
							// Even index sends output 0, odd sends 1; the last value is 1 on press
							// and 0 on release, so each click sends two commands.
							dcc.sendSwitch(trackProtocolComboBox.getValue().getId(), addr, idx % 2, n ? 1 : 0);
						}
						return;
					}
				}
			});
		});

		// The vbox takes its preferred size from the grid.
		vbox.prefHeightProperty().bind(gridpane.prefHeightProperty());
		vbox.prefWidthProperty().bind(gridpane.prefWidthProperty());

	}
	
	 /**
	  * Power on shows a green icon and the connected text and enables the offset, protocol and
	  * switch buttons; power off shows red and disables them.
	  */
	 private void updateBoosterStatus(final boolean status) {
		 connectStatusRibbonItem.setGraphic((status) ?
					new ImageView(ImageUtils.getImage("power_green.png", 16)) :
					new ImageView(ImageUtils.getImage("power_red.png", 16)));
			connectStatusRibbonItem.setLabel((status) ?
						ResourceBundleUtil.getString("BoosterStatusConnectedText") :
						ResourceBundleUtil.getString("BoosterStatusDisconnectedText") );
			
			dccAddrOffsetRibbonItem.setDisable(!status);
			trackProtocolComboBox.setDisable(!status);
			switchbuttons.forEach(b -> b.setDisable(!status));
	}

	/**
	 * bank is the first address shown; pair i is labelled bank + i, e.g. bank 17 labels the pairs
	 * 17 to 32.
	 */
	private void setSwitchButtonText(final int bank) {
		
		// The grid is built only once; later calls only relabel.
		if (switchbuttons.isEmpty()) {

			gridpane = new GridPane();
			gridpane.setVgap(5);

			gridpane.widthProperty().addListener(new ChangeListener<Number>() {

				public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth,
						Number newSceneWidth) {
				}
			});

			vbox.getChildren().add(gridpane);
			VBox.setMargin(gridpane, new Insets(10, 10, 10, 10));

			int j = 0;

			for (int i = 0; i < NO_OF_BUTTONS; i++) {
				Button g = new Button();
				g.getStyleClass().add("switchbutton-red");
				// Buttons grow with the grid but never above 35 pixels high.
				g.prefWidthProperty().bind(gridpane.widthProperty());
				g.prefHeightProperty().bind(gridpane.heightProperty());
				g.setMaxHeight(35);
				GridPane.setMargin(g, new Insets(2, 2, 2, 2));

				switchbuttons.add(g);
				gridpane.add(g, j, 0);

				Button r = new Button();
				r.prefWidthProperty().bind(gridpane.widthProperty());
				r.prefHeightProperty().bind(gridpane.heightProperty());
				r.getStyleClass().add("switchbutton-green");
				r.setMaxHeight(35);
				GridPane.setMargin(r, new Insets(2, 2, 2, 2));
				switchbuttons.add(r);
				gridpane.add(r, j, 1);

				// After the 4th, 8th and 12th pair a separator column is added, so the 16 pairs
				// sit in four groups of four across 19 columns.
				if ((i == 3) || (i == 7) || (i == 11)) {
					j++;

					Separator sg = new Separator();
					gridpane.add(sg, j, 0);

					Separator sr = new Separator();
					gridpane.add(sr, j, 1);
				}

				
				j++;
			}

		}

		for (int i = 0; i < NO_OF_BUTTONS; i++) {
			switchbuttons.get(i * 2).setText(Integer.valueOf(bank + i).toString());
			switchbuttons.get(i * 2 + 1).setText(Integer.valueOf(bank + i).toString());
		}
	}

	@FXML
	private void exitButtonOnAction(ActionEvent event) {
		// Unchecks the menu item that opened this window so its state matches the closed window.
		menuitem.setSelected(false);
		Stage stage = (Stage) ribbonGroupCloseButton.getScene().getWindow();
		// Fires the close request first because Stage.close() alone does not raise it, so handlers
		// on that event still run.
		stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		stage.close();
	}

	private void createRibbonTabs() {

		RibbonTab homeTab = new RibbonTab();
		homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));

		RibbonGroup prefRibbonGroup = new RibbonGroup();

		prefRibbonGroup.setTitle(ResourceBundleUtil.getString("PreferencesMenu"));

		Column dccSwitchAddrColumn = new Column();

		RibbonItem dccSwitchAddrRibbonItem = new RibbonItem();

		dccSwitchAddrSpinner = new Spinner<Integer>();
		// Shares the factory and formatter made in initialize, so initialize must run first.
		dccSwitchAddrSpinner.setValueFactory(factory);
		dccSwitchAddrSpinner.setEditable(true);
		dccSwitchAddrSpinner.getEditor().setTextFormatter(formatter);
		dccSwitchAddrRibbonItem.setItem(dccSwitchAddrSpinner);
		dccSwitchAddrColumn.getChildren().add(dccSwitchAddrRibbonItem);

		prefRibbonGroup.getNodes().add(dccSwitchAddrColumn);

		Column trackProtocolColumn = new Column();
		RibbonItem trackProtocolRibbonItem = new RibbonItem();
		trackProtocolRibbonItem.setLabel(ResourceBundleUtil.getString("KeyboardTrackprotocolLabelText"));
		trackProtocolComboBox = new JFXComboBox<>();
		trackProtocolComboBox.setItems(FXCollections.observableArrayList(ProtocolName.values()));
		// The offset check box is only shown while DCC is the chosen protocol.
		trackProtocolComboBox.valueProperty().addListener(
				(item, oldValue, newValue)
						-> dccAddrOffsetRibbonItem.setVisible(newValue == ProtocolName.DCC));
		
		trackProtocolRibbonItem.setItem(trackProtocolComboBox);
		trackProtocolColumn.getChildren().add(trackProtocolRibbonItem);
		prefRibbonGroup.getNodes().add(trackProtocolColumn);

		Column settingsColumn = new Column();

		connectStatusRibbonItem = new RibbonItem();
		connectStatusRibbonItem.setLabel(ResourceBundleUtil.getString("DccAddrOffsetLabel"));
		boosterStatusLabel = new Label();
		connectStatusRibbonItem.setItem(boosterStatusLabel);
		settingsColumn.getChildren().add(connectStatusRibbonItem);

		dccAddrOffsetRibbonItem = new RibbonItem();
		dccAddrOffsetRibbonItem.setLabel(ResourceBundleUtil.getString("DccAddrOffsetLabel"));
		dccAddrOffset = new CheckBox();
		dccAddrOffset.setTooltip(new Tooltip(ResourceBundleUtil.getString("DccAddrOffsetTooltip")));
		dccAddrOffsetRibbonItem.setItem(dccAddrOffset);
		settingsColumn.getChildren().add(dccAddrOffsetRibbonItem);

		prefRibbonGroup.getNodes().add(settingsColumn);

		homeTab.getRibbonGroups().add(prefRibbonGroup);

		RibbonGroup fileRibbonGroup = new RibbonGroup();
		fileRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));

		ribbonGroupCloseButton = new Button();
		ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
		ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("CloseButtonText"));
		ribbonGroupCloseButton.setWrapText(true);
		ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupCloseButton.setOnAction(event -> exitButtonOnAction(event));
		ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));

		fileRibbonGroup.getNodes().add(ribbonGroupCloseButton);

		homeTab.getRibbonGroups().add(fileRibbonGroup);

		ribbon.getTabs().add(homeTab);

	}

}
