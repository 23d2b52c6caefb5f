/*
 * Models one operator module on a device bus as a leaf node in the device tree. The constructor
 * picks a label, output count, icon and picture from the operator type. It then starts a
 * background task that reads the stored name from the device, and from then on it sends later name
 * changes back. The operator owns a window of numOut outputs starting at firstOut, and getNodes
 * filters the device's shared command-node list down to that window. That filtered list drives the
 * live output display, bulk removal, and XML export and import. startProcessUpdate polls the
 * output bytes every 100 ms and pushes them to the nodes on the FX thread; stopProcessUpdate or
 * stop cancels the polling.
 */
package org.openjfx.devices.SC;

import com.pixelduke.control.ribbon.RibbonGroup;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigDimmValue;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperatorFile;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.SCOperatorController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.xml.LodiXStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A leaf in the tree: getItems is always empty and createAndAddChild throws, so command nodes are
 * reached through getNodes rather than as tree children.
 */
public class SCOperator extends TreeObject<TreeObject<?>> {

	private static final Logger log = LoggerFactory.getLogger(SCOperator.class);

	/**
	 * The constructor increments this after assigning it, so passing 0 stores 1. That stored value
	 * shows in the display name and is sent as the operator index in name packets.
	 */
	protected int idx = 0;
	protected ShiftCommander device = null;

	private ImageView icon = null;

	private int numOut = 0;
	/**
	 * Absolute position of the first output on the device. Values of 100 and above select level 2
	 * in the name packets and are shifted down by 100 for display.
	 */
	private int firstOut = 0;
    private boolean isActualBus = false;
	private OpType opType = OpType.UNKNOWN;
	private AnchorPane operatorView;
	private SCOperatorController operator;

	private String deviceImageUrl = "Devices/Unknown.png";

	private Timer updateTimer = null;

	/**
	 * Latest raw output bytes, one per output. recvOutputs fills them on the timer thread and
	 * updateOutputs reads them on the FX thread.
	 */
	private final byte[] outputs;
	/**
	 * Counts FX-thread update ticks between node-state refreshes; it is only touched inside
	 * runLater.
	 */
	private int updateCnt = 0;

	private String typeName = "";
	private DialogPane dialog;

	private RibbonGroup ribbonGroup;

	public enum OpType {
		SC16SDFL, SC32SDFL150, SD32SDFL50, SC4SCLED, SC2SDFSM, SCWS28XX, SC4WDFW, SC2WDFS, SC4WDFG, SC4WDFWP, UNKNOWN
	};

