/*
 * Configures a LoDiRektor and adds its booster and DCC buttons to the ribbon. Two combo boxes pick
 * bus mode and default track protocol by integer code, check boxes hold three flags, and a
 * code-built menu button of check items picks the active protocols. initialize installs the
 * display converters. setObject then fills the controls from the device, gates some controls on
 * its feature bits, wires apply to send everything on a background thread and builds the ribbon
 * group. Listeners on the DCC active flag, booster power and update-running flag keep buttons and
 * control states current.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.enums.FeatureType;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class LoDiRektorController implements Initializable {

	/**
	 * The three protocol check items, with ids "0" to "2", are created in setObject; the apply
	 * handler reads them to build the protocol mask.
	 */
	private List<CheckMenuItem> items = null;
	private LoDiRektor device;
    private DCC dcc;
    private JFXButton ribbonGroupTrackButton;
	private JFXButton ribbonGroupButton;
	/**
	 * Built in code rather than FXML and added to hbox at the end of setObject; its text lists the
	 * checked protocols.
	 */
	private MenuButton protocolconfig = new MenuButton();
	/**
	 * Not added to any scene. Its items hold the names of checked protocols in the order they were
	 * checked, and they feed the menu button text.
	 */
	private ListView<String> selectedItems = new ListView<>();
	/**
	 * A field because the apply handler's forEach lambda modifies it, which a local variable would
	 * not allow; each click resets it to 0.
	 */
	private int activeProts = 0;

	@FXML
	private JFXComboBox<Integer> busconfig;

	@FXML
	private JFXComboBox<Integer> trackconfig;

	@FXML
	private HBox hbox;

	@FXML
	private JFXButton applybutton;

	@FXML
	private CheckBox error;

	@FXML
	private CheckBox startstop;
	
	@FXML
	private CheckBox dccaddroffset;
	
	@FXML
	private Label currentfirmware;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Codes 0 to 4 map to localized bus mode names, and null or any other code shows an empty
		// string; fromString maps all text to 0.
		busconfig.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer v) {
				if (v != null) {
					switch (v) {
					case 0:
						return ResourceBundleUtil.getString("uConBusCDEInText");
					case 1:
						return ResourceBundleUtil.getString("uConBusCDEOutText");
					case 2:
						return ResourceBundleUtil.getString("uConBusCDEDisabledText");
					case 3:
						return ResourceBundleUtil.getString("uConBusCDOutText");
					case 4:
						return ResourceBundleUtil.getString("uConBusCDESnifferText");
					}
				}
				return "";
			}

			@Override
			public Integer fromString(String name) {
				return 0;
			}
		});

		// Track protocol codes 0 to 6 map to localized names in the same way, and other codes show
		// blank.
		trackconfig.setConverter(new StringConverter<Integer>() {
			@Override
			public String toString(Integer v) {
				if (v != null) {
					switch (v) {
					case 0:
						return ResourceBundleUtil.getString("uConBusDisabledTrackText");
					case 1:
						return ResourceBundleUtil.getString("uConBusDCCTrackText");
					case 2:
						return ResourceBundleUtil.getString("uConBusMotorolaTrackText");
					case 3:
						return ResourceBundleUtil.getString("uConBusMFXTrackText");
					case 4:
						return ResourceBundleUtil.getString("uConBusDCCMFXTrackText");
					case 5:
						return ResourceBundleUtil.getString("uConBusDCCMotorolaTrackText");
					case 6:
						return ResourceBundleUtil.getString("uConBusALLTrackText");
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

	public void setObject(LoDiRektor device) {
		this.device = device;

		// Controls start disabled for a device that is not operational. Afterwards the
		// update-running flag disables them during an update and enables them again, as far as
		// the feature bits allow, when it ends.
		setStatus(!device.isOperational());

		device.isUpdateRunning().addListener((o, ov, nv) -> {
			setStatus(nv);
			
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

		currentfirmware.setText(device.getVersion().replace("v", ""));

		// The combo values are the device's raw codes, so a code outside a converter's range shows
		// as blank.
		busconfig.setValue(device.getCde());
		trackconfig.setValue(device.getProtocol());
		error.setSelected(device.getErrorBehaviour());
		startstop.setSelected(device.getShortcutShutdown());
		// The offset box is filled from the device only when the DCC_OFFSET feature bit is set;
		// otherwise it stays disabled and keeps its FXML selection.
		if((device.getFeatureStatus() & FeatureType.DCC_OFFSET.getValueAsByte()) == 0) {
			dccaddroffset.setDisable(true);
		}
		else {
		dccaddroffset.setDisable(false);
		dccaddroffset.setSelected(device.getDccAddrOffset());
		}
		dccaddroffset.setTooltip(new Tooltip(ResourceBundleUtil.getString("DccAddrOffsetTooltip")));
		
		// The default protocol can be changed only when the DEFAULT_PROTOCOL feature bit is set.
		trackconfig.setDisable((device.getFeatureStatus() & FeatureType.DEFAULT_PROTOCOL.getValueAsByte()) == 0);

		applybutton.setOnAction((e) -> {
			
			activeProts = 0;

			// The mask is built only with the BIT_00010000 feature bit; otherwise 0 is sent. Each
			// checked item ORs in its bit (DCC 1, Motorola 2, mfx 4), so DCC plus mfx gives 5.
			if((device.getFeatureStatus() & FeatureType.BIT_00010000.getValueAsByte()) > 0) {
				items.forEach(i -> {
					if (i.isSelected()) {
						switch (i.getId()) {
						case "0":
							activeProts |= 1;	// DCC
						break;
						case "1":
							activeProts |= 2;	// Motorola
						break;
						case "2":
							activeProts |= 4;	// mfx
						break;
						case "3":
							activeProts |= 8;
						default:
						break;
						}
					}
				});
			}

			// Sending runs on a new thread, so the FX thread does not wait on the device.
			Task<Integer> task = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					device.sendBusConfig(error.isSelected(), startstop.isSelected(), busconfig.getValue(),
							trackconfig.getValue(), dccaddroffset.isSelected(), activeProts);
					return 0;
				}
			};
			Thread thread = new Thread(task);
			thread.start();
		});

		// Created before createRibbonTab, which reads its active flag for the track button's first
		// state.
		this.dcc = new DCC("DCC", device);

		// createRibbonTab stores the new group on the device before the root controller reads it
		// back through getRibbonGroup.
		createRibbonTab();

		device.getRootController().createMainRibbonTabs(device.getRibbonGroup(), device);

		// Add listeners
		this.dcc.dccActiveProperty().addListener((o, ov, nv) -> {
			// The ribbon update is posted with runLater, so it runs on the FX thread whichever
			// thread changed the flag.
			Platform.runLater(() -> updateTrackProtocolStatus(nv));
		});

		device.boosterPowerProperty().addListener((o, ov, nv) -> {
			Platform.runLater(() -> {
				// Copies the new value to the device and redraws the booster button to match.
				device.setBoosterPower(nv);
				updateBoosterStatus(nv);
			});
		});
		
		// Shown when no protocol is checked, both at start and after the last one is unchecked.
		String sMenuTextEmpty = ResourceBundleUtil.getString("uConBusDisabledTrackText");
		protocolconfig.setText(sMenuTextEmpty);

		// From here on, this local named dcc shadows the dcc field; the listener above uses
		// this.dcc, and this menu item only shares the name.
		CheckMenuItem dcc = new CheckMenuItem();
		dcc.setId("0");
		dcc.setText(ResourceBundleUtil.getString("uConBusDCCTrackText"));
		// Each item starts checked from its bit in the device's protocol mask (1 DCC, 2 Motorola,
		// 4 mfx), so a mask of 3 checks the first two.
		dcc.setSelected((device.getActiveProts() & 1) != 0);

		CheckMenuItem mot = new CheckMenuItem();
		mot.setId("1");
		mot.setText(ResourceBundleUtil.getString("uConBusMotorolaTrackText"));
		mot.setSelected((device.getActiveProts() & 2) != 0);

		CheckMenuItem mfx = new CheckMenuItem();
		mfx.setId("2");
		mfx.setText(ResourceBundleUtil.getString("uConBusMFXTrackText"));
		mfx.setSelected((device.getActiveProts() & 4) != 0);

		items = Arrays.asList(dcc, mot, mfx);
		protocolconfig.getItems().addAll(items);
		// The menu is usable only with the BIT_00010000 feature bit, the same bit that makes apply
		// send the mask.
		protocolconfig.setDisable((device.getFeatureStatus() & FeatureType.BIT_00010000.getValueAsByte()) == 0);

		items.forEach(i -> {
			if (i.isSelected()) {
				selectedItems.getItems().add(i.getText());
			}
		});

		// An empty selection shows the disabled-track text; otherwise the checked names are joined
		// with ", ".
		String sMText = selectedItems.getItems().size() > 0 ? "" : sMenuTextEmpty;
		protocolconfig.setText(sMText + String.join(", ", selectedItems.getItems()));

		// check width
		protocolconfig.textProperty().addListener((o, oldText, text) -> {
			try {
				TextField tf = new TextField(protocolconfig.getText());
				double width;
				// Registered after the first text is set, so it first runs on a later selection
				// change. Texts no longer than a new TextField's preferred column count, 12 by
				// default, get -1, so the button uses its computed width; longer texts take the
				// span between the first and last character bounds minus 2.
				if (text.length() <= tf.getPrefColumnCount()) {
					width = -1;
				} else {
					TextFieldSkin skin = (TextFieldSkin) protocolconfig.getSkin();
					double left = skin.getCharacterBounds(0).getMinX();
					double right = skin.getCharacterBounds(text.offsetByCodePoints(text.length(), -1)).getMaxX();
					width = right - left - 2;
				}
				// The width is applied later on the FX thread, after the current text change has
				// finished.
				Platform.runLater(() -> {
					protocolconfig.setPrefWidth(width);
				});
			} catch (Exception e) {
				// width stays unchanged if the text cannot be measured
			}
		});

		for (CheckMenuItem item : items) {
			// Adds or removes the item's name as it is toggled, so names appear in toggle order.
			// With DCC checked, checking Motorola and then unchecking and rechecking DCC gives
			// Motorola before DCC.
			item.selectedProperty().addListener((observableValue, oldValue, newValue) -> {

				if (newValue) {
					selectedItems.getItems().add(item.getText());
				} else {
					selectedItems.getItems().remove(item.getText());
				}

				String sMenuText = selectedItems.getItems().size() > 0 ? "" : sMenuTextEmpty;
				protocolconfig.setText(sMenuText + String.join(", ", selectedItems.getItems()));
			});

		}
		
		// Places the code-built protocol menu at the bottom centre of the FXML hbox.
		hbox.setAlignment(Pos.BOTTOM_CENTER);
		hbox.getChildren().add(protocolconfig);
	}

	/**
	 * true disables every configuration control and false enables them, except feature-gated
	 * controls whose feature bit is not set.
	 */
	private void setStatus(boolean status) {
		busconfig.setDisable(status);
		trackconfig.setDisable(status || (device.getFeatureStatus() & FeatureType.DEFAULT_PROTOCOL.getValueAsByte()) == 0);
		protocolconfig.setDisable(status || (device.getFeatureStatus() & FeatureType.BIT_00010000.getValueAsByte()) == 0);
		error.setDisable(status);
		startstop.setDisable(status);
		dccaddroffset.setDisable(status || (device.getFeatureStatus() & FeatureType.DCC_OFFSET.getValueAsByte()) == 0);
		applybutton.setDisable(status);
	}
	
	private void createRibbonTab() {

		// create new booster group for ribbon tab
		RibbonGroup ribbonGroup = new RibbonGroup();
		// The group is titled with the device's display name and gets two buttons, booster power
		// and DCC track.
		ribbonGroup.setTitle(device.getDisplayName());

		ribbonGroupButton = new JFXButton();
		ribbonGroupButton.setWrapText(true);
		ribbonGroupButton.setContentDisplay(ContentDisplay.TOP);
		// Flips the stored booster flag, then sends the new value to all boosters.
		ribbonGroupButton.setOnAction(event -> {
			// send command to uCon
			device.setBoosterPower(!device.getBoosterPower());
			device.sendAllBoosterPower(device.getBoosterPower());
		});
		ribbonGroup.getNodes().add(ribbonGroupButton);

		// Runs after the button exists, because it sets the button's text, icon and tooltip.
		updateBoosterStatus(device.getBoosterPower());

		// DCC track protocol
		ribbonGroupTrackButton = new JFXButton();
		ribbonGroupTrackButton.setGraphic(new ImageView(ImageUtils.getImage("power_red.png")));
		ribbonGroupTrackButton.setText(ResourceBundleUtil.getString("DCCButtonText"));
		ribbonGroupTrackButton.setWrapText(true);
		ribbonGroupTrackButton.setContentDisplay(ContentDisplay.TOP);
		// Only toggles the DCC flag; the dccActive listener registered in setObject updates the
		// button's look.
		ribbonGroupTrackButton.setOnAction(event -> {
			// send command to uCon
			dcc.setDccActive(!dcc.getDccActive());
		});
		ribbonGroup.getNodes().add(ribbonGroupTrackButton);

		// Replaces the red placeholder icon with the state read from the DCC flag.
		updateTrackProtocolStatus(dcc.getDccActive());

		// add new group for current device
		device.setRibbonGroup(ribbonGroup);
	}

	/**
	 * true gives a green icon and the connected tooltip, false a red icon and the disconnected
	 * tooltip; the label text is the same either way.
	 */
	private void updateBoosterStatus(boolean status) {
		ribbonGroupButton.setText(ResourceBundleUtil.getString("BoosterText"));
		ribbonGroupButton
				.setGraphic(status ? new ImageView(ImageUtils.getImage("power_green.png"))
						: new ImageView(ImageUtils.getImage("power_red.png")));
		ribbonGroupButton.setTooltip(status ? new Tooltip(ResourceBundleUtil.getString("BoosterStatusConnectedText"))
				: new Tooltip(ResourceBundleUtil.getString("BoosterStatusDisconnectedText")));
	}

	/**
	 * Follows the same pattern for the track button, with on and off tooltips.
	 */
	private void updateTrackProtocolStatus(boolean status) {
		ribbonGroupTrackButton.setText(ResourceBundleUtil.getString("DCCButtonText"));
		ribbonGroupTrackButton
				.setGraphic(status ? new ImageView(ImageUtils.getImage("power_green.png"))
						: new ImageView(ImageUtils.getImage("power_red.png")));
		ribbonGroupTrackButton.setTooltip(status
				? new Tooltip(ResourceBundleUtil.getString("TrackProtocolOnStatusText"))
				: new Tooltip(ResourceBundleUtil.getString("TrackProtocolOffStatusText")));

	}
}
