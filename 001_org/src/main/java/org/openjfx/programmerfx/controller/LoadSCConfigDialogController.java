/*
 * Shows the settings of a connected ShiftCommander device, or of one of its SC operators, next to
 * the values loaded from a config file. Each row is shown in a tree table with a check box and an
 * equal/not-equal marker, and checked values that differ are written back to the device.
 * setConfigFile builds the tree of TitleRow and ConfigRow items; each row keeps the device-side
 * object and the file-side object it compares. Listeners added by addDiffCheck push a "differs"
 * flag up to every ancestor as differing children are attached. The apply button runs
 * applyChanges, which dispatches on those objects to applyNetwork, applyBusConfig, applyOperator
 * and applyNode, then calls recvAllInitData on the device and closes the window. initialize must
 * run before setConfigFile, because the cell factories and button handlers it installs are what
 * the tree is rendered and applied with.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.stage.WindowEvent;

import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigBus;
import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigNetwork;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSCConfigDialogController implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(LoadSCConfigDialogController.class);

	/**
	 * The ShiftCommander whose settings are compared and written; also used for every
	 * command-handler lookup through getCommand, so it must be assigned before any rows are built.
	 */
	ShiftCommander device;
	ConfigFile configFile;
	boolean applybuttonpressed = false;

	ObservableList<TitleRow> settingsConfig = FXCollections.<TitleRow>observableArrayList();

	/**
	 * Holds the pane of the most recent inconsistent-bus alert, so the stylesheet can be added to
	 * it.
	 */
	private DialogPane dialog;

	@FXML
	private TreeTableView<TitleRow> settingstable;

	@FXML
	private TreeTableColumn<TitleRow, String> settingsloadcolumn;

	@FXML
	private TreeTableColumn<TitleRow, String> diffcolumn;

	@FXML
	private Button applybutton;
	
	@FXML
	private Button cancelbutton;

	/**
	 * Installs the renderers for the two columns and the handlers for the apply and cancel
	 * buttons; both buttons close the dialog by firing a close request on its window.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		settingsloadcolumn.setCellFactory(tc -> {
			return new TreeTableCell<TitleRow, String>() {
				private CheckBox boundBox;
				private TitleRow boundRow;

				// Cells are reused for different rows, so the previous bidirectional binding must
				// be removed before binding the box to a new row; otherwise ticking one box would
				// also change the row the cell showed earlier.
				@Override
				protected void updateItem(String item, boolean empty) {
					try {
						super.updateItem(item, empty);
						if (boundBox != null) {
							boundBox.selectedProperty().unbindBidirectional(boundRow.checkedProperty());
							boundBox = null;
						}
				        // The displayed name comes from the row object, not from the cell value;
				        // the value is only checked for null.
				        TreeTableRow<TitleRow> currentRow = getTreeTableRow();
				        TitleRow config = (TitleRow) currentRow.getItem();
				        
				        if ((!empty) && (item != null) && (config != null)) {
							CheckBox cb = new CheckBox();
							cb.selectedProperty().bindBidirectional(config.checkedProperty());
							// Ticking or clearing a box copies the state to the direct children's
							// checked flags, so unticking a header row deselects all the settings
							// below it. Grandchildren follow through the listener of the child's
							// own check box, which exists while that child has a cell.
							cb.selectedProperty().addListener((o, ov, nv) -> {
								if(nv != null && currentRow.getTreeItem() != null && currentRow.getTreeItem().getChildren() != null)
									currentRow.getTreeItem().getChildren().forEach(c -> ((TitleRow)c.getValue()).checkedProperty().setValue(nv));
								});
							boundBox = cb;
							boundRow = config;
							setGraphic(cb);
							setText(config.nameTextProperty().get());
				        } else {
				        	setText(null);
							setGraphic(null);
				        }
					} catch (Throwable t) {
						// Any failure while rendering a cell is printed and the cell keeps
						// whatever state it reached, so one bad row does not abort the table
						// update.
						t.printStackTrace();
					}
				}
			};
		});
		// The difference column shows the row's not-equal or equal sign, with a red background for
		// differing rows and green for equal ones.
		diffcolumn.setCellFactory(tc -> {
			return new TreeTableCell<TitleRow, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					TreeTableRow<TitleRow> currentRow = getTreeTableRow();
					TitleRow config = (TitleRow) currentRow.getItem();

					if ((!empty) && (item != null) && (config != null)) {
						setText(config.diffText.get());
						if (config.diffProperty().get()) {
							setStyle("-fx-background-color: red;");
						} else {
							setStyle("-fx-background-color: green;");
						}
						setAlignment(Pos.CENTER);
					} else {
						// Text, graphic and style are cleared for empty cells because a reused
						// cell would otherwise keep the colour of its previous row.
						setText(null);
						setGraphic(null);
						setStyle(null);
					}

				}
			};
		});

		// Order matters: the changes are applied first, then the device data is requested again,
		// and only then is the window closed.
		applybutton.setOnAction(e -> {
			applybuttonpressed = true;
			applyChanges();
			device.recvAllInitData();
			// Firing WINDOW_CLOSE_REQUEST, rather than hiding the window directly, lets any
			// close-request handler on the window run the same way as when the user closes it.
			applybutton.getScene().getWindow().fireEvent(new WindowEvent(applybutton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
		  });
		
		cancelbutton.setOnAction(e -> {
			cancelbutton.getScene().getWindow().fireEvent(new WindowEvent(cancelbutton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
		});
	}

	/**
	 * Builds the full comparison tree for a whole device: network rows, general settings rows, and
	 * one branch per bus with its operators and their command nodes. The device must have at least
	 * two items, the two buses, at indices 0 and 1.
	 */
	public void setConfigFile(ShiftCommander device, ConfigFile configFile) {
		this.device = device;
		this.configFile = configFile;
		// create the standard items for SC device
		TreeItem<TitleRow> root = new CheckBoxTreeItem<TitleRow>(this.new ConfigRow("", "", ""));
		CheckBoxTreeItem<TitleRow> networkitem = new CheckBoxTreeItem<TitleRow>(
				this.new TitleRow(ResourceBundleUtil.getString("NetworkSettingsText")));
		CheckBoxTreeItem<TitleRow> settingsitem = new CheckBoxTreeItem<TitleRow>(
				this.new TitleRow(ResourceBundleUtil.getString("SCSettingsText")));
		CheckBoxTreeItem<TitleRow> bus1item = new CheckBoxTreeItem<TitleRow>(
				this.new TitleRow(ResourceBundleUtil.getString("Bus1SettingsText")));
		CheckBoxTreeItem<TitleRow> bus2item = new CheckBoxTreeItem<TitleRow>(
				this.new TitleRow(ResourceBundleUtil.getString("Bus2SettingsText")));

		// The current and new objects set here drive the dispatch in applyChanges: a
		// ShiftCommander with a ConfigNetwork means the network rows, and a ShiftCommander with a
		// ConfigBus means the settings rows.
		networkitem.getValue().setCurrentObj(device);
		networkitem.getValue().setNewObj(configFile.getConfigNetwork());
		settingsitem.getValue().setCurrentObj(device);
		settingsitem.getValue().setNewObj(configFile.getConfigBus());
		bus1item.getValue().setCurrentObj(device.getItems().get(0));
		bus1item.getValue().setNewObj(configFile.getListOfScOperators1());
		bus2item.getValue().setCurrentObj(device.getItems().get(1));
		bus2item.getValue().setNewObj(configFile.getListOfScOperators2());

		// Listeners are registered before any children are added, because addDiffCheck reacts only
		// to additions.
		addDiffCheck(networkitem);
		addDiffCheck(settingsitem);
		addDiffCheck(bus1item);
		addDiffCheck(bus2item);

		// The group rows are attached to the root before their children are added, so the upward
		// walk triggered by a differing child reaches the root.
		root.getChildren().addAll(networkitem, settingsitem, bus1item, bus2item);

		// Exactly six network rows, in this order: name, IP, mask, gateway, port, MAC.
		// applyNetwork reads them by index 0 to 5 and does nothing if the count is not six.
		networkitem.getChildren().add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(
				ResourceBundleUtil.getString("DeviceNameText"), device.getName(), configFile.getConfigNetwork().getDeviceName())));
		networkitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("IpAddressText"),
						device.getIpAddress(), configFile.getConfigNetwork().getIpAddress())));
		networkitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("NetworkMaskText"),
						device.getNetmask(), configFile.getConfigNetwork().getNetmask())));
		networkitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("GatewayText"),
						device.getGateway(), configFile.getConfigNetwork().getGateway())));
		networkitem.getChildren().add(new CheckBoxTreeItem<TitleRow>(
				this.new ConfigRow(ResourceBundleUtil.getString("UdpPortText"), device.getPort(),
						String.valueOf(configFile.getConfigNetwork().getCommandPort()))));
		networkitem.getChildren().add(new CheckBoxTreeItem<TitleRow>(
				this.new ConfigRow(ResourceBundleUtil.getString("MacAddressText"), device.getMAC(), configFile.getConfigNetwork().getMac())));

		// Bus 1 uses bit 0 of the bus configuration and bus 2 uses bits 1 and 2. For example, a
		// value of 5 (binary 101) gives bus1Config = 1 and bus2Config = (4 >> 1) = 2.
		int bus1Config = configFile.getConfigBus().getBusConfig() & 0x1;
		int bus2Config = (configFile.getConfigBus().getBusConfig() & 0x6) >> 1;
		// Exactly six settings rows, in this order: bus 1, bus 2, switch init, max active, global
		// dimm, global delay. applyBusConfig reads them by index 0 to 5.
		settingsitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("SCBus1Label"),
						getBusConfigText(device.getBus1Config()), getBusConfigText(bus1Config))));
		settingsitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("SCBus2Label"),
						getBusConfigText(device.getBus2Config()), getBusConfigText(bus2Config))));
		settingsitem.getChildren().add(new CheckBoxTreeItem<TitleRow>(
				this.new ConfigRow(ResourceBundleUtil.getString("SCInitSwitchesLabel"), getSwitchInitConfig(device.getSwitchInit()),
						getSwitchInitConfig(configFile.getConfigBus().getSwitchInit()))));
		settingsitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("SCMaxActiveLabel"),
						String.valueOf(device.getSwitchConfig()),
						String.valueOf(configFile.getConfigBus().getSwitchConfig()))));
		settingsitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("SCGlobalDimmLabel"),
						String.valueOf(device.getGlobalDimmValue()),
						String.valueOf(configFile.getConfigBus().getGlobalDimm()))));
		// Delays are stored in steps of 20 ms, so a stored value of 5 is shown as "100 ms".
		settingsitem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("SCGlobalSwitchTimeLabel"),
						String.valueOf(device.getGlobalDelay() * 20) + " ms",
						String.valueOf(configFile.getConfigBus().getGlobalDelay() * 20) + " ms")));

		settingstable.setShowRoot(false);
		settingstable.setRoot(root);

		// Each bus branch is filled after the table has its root; addBus may first show a blocking
		// confirmation dialog for that bus.
		addBus(bus1item, ((TreeObject) device.getItems().get(0)).getItems(), configFile.getListOfScOperators1());
		addBus(bus2item, ((TreeObject) device.getItems().get(1)).getItems(), configFile.getListOfScOperators2());
	}

	/**
	 * Builds a flat tree that compares a single device operator against every operator in both bus
	 * lists of the file. Rows from the second list restart their label at "SC-Operator 1". The
	 * root has no difference listener, so each operator row shows only its own difference.
	 */
	public void setConfigFile(SCOperator device, ConfigFile configFile) {
		// The parameter named device shadows the field here; the field is set to the operator's
		// owning ShiftCommander, which getNodesOfConfigScOp later uses for command lookups.
		this.device = device.getDevice();
		this.configFile = configFile;
		TreeItem<TitleRow> root = new CheckBoxTreeItem<TitleRow>(this.new ConfigRow("", "", ""));

		int bus1Len = configFile.getListOfScOperators1().size();
		int bus2Len = configFile.getListOfScOperators2().size();

		ArrayList<ConfigScOperator> configBus = configFile.getListOfScOperators1();

		for (int i = 0; i < bus1Len; i++) {
			// fill first bus
			String deviceText = "";
			String configText = "";

			deviceText = device.getDisplayName();
			// An operator with an empty name in the file is shown by its type name, so a nameless
			// entry still gets a readable label to compare with the device's display name.
			configText = configBus.get(i).getName().isEmpty()
					? SCOperator.getScTypeName(configBus.get(i).getType())
					: configBus.get(i).getName();
			CheckBoxTreeItem<TitleRow> item = new CheckBoxTreeItem<TitleRow>(
					this.new ConfigRow(String.format("SC-Operator %d", i + 1), deviceText, configText));
			item.getValue().setCurrentObj(device);
			item.getValue().setNewObj(configBus.get(i));
			root.getChildren().add(item);

			addDiffCheck(item);

			// All of the device operator's nodes are merged with the file operator's nodes found
			// by output range.
			addCommands(item, device.getFirstOut(), device.getNodes(),
					getNodesOfConfigScOp(configBus.get(i)));

		}
		
		configBus = configFile.getListOfScOperators2();

		for (int i = 0; i < bus2Len; i++) {
			// fill second bus
			String deviceText = "";
			String configText = "";

			deviceText = device.getDisplayName();
			configText = configBus.get(i).getName().isEmpty()
					? SCOperator.getScTypeName(configBus.get(i).getType())
					: configBus.get(i).getName();
			CheckBoxTreeItem<TitleRow> item = new CheckBoxTreeItem<TitleRow>(
					this.new ConfigRow(String.format("SC-Operator %d", i + 1), deviceText, configText));
			item.getValue().setCurrentObj(device);
			item.getValue().setNewObj(configBus.get(i));
			root.getChildren().add(item);

			addDiffCheck(item);

			addCommands(item, device.getFirstOut(), device.getNodes(),
					getNodesOfConfigScOp(configBus.get(i)));

		}

		settingstable.setShowRoot(false);
		settingstable.setRoot(root);
	}

	/**
	 * Adds one row per operator position of a bus, pairing the device operator and the file
	 * operator at the same index, and below each row the merged command nodes. When checkBus finds
	 * the two lists incompatible, the user must choose Assign for the bus to be listed at all.
	 */
	private void addBus(CheckBoxTreeItem<TitleRow> parentItem, ObservableList<SCOperator> deviceBus, ArrayList<ConfigScOperator> configBus) {
		// The loop covers the longer of the two lists. For example, with 3 device operators and 2
		// file operators, row 3 has an empty file text and a null new object.
		int busLen = Math.max(deviceBus.size(), configBus.size());
		int deviceBusLen = deviceBus.size();
		int configBusLen = configBus.size();
		
		if(!checkBus(deviceBus, configBus)) {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle(String.format(ResourceBundleUtil.getString("InconsistenBusConfigText"), parentItem.getValue().nameTextProperty().get()));
			alert.setHeaderText(ResourceBundleUtil.getString("InconsitentBusConfigExplainText"));
			alert.setContentText(ResourceBundleUtil.getString("InconsistentBusOptionsText"));

			ButtonType buttonTypeAssign = new ButtonType(ResourceBundleUtil.getString("InconsistentBusOptionAssign"));
			ButtonType buttonTypeReadOnly = new ButtonType(ResourceBundleUtil.getString("InconsistentBusOptionReadOnly"));
			ButtonType buttonTypeCancel = new ButtonType(ResourceBundleUtil.getString("CancelKey"), ButtonBar.ButtonData.CANCEL_CLOSE);

			alert.getButtonTypes().setAll(buttonTypeAssign, buttonTypeReadOnly, buttonTypeCancel);
			// The alert uses the application stylesheet so it matches the main window.
			this.dialog = alert.getDialogPane();
			dialog.getStylesheets().add(MainWindow.class.getResource("style.css").toExternalForm());

			// Closing the alert without a button counts as Cancel.
			ButtonType choice = alert.showAndWait().orElse(buttonTypeCancel);
			// keep device settings or cancel: this bus is neither listed nor applied
			if (choice != buttonTypeAssign)
				return;
		}
		
		for (int i = 0; i < busLen; i++) {
			String deviceText = "";
			String configText = "";

			// A missing side is shown as an empty string, which makes the row's not-equal flag
			// true unless the other name is also empty.
			deviceText = deviceBusLen > i
					? deviceBus.get(i).getName()
					: "";
			configText = configBusLen > i
					? configBus.get(i).getName()
					: "";
			CheckBoxTreeItem<TitleRow> item = new CheckBoxTreeItem<TitleRow>(
					this.new ConfigRow(String.format("SC-Operator %d", i + 1), deviceText, configText));
			// A row with no device operator has a null current object; applyChanges then skips it,
			// because it only applies rows whose current object is an SCOperator.
			item.getValue().setCurrentObj(deviceBusLen > i ? deviceBus.get(i) : null);
			item.getValue().setNewObj(configBusLen > i ? configBus.get(i) : null);
			parentItem.getChildren().add(item);

			addDiffCheck(item);

			// Device-only operators are merged with an empty file list and file-only operators
			// with an empty device list, so each node still gets its own one-sided row.
			if(deviceBusLen > i && configBusLen > i)
				addCommands(item, deviceBus.get(i).getFirstOut(), device.getNodes(deviceBus.get(i).getFirstOut(), deviceBus.get(i).getNumOut()),
					getNodesOfConfigScOp(configBus.get(i)));
			else if (deviceBusLen > i)
				addCommands(item, deviceBus.get(i).getFirstOut(), device.getNodes(deviceBus.get(i).getFirstOut(), deviceBus.get(i).getNumOut()),
					new ArrayList<ConfigCommandNode>());
			else
				addCommands(item, configBus.get(i).getFirstOut(), FXCollections.emptyObservableList(),
					getNodesOfConfigScOp(configBus.get(i)));
		}
	}

	/**
	 * Merges the device nodes and the file nodes of one operator by output position and adds one
	 * command row per position. Positions present on both sides are paired; the others get a row
	 * with one side empty.
	 */
	private void addCommands(CheckBoxTreeItem<TitleRow> item, int firstOut, ObservableList<CommandNode> deviceNodes, ArrayList<ConfigCommandNode> configNodes) {
		// A first output of 100 or more is reduced by 100 before being used as the offset that
		// makes the displayed output numbers relative to the operator.
		if (firstOut >= 100)
			firstOut -= 100;
		// add all nodes that are both in the device and the config file. Add all others with differences 
		deviceNodes = deviceNodes.sorted((CommandNode i1, CommandNode i2) -> i1.getOutPos() - i2.getOutPos());
		// sorted returns a new sorted view and leaves the device list unchanged, while sort
		// reorders the passed list in place; both lists must be ascending for the merge below to
		// pair matching positions.
		configNodes.sort((ConfigCommandNode i1, ConfigCommandNode i2) -> i1.getFirstOut() - i2.getFirstOut());
		deviceNodes.forEach(i -> log.info(String.valueOf(i.getOutPos())));
		configNodes.forEach(i -> log.info(String.valueOf(i.getFirstOut())));
		
		int deviceNodesLen = deviceNodes.size();
		int configNodesLen = configNodes.size();
		
		int deviceNodeIdx = 0, configNodeIdx = 0;
		
		// Two-pointer merge. For example, device positions [0, 2, 5] and file positions [0, 3, 5]
		// produce the pairs (0,0), (2,none), (none,3) and (5,5).
		while(deviceNodeIdx < deviceNodesLen || configNodeIdx < configNodesLen) {
			
			if(deviceNodeIdx < deviceNodesLen && configNodeIdx < configNodesLen) {
				if(deviceNodes.get(deviceNodeIdx).getOutPos() == configNodes.get(configNodeIdx).getFirstOut()) {
					addCommandNode(item, firstOut, deviceNodes.get(deviceNodeIdx), configNodes.get(configNodeIdx));
					deviceNodeIdx++;
					configNodeIdx++;
				} else if(deviceNodes.get(deviceNodeIdx).getOutPos() < configNodes.get(configNodeIdx).getFirstOut()) {
					addCommandNode(item, firstOut, deviceNodes.get(deviceNodeIdx), null);
					deviceNodeIdx++;
				} else if(deviceNodes.get(deviceNodeIdx).getOutPos() > configNodes.get(configNodeIdx).getFirstOut()) {
					addCommandNode(item, firstOut, null, configNodes.get(configNodeIdx));
					configNodeIdx++;
				}
			} else if (deviceNodeIdx < deviceNodesLen){
				addCommandNode(item, firstOut, deviceNodes.get(deviceNodeIdx), null);
				deviceNodeIdx++;
			} else if (configNodeIdx < configNodesLen){
				addCommandNode(item, firstOut, null, configNodes.get(configNodeIdx));
				configNodeIdx++;
			}
		}
	}

	/**
	 * Creates one command row with the output range as its label and the two command names as the
	 * compared texts, then adds its detail rows. The merge never passes two nulls, so commandItem
	 * is always set.
	 */
	private void addCommandNode(CheckBoxTreeItem<TitleRow> item, int firstOut, CommandNode deviceNode, ConfigCommandNode configNode) {
		CheckBoxTreeItem<TitleRow> commandItem = null;
		// The label range runs from the start to start + outputs - 1. For example, display
		// position 10, offset 8 and a 2-output command give outputs 2 to 3.
		if (deviceNode != null && configNode != null) {
			commandItem = new CheckBoxTreeItem<TitleRow>(
					this.new ConfigRow(String.format(ResourceBundleUtil.getString("FirstOutputText"),
							deviceNode.getOutPosDisplay() - firstOut,
							deviceNode.getOutPosDisplay() - firstOut + deviceNode.getCmd().getNumOuts() - 1),
							deviceNode.getCmd().getName(), 
							device.getCommand(configNode.getCommandHandler()).getName()));
			commandItem.getValue().setCurrentObj(deviceNode);
			commandItem.getValue().setNewObj(configNode);
		} else if (deviceNode != null) {
			commandItem = new CheckBoxTreeItem<TitleRow>(
				this.new ConfigRow(String.format(ResourceBundleUtil.getString("FirstOutputText"),
						deviceNode.getOutPosDisplay() - firstOut, deviceNode.getOutPosDisplay() - firstOut + deviceNode.getCmd().getNumOuts() - 1),
						deviceNode.getCmd().getName(), ""));
			commandItem.getValue().setCurrentObj(deviceNode);
		} else if (configNode != null) {
			commandItem = new CheckBoxTreeItem<TitleRow>(
				this.new ConfigRow(String.format(ResourceBundleUtil.getString("FirstOutputText"),
						configNode.getFirstOut() - firstOut, configNode.getFirstOut() - firstOut + device.getCommand(configNode.getCommandHandler()).getNumOuts() - 1),
						"", 
						device.getCommand(configNode.getCommandHandler()).getName()));
			commandItem.getValue().setNewObj(configNode);
		}
		// The row is attached to the operator row before it gets its own listener and children, so
		// a difference in a detail row propagates through it up to the operator and bus rows.
		item.getChildren().add(commandItem);
		
		addDiffCheck(commandItem);

		// A positive delay is shown in 20 ms steps, and zero or less as the "use default" text; a
		// missing side shows an empty string.
		String deviceDelay = (deviceNode == null ? "" :
			deviceNode.getDelay() > 0 ? String.valueOf(deviceNode.getDelay() * 20) + " ms"
				: ResourceBundleUtil.getString("UseDefaultText"));
		String configDelay = (configNode == null ? "" :
			configNode.getDelay() > 0 ? String.valueOf(configNode.getDelay() * 20) + " ms"
				: ResourceBundleUtil.getString("UseDefaultText"));

		// The detail rows are added in the fixed order type, name, address, delay; applyNode reads
		// them as children 0 to 3.
		commandItem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("CommandTypeText"),
						deviceNode == null ? "" : deviceNode.getCmd().getName(),
						configNode == null ? "" : device.getCommand(configNode.getCommandHandler()).getName())));
		commandItem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("NameText"),
						deviceNode == null ? "" : deviceNode.getName(),
						configNode == null ? "" : configNode.getCommandName())));
		// Addresses are stored from zero but shown from one, so address 0 appears as "1" on both
		// sides.
		commandItem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("AddressNrText"),
						deviceNode == null ? "" : String.valueOf(deviceNode.getNodeIdx() + 1),
						configNode == null ? "" : String.valueOf(configNode.getAddress() + 1))));
		commandItem.getChildren()
				.add(new CheckBoxTreeItem<TitleRow>(this.new ConfigRow(ResourceBundleUtil.getString("DelayText"),
						deviceDelay, configDelay)));
	}

	/**
	 * Maps a bus mode to its display text: 0 is disabled, 1 is fast, 2 is switch. Any other value,
	 * such as 3 from the two bus-2 bits, is shown as disabled.
	 */
	private String getBusConfigText(int i) {
		switch (i) {
		case 0: return ResourceBundleUtil.getString("SCBusDisabledText");
		case 1: return ResourceBundleUtil.getString("SCBusFastText");
		case 2: return ResourceBundleUtil.getString("SCBusSwitchText");
		default: return ResourceBundleUtil.getString("SCBusDisabledText");
		}
	}

	/**
	 * Maps a switch-init mode to its display text: 0 is no, 1 is last, 2 is switch. Any other
	 * value is shown as no.
	 */
	private String getSwitchInitConfig(int i) {
		switch (i) {
		case 0: return ResourceBundleUtil.getString("SCInitSwitchesNo");
		case 1: return ResourceBundleUtil.getString("SCInitSwitchesLast");
		case 2: return ResourceBundleUtil.getString("SCInitSwitchesSwitch");
		default: return ResourceBundleUtil.getString("SCInitSwitchesNo");
		}
	}

	private void addDiffCheck(CheckBoxTreeItem<TitleRow> item) {
		// mark the item and all its ancestors as different and expand them when a differing child is added
		((CheckBoxTreeItem<TitleRow>) item).getChildren()
				.addListener((ListChangeListener.Change<? extends TreeItem<TitleRow>> c) -> {
					// Only additions are examined. Removing rows or changing their texts later
					// never clears a not-equal flag that has already been set.
					while (c.next()) {
						if (c.wasAdded()) {
							boolean diff = false;
							for (TreeItem<TitleRow> i : c.getAddedSubList()) {
								if (i.getValue().diffProperty().get())
									diff = true;
							}
							// If any added child differs, the walk goes from this item up to the
							// root, expanding each one so the difference is visible.
							if (diff) {
								CheckBoxTreeItem<TitleRow> parent = item; 
								do {
									parent.setExpanded(true);
									// A ConfigRow's diff flag is bound, and a bound property
									// cannot be set. Unbinding first lets the flag be forced to
									// true; after that it stays true.
									parent.getValue().diffProperty().unbind();
									parent.getValue().diffProperty().set(true);
									parent = (CheckBoxTreeItem<TitleRow>) parent.getParent(); 
								} while (parent != null);
							}
						}
					}
				});
	}
	
	/**
	 * Selects the file's command nodes whose whole output range lies inside the operator's range
	 * [first, first + numOut). For example, with first 8 and numOut 8, a 2-output node at 14 is
	 * included (16 <= 16) and one at 15 is not.
	 */
	private ArrayList<ConfigCommandNode> getNodesOfConfigScOp(ConfigScOperator op) {
		int startPos = op.getFirstOut();
		int endPos = startPos + op.getNumOut();
		ArrayList<ConfigCommandNode> list = new ArrayList<ConfigCommandNode>();
		
		// The number of outputs of each node comes from its command handler, looked up through the
		// device field.
		configFile.getListOfCommandNodes().forEach((node) -> {
			if(node.getFirstOut() >= startPos &&
					node.getFirstOut() + device.getCommand(node.getCommandHandler()).getNumOuts() <= endPos) {
				list.add(node);
			}
		});
		
		log.info(String.format("op.getName (%s)", op.getName()));
		list.forEach((i) -> log.info("Out (" + i.getFirstOut() + "), Cmd (" + device.getCommand(i.getCommandHandler()).getName() + ")"));

		return list;
	}
	
	/**
	 * Decides whether the device bus and the file bus can be compared row by row. The lists must
	 * have the same length, and at each index the operator types must match. Differing types are
	 * accepted only when both operators have the same number of outputs and neither is a special
	 * operator.
	 */
	private boolean checkBus(ObservableList<SCOperator> deviceBus, ArrayList<ConfigScOperator> configBus) {
		if(deviceBus.size() != configBus.size())
			return false;

		int busLen = deviceBus.size();
		
		for (int i = 0; i < busLen; i++) {
			SCOperator deviceOp = deviceBus.get(i);
			ConfigScOperator configOp = configBus.get(i);
			if(deviceOp.getOpType() != configOp.getType()) {
				// if not the same operators, but same number of outputs than its ok and differ only the
				// Types!
				if(deviceOp.getNumOut() == configOp.getNumOut() &&
						!SCOperator.isSpecialScOperator(deviceOp.getOpType()) &&
						!SCOperator.isSpecialScOperator(configOp.getType())) {
					continue;
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Applies the checked differences from the root's direct children. The branch is chosen by the
	 * exact simple class name of each row's current object, so a subclass of a listed type falls
	 * to the warning branch.
	 */
	private void applyChanges() {
		TreeItem<TitleRow> root = settingstable.getRoot();
		root.getChildren().forEach((item) -> {
			SCBusObject bus = null;
			TitleRow row = item.getValue();
			switch (row.getCurrentObj().getClass().getSimpleName()) {
			// SC
			case "ShiftCommander":
				// For a row whose current object is the device, the new object's type decides
				// between the network group and the settings group.
				if (row.getNewObj().getClass().getSimpleName().compareTo("ConfigNetwork") == 0) {// Network
					applyNetwork(item);
				} else if (row.getNewObj().getClass().getSimpleName().compareTo("ConfigBus") == 0) {// settings
					applyBusConfig(item);
				} else {
					log.warn("Unknown Config ("+row.getNewObj().getClass().getSimpleName()+")");
				}

				break;
			// Bus
			case "SCBusObject":
				// search Operator for filling data
				item.getChildren().forEach((op) -> {
					// Operator rows without a device operator are skipped here, so file-only
					// operators are not created.
					if(op.getValue() != null &&
							op.getValue().getCurrentObj() != null &&
							op.getValue().getCurrentObj().getClass().getSimpleName().compareTo("SCOperator") == 0) { 
						applyOperator((SCBusObject)row.getCurrentObj(), op);
					}
				});
				break;
			// SCOps
			case "SCOperator":
				// In single-operator mode, the operator's bus is found by checking which of the
				// device's two buses contains it; if neither does, nothing is applied.
				if (((TreeObject) device.getItems().get(0)).getItems().contains(row.getCurrentObj()))
					bus = (SCBusObject) device.getItems().get(0);
				else if (((TreeObject) device.getItems().get(1)).getItems().contains(row.getCurrentObj()))
					bus = (SCBusObject) device.getItems().get(1);

				if(bus != null)
					applyOperator(bus, item);
				break;
			default: log.warn("Unknown Config ("+row.getCurrentObj().getClass().getSimpleName()+")");
			}
		});
	}

	
	/**
	 * Writes the checked network values that differ in a single setNetworkConfig call. Nothing
	 * happens if the group does not have its six rows or is not marked as different.
	 */
	private void applyNetwork(TreeItem<TitleRow> nw) {
		// correct sizes
		if (nw.getChildren().size() != 6)
			return;
		if (!nw.getValue().diffProperty().get())
			return;
		boolean changed = false;

		// The current device values are taken first, so unchecked or equal fields are written back
		// unchanged.
		String name = device.getName();
		String ip = device.getIpAddress();
		String netmask = device.getNetmask();
		String gateway = device.getGateway();
		String port = device.getPort();
		String mac = device.getMAC();

		ConfigNetwork configNetwork = (ConfigNetwork) nw.getValue().getNewObj();

		if (((TitleRow) nw.getChildren().get(0).getValue()).checkedProperty().get() && device.getName().compareTo(configNetwork.getDeviceName()) != 0) {
			name = configNetwork.getDeviceName();
			changed = true;
		}
		if (((TitleRow) nw.getChildren().get(1).getValue()).checkedProperty().get() && device.getIpAddress().compareTo(configNetwork.getIpAddress()) != 0) {
			ip = configNetwork.getIpAddress();
			changed = true;
		}

		if (((TitleRow) nw.getChildren().get(2).getValue()).checkedProperty().get() && device.getNetmask().compareTo(configNetwork.getNetmask()) != 0) {
			netmask = configNetwork.getNetmask();
			changed = true;
		}

		if (((TitleRow) nw.getChildren().get(3).getValue()).checkedProperty().get() && device.getGateway().compareTo(configNetwork.getGateway()) != 0) {
			gateway = configNetwork.getGateway();
			changed = true;
		}

		if (((TitleRow) nw.getChildren().get(4).getValue()).checkedProperty().get() && device.getPort().compareTo(String.valueOf(configNetwork.getCommandPort())) != 0) {
			port = String.valueOf(configNetwork.getCommandPort());
			changed = true;
		}

		if (((TitleRow) nw.getChildren().get(5).getValue()).checkedProperty().get() && device.getMAC().compareTo(configNetwork.getMac()) != 0) {
			mac = configNetwork.getMac();
			changed = true;
		}

		// The device is only updated when at least one field actually changed.
		if(changed) {
			device.setNetworkConfig(name, ip, netmask, gateway, port, mac);
		}
	}

	/**
	 * Same scheme as applyNetwork for the six general settings, except for global dimm, which is
	 * written immediately through its own setter and is not part of the setBusConfig call.
	 */
	private void applyBusConfig(TreeItem<TitleRow> bc) {
		// correct sizes
		if (bc.getChildren().size() != 6)
			return;
		if (!bc.getValue().diffProperty().get())
			return;
		boolean changed = false;

		int bus1Config = device.getBus1Config();
		int bus2Config = device.getBus2Config();
		int switchInit = device.getSwitchInit();
		int switchConfig = device.getSwitchConfig();
		int globalDimm = device.getGlobalDimmValue();
		int globalDelay = device.getGlobalDelay();

		ConfigBus configBus = (ConfigBus) bc.getValue().getNewObj();

		// The file's bus-1 mode is taken from bit 0 and its bus-2 mode from bits 1 and 2, as when
		// the rows were built.
		if (((TitleRow) bc.getChildren().get(0).getValue()).checkedProperty().get() && bus1Config != (configBus.getBusConfig() & 0x1)) {
			bus1Config = (configBus.getBusConfig() & 0x1);
			changed = true;
		}
		if (((TitleRow) bc.getChildren().get(1).getValue()).checkedProperty().get() && bus2Config != ((configFile.getConfigBus().getBusConfig() & 0x6) >> 1)) {
			bus2Config = ((configFile.getConfigBus().getBusConfig() & 0x6) >> 1);
			changed = true;
		}
		if (((TitleRow) bc.getChildren().get(2).getValue()).checkedProperty().get() && switchInit != configBus.getSwitchInit()) {
			switchInit = configBus.getSwitchInit();
			changed = true;
		}
		if (((TitleRow) bc.getChildren().get(3).getValue()).checkedProperty().get() && switchConfig != configBus.getSwitchConfig()) {
			switchConfig = configBus.getSwitchConfig();
			changed = true;
		}
		if (((TitleRow) bc.getChildren().get(4).getValue()).checkedProperty().get() && globalDimm != configBus.getGlobalDimm()) {
			globalDimm = configBus.getGlobalDimm();
			device.setGlobalDimmValue(globalDimm);
			changed = true;
		}
		if (((TitleRow) bc.getChildren().get(5).getValue()).checkedProperty().get() && globalDelay != configBus.getGlobalDelay()) {
			globalDelay = configBus.getGlobalDelay();
			changed = true;
		}

		// setBusConfig takes its arguments in a different order than the rows (bus 1, bus 2,
		// switch config, delay, init); keep this order when editing.
		if (changed) {
			device.setBusConfig(bus1Config,
					bus2Config,
					switchConfig,
					globalDelay,
					switchInit,
					false);
		}
	}

	/**
	 * Applies one operator row: its name is copied only when the row is checked and a file
	 * operator exists, then each command row below it is handed to applyNode. Rows without a
	 * difference are skipped.
	 */
	private void applyOperator(SCBusObject bus, TreeItem<TitleRow> op) {
		// do it only if their are differences
		if (!op.getValue().diffProperty().get())
			return;
		// set primary values
		TitleRow row = op.getValue();
		SCOperator scOp = (SCOperator) row.getCurrentObj();
		ConfigScOperator configOp = (ConfigScOperator) row.getNewObj();
		
		// check if row.checkedProperty is set => only change, if not already changed
		if(row.checkedProperty().get() && configOp != null) {
			// Strings are compared with != here, so the setter is also called when two distinct
			// String objects hold equal text.
			if(scOp.getName() != configOp.getName())
				scOp.setName(configOp.getName());
		}
		// now apply each operator command
		op.getChildren().forEach((node) -> {
			// Every command row is passed on; applyNode itself skips rows without a difference.
			applyNode(node);
		});
	}

	/**
	 * Applies one command row, in one of three cases: create a node from the file, remove a
	 * device-only node, or update a paired node field by field. Detail rows are read by index: 0
	 * type, 1 name, 2 address, 3 delay.
	 */
	private void applyNode(TreeItem<TitleRow> node) {
		// if we got changes
		if (!node.getValue().diffProperty().get())
			return;
		boolean changed = false;
		// get selection node and config node
		TitleRow row = node.getValue();
		CommandNode commandNode = (CommandNode) row.getCurrentObj();
		ConfigCommandNode configNode = (ConfigCommandNode) row.getNewObj();
		// An index of -1 is passed to the new node when no address is forced.
		int addressIdx = -1;
		// if selection node null - add complete config node
		if (commandNode == null) {
			// When a node is created, only the address row's check box is read; the row's own box
			// is not consulted.
			if(((TitleRow) node.getChildren().get(2).getValue()).checkedProperty().get()) {
				// force the address index if it is still free
				if(device.getNode(configNode.getAddress()) == null) {
					// The file's address is used only if the device has no node there yet;
					// otherwise the new node gets -1 as its index.
					addressIdx = configNode.getAddress();
				}
			}
			
			commandNode = new CommandNode(device.getCommand(configNode.getCommandHandler()),
					addressIdx, configNode.getFirstOut(), configNode.getDelay());
			
			// The new node is updated with its own output position straight after construction,
			// and then named.
			commandNode.updateNode(commandNode.getOutPos());
			commandNode.setNodeName(configNode.getCommandName());
		} else if (configNode == null) { // delete node
			// only if node is checked!
			if (node.getValue().checkedProperty().get())
				device.removeNode(commandNode);
		} else {
			// insert changes
			if(((TitleRow) node.getChildren().get(2).getValue()).checkedProperty().get()) {
				// The address is written directly and is independent of the changed flag.
				if(commandNode.getNodeIdx() != configNode.getAddress()) { // address Idx
					commandNode.setNodeIdx(configNode.getAddress());
				}
			}
			
			// Type and delay start from the node's current values, so the combined setNodeSetting
			// call keeps any field that is unchecked or equal.
			CommandHandler cmdHandler = commandNode.getCmd();
			int outPos = commandNode.getOutPos();
			int delay = commandNode.getDelay();
			
			if(((TitleRow) node.getChildren().get(0).getValue()).checkedProperty().get()) {
				if(commandNode.getCmd().getType() != configNode.getCommandHandler()) {
					cmdHandler = device.getCommand(configNode.getCommandHandler());
					changed = true;
				}
			}

			// The name is written directly through its own setter and does not set changed.
			if(((TitleRow) node.getChildren().get(1).getValue()).checkedProperty().get()) {
				if(commandNode.getName() != configNode.getCommandName()) {
					commandNode.setNodeName(configNode.getCommandName());
				}
			}


			if(((TitleRow) node.getChildren().get(3).getValue()).checkedProperty().get()) {
				if(commandNode.getDelay() != configNode.getDelay()) {
					delay = configNode.getDelay();
					changed = true;
				}
			}

			// Type and delay are written together in one call, and only if one of them differs.
			if(changed) {
				commandNode.setNodeSetting(cmdHandler, outPos, delay);
			}
		}
	}

	/**
	 * Model of one table row: a label, the device-side and file-side texts and objects, a checked
	 * flag that starts as true so everything is applied unless unticked, and a not-equal flag.
	 * Here that flag is an unbound plain property, so a header row differs only when addDiffCheck
	 * sets it.
	 */
	public class TitleRow {
		private BooleanProperty checked = new SimpleBooleanProperty();
		private StringProperty nameText = new SimpleStringProperty();
		private StringProperty currentText = new SimpleStringProperty();
		private StringProperty newText = new SimpleStringProperty();
		private BooleanProperty diff = new SimpleBooleanProperty();
		private StringProperty diffText = new SimpleStringProperty();
		/**
		 * The device-side object compared by this row; null when the device has no counterpart.
		 */
		private Object currentObj = null;
		/**
		 * The file-side object compared by this row; null when the file has no counterpart.
		 */
		private Object newObj = null;

		public TitleRow(String name) {
			this.nameText.setValue(name);
			this.currentText.setValue("");
			this.newText.setValue("");
			// The sign shown in the difference column always follows the diff flag: the not-equal
			// sign when it is true, "=" otherwise.
			this.diffText.bind(new When(this.diff).then("\u2260").otherwise("="));
			this.checked.set(true);
		}

		public BooleanProperty checkedProperty() {
			return checked;
		}

		public StringProperty nameTextProperty() {
			return nameText;
		}

		public StringProperty currentTextProperty() {
			return currentText;
		}

		public StringProperty newTextProperty() {
			return newText;
		}

		public BooleanProperty diffProperty() {
			return diff;
		}

		public StringProperty diffTextProperty() {
			return diffText;
		}

		@Override
		public String toString() {
			return nameText.get();
		}

		public Object getCurrentObj() {
			return currentObj;
		}

		public void setCurrentObj(Object o) {
			currentObj = o;
		}

		public Object getNewObj() {
			return newObj;
		}

		public void setNewObj(Object o) {
			newObj = o;
		}
	}

	/**
	 * A row that compares two texts. Its not-equal flag is bound to them, so "Switch" against
	 * "Switch" gives false, and "" against "Op1" gives true.
	 */
	public class ConfigRow extends TitleRow {
		public ConfigRow (String name, String currentText, String newText) {
			super(name);
			this.currentTextProperty().setValue(currentText);
			this.newTextProperty().setValue(newText);
			// Because the flag is bound, code that wants to force it must unbind it first, as
			// addDiffCheck does.
			this.diffProperty().bind(this.currentTextProperty().isEqualTo(this.newTextProperty()).not());
		}
	}
}