	/**
	 * Fills every per-type field before anything depends on them; the outputs array is sized from
	 * numOut, so the switch must run first.
	 */
	public SCOperator(int idx, OpType opType, int firstOut, ShiftCommander device) {
		super("SC-Operator");

		this.idx = idx;
		this.opType = opType;
		this.firstOut = firstOut;
		this.device = device;

		// Types without an icon or image case keep a null icon and the unknown picture. SCWS28XX
		// has no case here, so it takes the default branch: label "Unknown" and 8 outputs.
		switch (opType) {
		case SC16SDFL:
			typeName = "16-SD-FL";
			setTooltip(ResourceBundleUtil.getString("16-SD-FL_Hint"));
			numOut = 16;
			icon = new ImageView(Reference.LODI_SC_OP16SDFL_ICON);
			deviceImageUrl = "Devices/LoDi-Operator_16-SD-FL.png";
			break;
		case SC32SDFL150:
			typeName = "32-SD-FL150";
			setTooltip(ResourceBundleUtil.getString("32-SD-FL150_Hint"));
			numOut = 32;
			icon = new ImageView(Reference.LODI_SC_OP32SDFL150_ICON);
			break;

		case SD32SDFL50:
			typeName = "32-SD-FL50";
			setTooltip(ResourceBundleUtil.getString("32-SD-FL50_Hint"));
			numOut = 32;
			icon = new ImageView(Reference.LODI_SC_OP32SDFL150_ICON);
			break;
		case SC4SCLED:
			typeName = "4-C-LED";
			setTooltip(ResourceBundleUtil.getString("4-SC-LED_Hint"));
			numOut = 8;
			icon = new ImageView(Reference.LODI_SC_OP4SCLED_ICON);
			deviceImageUrl = "Devices/LoDi-Light-Operator.png";
			break;

		case SC2SDFSM:
			typeName = "2-SD-FSM";
			setTooltip(ResourceBundleUtil.getString("2-SD-FSM_Hint"));
			numOut = 8;
			break;
		case SC4WDFW:
			typeName = "4-WD-AC";
			setTooltip(ResourceBundleUtil.getString("4-WD-FW_Hint"));
			numOut = 8;
			icon = new ImageView(Reference.LODI_SC_OP4WDAC_ICON);
			deviceImageUrl = "Devices/LoDi-Operator_4-WD-AC.png";
			break;
		case SC2WDFS:
			typeName = "2-WD-FS";
			setTooltip(ResourceBundleUtil.getString("2-WD-FS_Hint"));
			numOut = 8;
			break;
		case SC4WDFG:
			typeName = "4-WD-DC";
			setTooltip(ResourceBundleUtil.getString("4-WD-FG_Hint"));
			numOut = 8;
			icon = new ImageView(Reference.LODI_SC_OP4WDDC_ICON);
			deviceImageUrl = "Devices/LoDi-Operator_4-WD-DC.png";
			break;
		case SC4WDFWP:
			typeName = "4-WD-ACP";
			setTooltip(ResourceBundleUtil.getString("4-WD-FWP_Hint"));
			numOut = 8;
			icon = new ImageView(Reference.LODI_SC_OP4WDAC_ICON);
			break;
		default:
			typeName = "Unknown";
			setTooltip(ResourceBundleUtil.getString("Unknown_Hint"));
			numOut = 8;
			break;
		}

		setName(String.format("%s", typeName));
		this.idx++;
		this.outputs = new byte[numOut];
		// Stays LOADING until recvName returns. If the task throws, the status is never set to
		// LOADED.
		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);

		// Runs the blocking name request off the FX thread. The listener is added in succeeded,
		// which runs on the FX thread after the setName posted by recvName. As a result, the name
		// read from the device is applied without being sent straight back.
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				recvName();
				setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
				return 0;
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				nameProperty().addListener((obs, oldStatus, newStatus) -> sendName(newStatus));
			}
		};

		// A failure is only printed; no name listener is attached, so later renames are not sent
		// to the device.
		task.setOnFailed(evt -> {
			System.err.println("The task failed with the following exception:");
			task.getException().printStackTrace(System.err);
		});

		new Thread(task).start();
	}

	/**
	 * Maps a raw type code to an operator. Code 0x00 is split by len: 2 gives SC16SDFL, 4 gives
	 * SC32SDFL150, and anything else gives UNKNOWN. For example, type 0x00 with len 4 yields a
	 * 32-output operator. Code 0x01 yields the SCLEDOperator subclass, and unlisted codes yield
	 * UNKNOWN.
	 */
	public static SCOperator getScOperator(int idx, int type, int firstOut, int len, ShiftCommander device) {
		switch (type) {
		case 0x00: // SC-Operator
			if (len == 0x02) {
				return new SCOperator(idx, OpType.SC16SDFL, firstOut, device);
			} else if (len == 0x04) {
				return new SCOperator(idx, OpType.SC32SDFL150, firstOut, device);
			}
			return new SCOperator(idx, OpType.UNKNOWN, firstOut, device);
		case 0x01: // SC-LED
			return new SCLEDOperator(idx, OpType.SC4SCLED, firstOut, device);
		case 0x02:
			return new SCOperator(idx, OpType.SC2SDFSM, firstOut, device);
		case 0x03:
			return new SCOperator(idx, OpType.SCWS28XX, firstOut, device);
		case 0x04:
			return new SCOperator(idx, OpType.SD32SDFL50, firstOut, device);
		case 0x10: // WD-Operator
			return new SCOperator(idx, OpType.SC4WDFW, firstOut, device);
		case 0x20:
			return new SCOperator(idx, OpType.SC2WDFS, firstOut, device);
		case 0x40:
			return new SCOperator(idx, OpType.SC4WDFG, firstOut, device);
		case 0x60:
			return new SCOperator(idx, OpType.SC4WDFWP, firstOut, device);
		default:
			return new SCOperator(idx, OpType.UNKNOWN, firstOut, device);
		}
	}

	/**
	 * Matches the constructor's labels, except that SCWS28XX gets its own label here.
	 */
	public static String getScTypeName(OpType type) {
		switch (type) {
		case SC16SDFL:
			return "16-SD-FL";
		case SC32SDFL150:
			return "32-SD-FL150";
		case SD32SDFL50:
			return "32-SD-FL50";
		case SC4SCLED:
			return "4-C-LED";
		case SC2SDFSM:
			return "2-SD-FSM";
		case SCWS28XX:
			return "WS28-C-LED";
		case SC4WDFW:
			return "4-WD-AC";
		case SC2WDFS:
			return "2-WD-FS";
		case SC4WDFG:
			return "4-WD-DC";
		case SC4WDFWP:
			return "4-WD-ACP";
		default:
			return "Unknown";
		}
	}

	/**
	 * True for exactly two types: UNKNOWN and SC4SCLED.
	 */
	public static boolean isSpecialScOperator(OpType t) {
		return t == OpType.UNKNOWN || t == OpType.SC4SCLED;
	}

	@Override
	protected void updateDisplayName() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				displayName.set(String.format("[%d] %s", getIdx(), getName()));
			}
		});
	}

	@Override
	public void stop() {
		// Polling is cancelled before the base stop so the timer no longer calls into the device
		// afterwards.
		stopProcessUpdate();

		super.stop();
	}

	@Override
	public ImageView getIcon() {
		return icon;
	}

	@Override
	public ObservableList<TreeObject<?>> getItems() {
		return FXCollections.emptyObservableList();
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) {
		throw new IllegalStateException("Information has no child items");
	}

	@Override
	public List<SidebarModel> routes() {
		return null;
	}

	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
	}

	@Override
	public void populateView(Tab view) {

		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("SCOperator.fxml"));
			operatorView = (AnchorPane) loader.load();
			operatorView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");

			operator = (SCOperatorController) loader.getController();

			view.setContent(operatorView);
			view.setClosable(true);

		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		operator.setObject(this);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public int getId() {
		return ProductName.LODI_GENERIC.getValue();
	}

	@Override
	public String getObjectType() {
		return typeName;
	}

	@Override
	public RibbonGroup getRibbonGroup() {
		return ribbonGroup;
	}

	@Override
	public void setRibbonGroup(RibbonGroup group) {
		ribbonGroup = group;

	}

	@Override
	public RootLayoutController getRootLayoutController() {
		return null;
	}

	@Override
	protected void createMenu() {
		MenuItem item = new MenuItem(ResourceBundleUtil.getString("RemoveAllCommandNodesKey"));

		item.setOnAction(e -> removeAllNodes());

		contextMenu = new ContextMenu();
		contextMenu.getItems().addAll(item);
	}

	/**
	 * Returns a fixed byte pattern per type. It is four bytes for the two 32-output types, which
	 * differ only in the first byte, two bytes for SC16SDFL, and one byte otherwise. Unlisted
	 * types get the default single byte.
	 */
	public byte[] getSignature() {
		byte[] sig;

		switch (opType) {
		case SC16SDFL:
			sig = new byte[2];
			sig[0] = 0x00;
			sig[1] = (byte) 0x80;
			break;
		case SC32SDFL150:
			sig = new byte[4];
			sig[0] = 0x00;
			sig[1] = 0x00;
			sig[2] = 0x00;
			sig[3] = (byte) 0x80;
			break;
		case SD32SDFL50:
			sig = new byte[4];
			sig[0] = 0x04;
			sig[1] = 0x00;
			sig[2] = 0x00;
			sig[3] = (byte) 0x80;
			break;
		case SC4SCLED:
			sig = new byte[1];
			sig[0] = (byte) 0x81;
			break;

		case SC2SDFSM:
			sig = new byte[1];
			sig[0] = (byte) 0x82;
			break;

		case SCWS28XX:
			sig = new byte[1];
			sig[0] = (byte) 0x83;
			break;

		case SC4WDFW:
			sig = new byte[1];
			sig[0] = (byte) 0x90;
			break;
		case SC2WDFS:
			sig = new byte[1];
			sig[0] = (byte) 0xa0;
			break;
		case SC4WDFG:
			sig = new byte[1];
			sig[0] = (byte) 0xc0;
			break;
		case SC4WDFWP:
			sig = new byte[1];
			sig[0] = (byte) 0xe0;
			break;
		default:
			sig = new byte[1];
			sig[0] = (byte) 0x80;
			break;
		}

		return sig;
	}

	public boolean getIsActualBus() {
	    return isActualBus;
    }

    public void setIsActualBus(boolean isActualBus) {
	    this.isActualBus = isActualBus;
    }

    public int getFirstOut() {
		return firstOut;
	}

	public int getFirstOutDisplay() {
		// Converts to a 1-based number within the level. For example, firstOut 5 shows 6, and
		// firstOut 105 also shows 6.
		return (firstOut >= 100) ? firstOut - 100 + 1 : firstOut + 1;
	}

	public int getNumOut() {
		return numOut;
	}

	public int getIdx() {
		return idx;
	}

	public OpType getOpType() {
		return opType;
	}

	/**
	 * Builds a new live view over the device's node list on each call. It excludes nodes without a
	 * command. A node is included if its start lies in the window, or if its end (outPos plus
	 * output count) lies strictly inside it. For example, with firstOut 16 and numOut 16, a
	 * 4-output node at 14 ends at 18 and is included.
	 */
	public FilteredList<CommandNode> getNodes() {
		return new FilteredList<CommandNode>(getDevice().getNodes(), n -> {
			return n.getCmd() != null
					&& ((n.getOutPos() >= firstOut && n.getOutPos() < (firstOut + numOut)) || ((n.getOutPos()
							+ n.getCmd().getNumOuts() > firstOut) && (n.getOutPos() + n.getCmd().getNumOuts() < (firstOut + numOut))));
		});
	}

	public ShiftCommander getDevice() {
		return device;
	}

	@Override
	public String getDeviceImageUrl() {
		return deviceImageUrl;
	}

	/**
	 * Maps each node output to a window slot and skips slots outside the buffer. For example, a
	 * node at 14 with firstOut 16 skips i=0 and i=1 (slots -2 and -1) and reads slot 0 for i=2.
	 * Bytes are masked to 0..255.
	 */
	private void updateOutputs() {
		for (CommandNode node : getNodes()) {
			for (int i = 0; i < node.getCmd().getNumOuts(); i++) {
				int pos = node.getOutPos() - getFirstOut() + i;
				if (pos >= 0 && pos < outputs.length) {
					node.updateOutput(i, (outputs[pos] & 0xFF));
				}
			}
		}
	}

	public void removeAllNodes() {
		// Removes nodes only after OK. The removal set is this operator's filtered window, not the
		// whole device list.
		Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("CleanDialog"),
				ResourceBundleUtil.getString("ConfirmDialogHeader"),
				String.format(ResourceBundleUtil.getString("CleanScOpDialogText"), getDisplayName()));
		if (option.get() == ButtonType.OK) {
			getDevice().removeNodes(getNodes());

		}
	}

	/**
	 * Returns false on any Throwable after printing it, so a partly written file can remain.
	 */
	public boolean saveConfig(File XMLfile) {
		try {

			ConfigScOperatorFile configFile = new ConfigScOperatorFile();

			configFile.setScOperator(new ConfigScOperator(getName(), getOpType(), 0, getNumOut()));

			ArrayList<ConfigCommandNode> commandNodeList = new ArrayList<>();
			// Node positions are stored relative to firstOut. loadConfig adds its own firstOut
			// back, so a file can be loaded into an operator at a different position.
			getNodes().forEach(node -> commandNodeList.add(new ConfigCommandNode(node.getName(), node.getNodeIdx(),
					node.getOutPos() - getFirstOut(), node.getCmd().getHandlerNr(), node.getDelay())));

			configFile.setListOfCommandNodes(commandNodeList);

			// parse dimm values from device
			ArrayList<ConfigDimmValue> dimmValueList = new ArrayList<>();
			// Exports one dimm value per output in the window, read from the device at absolute
			// positions.
			for (int i = getFirstOut(); i < getFirstOut() + getNumOut(); i++) {
				dimmValueList.add(new ConfigDimmValue((byte) device.getDimmValue(i)));
			}

			configFile.setListOfDimmValues(dimmValueList);

			// These aliases must match the ones in loadConfig, or saved files will not read back.
			// loadConfig also registers the configFile alias.
			LodiXStream xstream = new LodiXStream(new String[] { "org.openjfx.devices.SC.ConfigFile.**" });
			xstream.alias("configScOperatorFile", ConfigScOperatorFile.class);
			xstream.alias("dimmValue", ConfigDimmValue.class);
			xstream.alias("command", ConfigCommandNode.class);
			xstream.alias("scOperator", ConfigScOperator.class);

			xstream.aliasField("network", ConfigFile.class, "configNetwork");
			xstream.aliasField("bus", ConfigFile.class, "configBus");
			xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
			xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
			xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
			xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");

			xstream.aliasField("dimmValues", ConfigScOperatorFile.class, "listOfDimmValues");
			xstream.aliasField("commandList", ConfigScOperatorFile.class, "listOfCommandNodes");

			// Create XML file
			try (FileOutputStream fos = new FileOutputStream(XMLfile)) {
				StringWriter stringWriter = new StringWriter();
				xstream.marshal(configFile, new PrettyPrintWriter(stringWriter));
				// write header first
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
						.getBytes(StandardCharsets.UTF_8));
				// write configuration data
				fos.write(stringWriter.toString().getBytes(StandardCharsets.UTF_8));
			}

			// Serializes the configuration a second time, only for the log.
			log.info(xstream.toXML(configFile));
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Checks sizes, clears this window with the user's consent, renames, re-creates the nodes,
	 * then writes the dimm values. It returns true only if all of these steps complete.
	 */
	public boolean loadConfig(File XMLfile) {
		try {
			LodiXStream xstream = new LodiXStream(new String[] { "org.openjfx.devices.SC.ConfigFile.**" });

			xstream.alias("configFile", ConfigFile.class);
			xstream.alias("configScOperatorFile", ConfigScOperatorFile.class);
			xstream.alias("dimmValue", ConfigDimmValue.class);
			xstream.alias("command", ConfigCommandNode.class);
			xstream.alias("scOperator", ConfigScOperator.class);

			xstream.aliasField("network", ConfigFile.class, "configNetwork");
			xstream.aliasField("bus", ConfigFile.class, "configBus");
			xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
			xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
			xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
			xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");

			xstream.aliasField("dimmValues", ConfigScOperatorFile.class, "listOfDimmValues");
			xstream.aliasField("commandList", ConfigScOperatorFile.class, "listOfCommandNodes");

			ConfigScOperatorFile configFile = (ConfigScOperatorFile) xstream.fromXML(XMLfile);
			// verify data consistence
			if (getNumOut() < configFile.getScOperator().getNumOut()) {
				new MessageWindow().showInformation(ResourceBundleUtil.getString("ConfigFileLoadDialog"), ResourceBundleUtil.getString("ErrorDialogHeader"),
						ResourceBundleUtil.getString("ConfigFileLoadDialogErrorText"), Alert.AlertType.ERROR);
				return false;
			}

			if (getNodes().size() > 0) { // ist noch irgendwas vorhanden?
				Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("ConfigFileLoadDialog"),
						String.format(ResourceBundleUtil.getString("ConfigFileLoadDialogHeader"), XMLfile.getName()),
						ResourceBundleUtil.getString("ConfigFileLoadDialogText"));

				if (option.get() != ButtonType.OK) {
					return false;
				}

				// removeAllNodes shows its own confirmation, so cancelling that second dialog
				// leaves nodes in place. The re-check below then aborts the load.
				removeAllNodes();
				if (getNodes().size() > 0) {
					return false;
				}
			}

			// übernehme Name des Operators
			setName(configFile.getScOperator().getName());

			configFile.getListOfCommandNodes().forEach(cn -> {
				// Keeps the saved address when the device has no node there; otherwise it asks for
				// a free index. A negative index skips that node.
				int nodeIdx = getDevice().getNode(cn.getAddress()) == null ? cn.getAddress()
						: getDevice().getFreeNodeIdx();
				if (nodeIdx >= 0) {
					CommandNode node = new CommandNode(getDevice().getCommand(cn.getCommandHandler()), nodeIdx,
							getFirstOut() + cn.getFirstOut(), cn.getDelay());
					// The node is added to the device before its settings and name are applied.
					getDevice().addNode(node);
					node.setNodeSetting();
					node.setNodeName(cn.getCommandName());
				}
			});

			// Reads exactly the file's output count of dimm entries. A shorter list throws, is
			// caught, and returns false even though the nodes were already added.
			int[] dimmValues = new int[configFile.getScOperator().getNumOut()];
			for (int i = 0; i < dimmValues.length; i++) {
				dimmValues[i] = configFile.getListOfDimmValues().get(i).getDimmValue();
			}
			// Dimm values are written starting at this operator's firstOut, not at zero.
			getDevice().setDimmValues(getFirstOut(), dimmValues.length, dimmValues);
			return true;

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void startProcessUpdate() {
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				recvOutputs();
				Platform.runLater(() -> {
					updateOutputs();
					updateCnt++;
					if (updateCnt >= 5) {
						device.recvNodeState();
						updateCnt = 0;
					}
				});
			}
		}, 100, 100);
	}

	@Override
	public void stopProcessUpdate() {
		if (updateTimer != null) {
			// The field is cleared afterwards, so repeated calls do nothing further.
			updateTimer.cancel();
		}

		updateTimer = null;
	}

	private boolean recvName() {
		// Sends the level and operator index with command byte 0x73. The reply holds a length byte
		// followed by that many single-byte characters. An empty name keeps the type label, and
		// the method returns true whenever any reply arrives.
		byte[] sendData = new byte[2];
		sendData[0] = (byte) (getFirstOut() < 100 ? 1 : 2); // Level
		sendData[1] = (byte) getIdx(); // Operator Idx
		byte[] receiveData;
		if ((receiveData = device.sendPacket((byte) 0x73, sendData, 0)) != null) {
			String name = "";

			for (int i = 0; i < receiveData[0]; i++) {
				name += (char) receiveData[1 + i];
			}

			if (!name.isEmpty()) {
				String n = name;
				Platform.runLater(() -> setName(n));
			}
			return true;
		}

		return false;
	}

	private boolean sendName(String name) {
		// Packs the level, operator index and length, then one byte per character. Characters
		// above 255 and lengths above 255 are cut to their low byte.
		int len = name.length();

		byte[] sendData = new byte[3 + len];
		sendData[0] = (byte) (getFirstOut() < 100 ? 1 : 2); // Level
		sendData[1] = (byte) getIdx(); // Operator Idx
		sendData[2] = (byte) len; // Name len

		for (int i = 0; i < len; i++) {
			sendData[3 + i] = (byte) name.charAt(i);
		}

		if (device.sendPacket((byte) 0x72, sendData, 0) != null) {
			return true;
		}

		return false;
	}

	private boolean recvOutputs() {
		// Sends firstOut as two big-endian bytes followed by the output count. For example,
		// firstOut 260 is sent as 0x01, 0x04. The reply starts with a big-endian count. When the
		// count equals numOut, the bytes from offset 2 are copied directly; otherwise they are
		// read at offset firstOut+i+2.
		byte[] sendData = new byte[3];
		sendData[0] = (byte) (getFirstOut() >> 8);
		sendData[1] = (byte) (getFirstOut() & 0x00FF);
		sendData[2] = (byte) getNumOut();

		byte[] recvData;

		if ((recvData = device.sendPacket((byte) 0x60, sendData, 0)) != null) {
			int nodeCount = (recvData[0] & 0xFF) << 8 | (recvData[1] & 0xFF);

			if (nodeCount == getNumOut()) {
				if (getNumOut() >= 0) {
					System.arraycopy(recvData, 2, outputs, 0, getNumOut());
				}
			} else {
				for (int i = 0; i < getNumOut(); i++) {
					outputs[i] = recvData[getFirstOut() + i + 2];
				}
			}
			return true;
		}

		return false;
	}
}
