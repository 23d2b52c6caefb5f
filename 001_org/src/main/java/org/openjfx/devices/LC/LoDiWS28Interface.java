/*
 * Models one networked lighting interface device for the JavaFX programmer. It exchanges
 * request/reply packets through the inherited sendPacket and keeps a TcpClient for a background
 * event stream. Device state is mirrored into observable lists and JavaFX properties: command
 * handlers, command nodes, bus configuration, per-output dimm values and a simulated clock.
 * recvDeviceSpecificParams is the main refresh path; commands must be loaded before nodes, because
 * each node looks up its handler by number. Setters send a byte frame and most update the local
 * copy only after a non-null reply. Database transfer pairs a sendPacket handshake with FTP
 * download or upload and a pruned backup directory.
 */
package org.openjfx.devices.LC;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.LC.CommandHandler.CommandHandler;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.AboutDeviceController;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.LCBusListController;
import org.openjfx.programmerfx.controller.LoDiWS28InterfaceController;
import org.openjfx.programmerfx.controller.LoDiWS28InterfaceSettingsController;
import org.openjfx.programmerfx.controller.NetworkSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.enums.SwitchType;
import org.openjfx.programmerfx.models.PatternModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.DBUtil;
import org.openjfx.programmerfx.util.DataBase;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.FileUtil;
import org.openjfx.programmerfx.util.FtpClient;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.PatternFileUtil;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.TcpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiWS28Interface extends DeviceObject {

	private static final Logger log = LoggerFactory.getLogger(LoDiWS28Interface.class);
	/**
	 * Shared by every instance and read by getPatternFileUtil and getPattern; recvCommandList
	 * builds its own PatternFileUtil on the same path instead of reusing this one.
	 */
	private static PatternFileUtil p = new PatternFileUtil(Reference.DIR_CONFIG 
														   + File.separator 
														   + Reference.PATTERN_FILE);
	/**
	 * Written only through setCurrent, which posts the change to the FX thread so bound UI nodes
	 * update there.
	 */
	private final FloatProperty currentValue = new SimpleFloatProperty();
	
	/**
	 * Overwritten both by recvNodeList (reply byte 0) and by recvBusConfig (reply byte 7), so
	 * whichever ran last wins.
	 */
	public int globalDelay = 0;

	/**
	 * Sizes dimmValues at field initialisation and bounds every dimm setter and getter; changing
	 * it afterwards would not resize the array.
	 */
	private int maxOutputs = 768;

	/**
	 * Kept as a signed byte; getGlobalDimmValue masks with 0xff, so a stored -56 reads back as
	 * 200.
	 */
	private byte globalDimm = 0;

	private AnchorPane settingsView;
	private LoDiWS28InterfaceSettingsController settings;
	private RootLayoutController rootController;
	private StatusBarController statusbarController;

	/**
	 * Replaced wholesale by recvCommandList, so sorted or filtered views taken earlier keep
	 * pointing at the old list.
	 */
	private ObservableList<CommandHandler> commands = FXCollections.observableArrayList();
	/**
	 * Cleared and refilled by recvNodeList; getFreeNodeIdx sorts it in place, so list order is not
	 * stable.
	 */
	private ObservableList<CommandNode> nodes = FXCollections.observableArrayList();
	/**
	 * One slot per possible one-byte handler number, filled by recvCommandNames and read through
	 * getHandlerName.
	 */
	private String[] handlerNames = new String[256];
	private byte[] dimmValues = new byte[maxOutputs];

	/**
	 * Default until recvBusConfig replaces it with reply byte 5.
	 */
	private byte switchConfig = (byte) 0xfe;
	private byte switchInit = 0;

	private IntegerProperty simuTime = new SimpleIntegerProperty(0);
	private ObjectProperty<Integer> simuSpeedObjectProp = new SimpleObjectProperty<Integer>(1);
    /**
     * Bidirectionally bound to simuSpeedObjectProp, so the object property exposed by
     * simuSpeedProperty and this int view always hold the same value.
     */
    private IntegerProperty simuSpeed = IntegerProperty.integerProperty(simuSpeedObjectProp);
	private BooleanProperty simuTimeStopped = new SimpleBooleanProperty();
	private SimpleIntegerProperty devInfo = new SimpleIntegerProperty();

	private Tab commandNodesView;
	private TabPane folder;
	private AnchorPane commandListView;
	private LCBusListController commandList;
	
	private Timer updateTimer = null;
	private Task<Integer> inputTask;
	/**
	 * Ensures the speed and stopped listeners are registered only once, however often
	 * recvDeviceSpecificParams runs.
	 */
	private boolean simuListenersAdded = false;
	private DatagramSocket inputSocket;

	/**
	 * FTP downloads land in this working-directory file; readDatabase checks its size before
	 * renaming it to targetFile.
	 */
	private File downloadFile = new File("./lodi.db");
	/**
	 * Must be set through setTargetFile before readDatabase, which dereferences it when logging.
	 */
	private File targetFile;
	private String backupDirectory = Reference.DIR_HOME + File.separator + Reference.DIR_BACKUP;

	private RibbonGroup ribbonGroup;

	private int bus1Cnt = 0;
	private int bus1Type = 0;
	private int bus2Cnt = 0;
	private int bus2Type = 0;
	private int decoderAddress = 0;

	private int node = 0;

	private int sensorValue = 0;
	private float voltageValue = 0;

	private boolean initlast = true;

	private int deviceType;

	/**
	 * Single-thread scheduler that stop shuts down.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

	private TcpClient client = null;

	private DataBase db = null;
	/**
	 * Relative to the working directory, like downloadFile.
	 */
	private String databaseName = "." + File.separator + "config" + File.separator + "database.db";

	/**
	 * Sets up the TCP client on the inherited commandPort and opens the local database; a database
	 * failure is only logged and leaves db null.
	 */
	public LoDiWS28Interface(String name, InetAddress ipAddress,
			InetAddress broadcastIP, StatusBarController statusBar, TabPane folder, RootLayoutController root) {
		super(name, ipAddress, broadcastIP, statusBar, root);

		this.folder = folder;
		rootController = root;
		statusbarController = statusBar;

		client = new TcpClient(getIpAddress(), commandPort);

		// createData runs right after opening; any exception from either step lands in the same
		// catch.
		try {
			db = new DataBase(databaseName);
			db.createData();
		}
		catch (Exception e) {
			log.error(String.format("Unable to open database (%s). Error is (%s).",
										databaseName, e.getMessage()));
		}

	}

	/**
	 * Tears down in a fixed order: scheduler, input task and UDP socket first, then a one-byte
	 * sendPacket, then a TCP frame while the connection is still up, and only then the socket
	 * close and super.stop.
	 */
	@Override
	public void stop() {
		executor.shutdown();

		if(inputTask != null)
			inputTask.cancel();
		inputTask = null;
		if(inputSocket != null) {
			log.debug(">> Activate 0");
			inputSocket.close();
			inputSocket = null;
		}

		byte[] sendData = new byte[1];
		sendData[0] = 0;
		// The reply is ignored; only the send matters here.
		sendPacket((byte) 1, sendData, 0);

		// The TCP frame is sent only when connected, and success is logged.
		if (client.isConnected()) {
			sendData = new byte[3];
			sendData[0] = 0x20;
			sendData[1] = 0x0c;
			sendData[2] = (byte) 0xff;

			if (client.sendTcpData(sendData)) {
				log.info(String.format(">> TCP Close connection: ip (%s), port (%s) ... ",
					ipAddress, port));
			}
		}

		client.closeTcpSocket();

		super.stop();
	}

	@Override
	public void createAndAddChild(TreeObject<?> d) { };

	@Override
	public ImageView getIcon() {
		return(new ImageView(Reference.LODI_WS28_ICON));
	}
	
	/**
	 * Starts from the product enum value and overwrites it with reply byte 0 when a reply arrives.
	 * The byte is signed, so a reply of 0x90 yields -112. Called from populateView on the calling
	 * thread.
	 */
	private int recvDeviceType() {

		deviceType = ProductName.LODI_WS28_INTERFACE.getValue();
		byte[] recvData;

		// Unlike the other requests, this one passes 11090 as the third argument instead of 0.
		if ((recvData = sendPacket((byte) 0x0e, null, 11090)) != null && recvData.length > 0) {
			deviceType = recvData[0];
		}
		log.info(String.format("Device type is (%d)", deviceType));

		return deviceType;
	}

	public File getTargetFile() {
		return this.targetFile;
	}

	public void setTargetFile() {
		// For example, a MAC string "aa:bb" gives "./lc_aa:bb.db".
		this.targetFile = new File(String.format("./lc_%s.db", getMacAddress()));
	}

	public int getDeviceType() { return deviceType; }

	@Override
	public int getId() {
		return deviceType;
	}

	@Override
	public byte getTypeIdentifier() {
		// Narrows the int id to one byte, keeping only the low eight bits.
		return (byte)getId();
	}

	@Override
	public int getNetworkType() {
		return NetworkType.TCP.getValue();
	}

	@Override
	public BooleanProperty getNetworkStatus() {
		return null;
	}

	@Override
	public int getStartAddr() {
		return 0;
	}

	@Override
	public int getEndAddr() {
		// Full 16-bit address range.
		return 65535;
	}

	@Override
	public Boolean autoReboot() {
		return true;
	}

	@Override
	public String getProductName() {
		return null;
	}

	@Override
	public Boolean withDHCP() {
		return true;
	}

	@Override
	public Boolean withWLAN() {
		return true;
	}

	@Override
	public List<SidebarModel> routes() {
		List<SidebarModel> list = List.of(new SidebarModel(SidebarModel.bar.SETTINGS, 
										  ResourceBundleUtil.getString("device.settings.text"),
										  "LoDiWS28Interface.fxml", getDeviceImageUrl()), 
										  new SidebarModel(SidebarModel.bar.NETWORK, 
										  ResourceBundleUtil.getString("NetworkSettingsText"),
										  "NetworkSettings.fxml", "icons8-settings-32px.png"));
		return list;
	}

	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
		switch(sidebarModel.getId()) {
			case SETTINGS:
				LoDiWS28InterfaceController loDiWS28InterfaceController = 
					(LoDiWS28InterfaceController) loader.getController();
				loDiWS28InterfaceController.setObject(this);
				break;
			case NETWORK:
				NetworkSettingsController networkSettingsController =
					(NetworkSettingsController) loader.getController();
				networkSettingsController.setObject(this);
				break;
			default:
				AboutDeviceController aboutDeviceController =
					(AboutDeviceController) loader.getController();
				aboutDeviceController.setObject(this);
				break;
		}
	}

	public LoDiWS28InterfaceSettingsController getLoDiLightSettingsController() {
		return settings;
	}

	@Override
	public RootLayoutController getRootController() {
		return this.rootController;
	}
	public int     getBus1Cnt() { return bus1Cnt; }
	public int     getBus2Cnt() { return bus2Cnt; }
	public int     getBus1Type() { return bus1Type; }
	public int     getBus2Type() { return bus2Type; }
	public int     getDecoderAddress() { return decoderAddress; }

	public int getNode() { return node; }

	@Override
	public void populateView(Tab view) {

		try {
			Locale locale = Locale.getDefault();
    		FXMLLoader loader = new FXMLLoader();
    		loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

			if (getRootController().isNewInterfaceModeProperty()) {
				loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
				AnchorPane root = loader.load();

				DashboardController controller = (DashboardController) loader.getController();

				view.setContent(root);
				controller.setObject(this, String.format("%s (%s)", getProductName(), getIpAddress()));
			}
			else {
    			loader.setLocation(MainWindow.class.getResource("LoDiWS28InterfaceSettings.fxml"));
    			settingsView = loader.<AnchorPane>load();
    			settings = loader.getController();

    			view.setContent(settingsView);
    			settings.setObject(this);
			}

			view.setClosable(true);

			recvDeviceType();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void eventReceived(byte cmd, byte[] eventData) {

		log.info(String.format(">> Event %02X, %02X", cmd, eventData[0]));
	}

	@Override
	protected void createMenu() {
		MenuItem removeAllItem = new MenuItem(
				ResourceBundleUtil.getString("RemoveAllCommandNodesKey"));
		removeAllItem.setOnAction(e -> removeAllNodes());

		MenuItem showCommandsItem = new MenuItem(ResourceBundleUtil.getString("ShowCommandsMenu"));
		showCommandsItem.setOnAction(e -> showCommands(folder));

		MenuItem lastPositionItem = new MenuItem(
				ResourceBundleUtil.getString("SCInitSwitchesLast"));
		lastPositionItem.setOnAction(e -> sendInitSwitches(1));

		MenuItem switchAllItem = new MenuItem(
				ResourceBundleUtil.getString("SCInitSwitchesSwitch"));
		switchAllItem.setOnAction(e -> sendInitSwitches(2));

		Menu switchMenu = new Menu(ResourceBundleUtil.getString("SwitchesText"));
		switchMenu.getItems().addAll(lastPositionItem, switchAllItem);

		contextMenu = new ContextMenu();
		contextMenu.getItems().addAll(showCommandsItem,
									  removeAllItem,
									  switchMenu);
	}

	@Override
	public String getObjectType() { return "LoDi-WS28-Interface"; }

	@Override
	public RibbonGroup  getRibbonGroup() {
		return ribbonGroup;
	}

	@Override
	public void setRibbonGroup(RibbonGroup group) {
		ribbonGroup = group;
	}

	@Override
	public RootLayoutController  getRootLayoutController() {
		return rootController;
	}

	@Override
	public String getDeviceImageUrl() {
		return "Devices/LoDi-Shift-Commander.png";
	}

	public LoDiWS28InterfaceSettingsController getLoDiLightControlSettingsController() {
		return settings;
	}

	/**
	 * Masked to 0..255 because the field is a signed byte.
	 */
	public int getSwitchConfig() {
		return switchConfig&0xff;
	}

	public int getSwitchInit() {
		return switchInit&0xff;
	}

	public int getGlobalDelay() {
		return globalDelay;
	}

	public int getGlobalDimmValue() {
		return globalDimm&0xff;
	}

	public ObservableList<CommandNode> getNodes() {
		return nodes;
	}

	/**
	 * Returns a fresh, ascending, non-live list of node indices that skips Group-type nodes.
	 */
	public ObservableList<Integer> getNodeIDs() {
		ObservableList<Integer> ids = FXCollections.observableArrayList();

		for(CommandNode n : nodes) {
			if(n.getCmd().getType() != SwitchType.Group.getValue())
				ids.add(n.getNodeIdx());
		}
		FXCollections.sort(ids);
		return ids;
	}

	/**
	 * Returns a live view over nodes that re-evaluates as nodes changes; nodes without a command
	 * are always excluded. For example, startOut 10 and length 5 include a node whose outPos is
	 * 12.
	 */
	public FilteredList<CommandNode> getNodes(int startOut, int length) {
		return new FilteredList<CommandNode>(nodes, n -> ((n.getCmd() != null) && (((n.getOutPos() >= startOut)
												   && (n.getOutPos()< (startOut+length)))
				                                   || ((n.getOutPos()+n.getCmd().getNumOuts() > startOut))
				                                   && (n.getOutPos()+n.getCmd().getNumOuts() < (startOut+length)))));

	}

	/**
	 * Linear search by node index, not by list position; returns null when no node matches.
	 */
	public CommandNode getNode(int nodeIdx) {
		for (int i=0; i<nodes.size(); i++) {
			if(nodes.get(i).getNodeIdx() == nodeIdx)
				return nodes.get(i);
		}
		return null;
	}

	/**
	 * Builds a new node with the same command, index, output position, delay, dimm value and addr,
	 * and a final argument of 0. The copy is not added to nodes.
	 */
	public CommandNode cloneNode(int nodeIdx) {
		CommandNode node = getNode(nodeIdx);

		if(node == null)
			return null;

		return new CommandNode(node.getCmd(), node.getNodeIdx(), node.getOutPos(),
							   node.getDelay(), node.getDimmValue(), node.getAddr(), 0);
	}

	/**
	 * Depends on current list order, which getFreeNodeIdx may have changed by sorting.
	 */
	public CommandNode getFirstNode() {
		for (int i=0; i < nodes.size(); i++) {
			if(nodes.get(i).getCmd().getType() != SwitchType.Group.getValue())
					return nodes.get(i);
		}
		return null;
	}

	/**
	 * Matches by handler number and returns the first hit, or null.
	 */
	public CommandHandler getCommand(int idx) {
		for(CommandHandler cmd : commands) {
			if(cmd.getHandlerNr() == idx)
				return cmd;
		}
		return null;
	}

	/**
	 * Sorted by name, then filtered by type; both are views over the commands list as it is at
	 * call time.
	 */
	public FilteredList<CommandHandler> getCommands(int type) {
		return new FilteredList<CommandHandler>(
				commands.sorted(Comparator.comparing(CommandHandler::getName)),
				p -> p.getType() == type);
	}

	public ObservableList<CommandHandler> getCommands() {
		return commands.sorted(Comparator.comparing(CommandHandler::getName));
	}

	/**
	 * Looks for an operator in the first child whose output range covers the node's whole span,
	 * then tries the second child if there is one. For example, firstOut 0 with numOut 10 covers a
	 * node at outPos 4 with 3 outs, because 0<=4 and 10>=7. Needs at least one child, since
	 * getItems().get(0) is read first.
	 */
	public LCOperator getOperator(CommandNode node) {
		FilteredList<LCOperator> ops = new FilteredList<LCOperator>(((TreeObject) getItems().get(0)).getItems(),
				o -> ((o.getFirstOut() <= node.getOutPos()) && (o.getFirstOut()+o.getNumOut() >= node.getOutPos()+node.getCmd().getNumOuts())));

		if(ops.size() > 0)
			return ops.get(0);

		if(getItems().size() < 2)
			return null;

		ops = new FilteredList<LCOperator>(((TreeObject) getItems().get(1)).getItems(),
				o -> ((o.getFirstOut() <= node.getOutPos()) && (o.getFirstOut()+o.getNumOut() >= node.getOutPos()+node.getCmd().getNumOuts())));

		if(ops.size() > 0)
			return ops.get(0);

		return null;
	}

	/**
	 * Returns 0..254 minus every index already used by a node, as a new list.
	 */
	public ObservableList<Integer> getFreeAddresses() {
		ObservableList<Integer> addrs = FXCollections.observableArrayList();

		addrs.addAll(IntStream.rangeClosed(0, 254)
			    .boxed()
			    .collect(Collectors.toList()));

		nodes.stream().mapToInt(node -> node.getNodeIdx());
		addrs.removeAll(nodes.stream().mapToInt(node -> node.getNodeIdx()).boxed().collect(Collectors.toList()));
		return addrs;
	}

	/**
	 * Sorts nodes by index in place, then walks them, bumping idx on each match. Indices 0,1,3
	 * give 2; duplicates 0,0,1 also give 2. If 0..254 are all taken, idx reaches 255 and -1 is
	 * returned.
	 */
	public int getFreeNodeIdx() {

		Collections.sort(nodes, (CommandNode o1, CommandNode o2) -> o1.getNodeIdx()-o2.getNodeIdx());

		int idx = 0;

		for (int i=0; i<nodes.size(); i++)
			if(nodes.get(i).getNodeIdx() == idx) idx++;

		if(idx < 255)
			return idx;

		return -1;
	}

	/**
	 * Duplicate check uses CommandNode equality.
	 */
	public void addNode(CommandNode node) {
		if(!nodes.contains(node))
			nodes.add(node);
	}

	public TabPane getFolder() {
		return folder;
	}

	public PatternFileUtil getPatternFileUtil() {
		return p;
	}

	public PatternModel getPattern(Integer id) {
		return p.getPattern(id);
	}

	public IntegerProperty simuTimeProperty() { return simuTime; }
	public Integer getSimuTime() { return simuTime.getValue(); }
	/**
	 * Negative values become 0, and values above 12*60*60 = 43200 also become 0. The value is then
	 * sent to the device immediately on the calling thread.
	 */
	public void setSimuTime(Integer value) {
		if(value < 0)
			value = 0;
		if(value > 12*60*60)
			value = 0;
		simuTime.setValue(value);

		sendSimuTime();
	}
	public IntegerProperty getDevInfo() { return devInfo; }

	public BooleanProperty simuTimeStoppedProperty() { return simuTimeStopped; }
	public Boolean getSimuTimeStopped() { return simuTimeStopped.getValue(); }
	    void setSimuTimeStopped(boolean value) { simuTimeStopped.set(value); }

    public ObjectProperty<Integer> simuSpeedProperty() { return simuSpeedObjectProp; }
    public Integer getSimuSpeed() { return simuSpeed.getValue(); }
    public void setSimuSpeed(Integer value) { simuSpeed.setValue(value); }

	public final FloatProperty currentProperty() { return currentValue; }
	public final Float getCurrent() { return currentProperty().get(); }
	/**
	 * Posts to the FX thread, so getCurrent called right afterwards may still return the old
	 * value.
	 */
	public final void setCurrent(Float value) {

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				currentProperty().set(value);
			}
		});
	}
	/**
	 * Last value computed by the TCP input task from the device-info event.
	 */
	public final Float getVoltage() { return voltageValue; }

	/**
	 * Sends on a new thread each time, so listeners fired on the FX thread do not wait for the
	 * reply.
	 */
	public void updateSimuSpeed() {
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {

				sendSimuSpeed();

				return 0;
			}
		};
		new Thread(task).start();
	}

	/**
	 * Passes the live nodes list, which removeNodes empties one element at a time.
	 */
	public void removeAllNodes() {

		Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("CleanDialog"),
								   ResourceBundleUtil.getString("ConfirmDialogHeader"),
								   String.format(ResourceBundleUtil.getString("CleanScOpDialogText"), getDisplayName()));
		if (option.get() == ButtonType.OK)
			removeNodes(nodes);
	}

	/**
	 * Creates the command list tab once and reuses it on later calls. Closing the tab removes it
	 * from its pane and nulls the field on the FX thread, so the next call builds a fresh one. The
	 * tab is selected in every case.
	 */
	public void showCommands(TabPane folder) {

		if (commandNodesView == null) {
    		commandNodesView = new Tab(ResourceBundleUtil.getString("CommandNodeList").replace("_", ""));
    		folder.getTabs().add(commandNodesView);

    		commandNodesView.setOnClosed(e1 -> {
    			Platform.runLater(new Runnable() {
    				@Override
    				public void run() {
    			    	if (commandNodesView != null) {
    			    		if(commandNodesView.getTabPane() != null &&
    			    		   commandNodesView.getTabPane().getTabs() != null &&
    			    		   commandNodesView.getTabPane().getTabs().contains(commandNodesView))
    			    			commandNodesView.getTabPane().getTabs().remove(commandNodesView);

    			    		commandNodesView = null;
    			    	}
    				}
    			});
    		});
    		try {
    			Locale locale = Locale.getDefault();
        		FXMLLoader loader = new FXMLLoader();
        		loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

               	loader.setLocation(MainWindow.class.getResource("LCBusList.fxml"));
               	commandListView = loader.<AnchorPane>load();

               	commandList = loader.<LCBusListController> getController();
               	commandNodesView.setContent(commandListView);

               	commandNodesView.setClosable(true);
            } catch (IOException e) {
               e.printStackTrace();
            }

    		commandList.setObject(this);
			commandNodesView.setUserData(this);
    	}
		folder.getSelectionModel().select(commandNodesView);
	}

	/**
	 * Sends a 4-byte frame, then reads length-prefixed frames until cancelled. Frames starting
	 * 0x21 are skipped, and 0x22 0x3f frames carry connection strength and a sensor reading. Any
	 * exception while parsing ends the task with 1; recvDeviceSpecificParams starts a new task
	 * once isDone reports true.
	 */
	private void startTcpInputTask() {
        inputTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
				byte[] sendData = new byte[4];
				byte[] recvData = null;
				int length = 0;

				sendData[0] = 0x20;
				sendData[1] = 0x01;
				sendData[2] = 0x00;
				sendData[3] = 0x01;
				client.sendTcpData(sendData);

				while (!isCancelled()) {
					length = client.readPacketLen();

					// Zero-length reads are skipped without reading any payload.
					if (length == 0)
						continue;
					recvData = client.readTcpExact(length);

					try {
						if (recvData[0] == (byte)0x21) {
							continue;
						}
						else if (recvData[0] == (byte)0x22 && recvData[1] == (byte)0x3f) {
							String logMsg = String.format("<< EVT DEVINFO (%02X): ", recvData[1]);

							for (int i=0; i<length; i++)
								logMsg += String.format("%02X ", recvData[i]);
							log.debug(logMsg);

							// High byte is taken signed, then the masked low byte is ORed in.
							int wifiStrength = recvData[4] << 8;
							wifiStrength |= recvData[5] & 0xff;
							setConnectionType(wifiStrength);

							sensorValue = recvData[6] << 8;
							sensorValue |= recvData[7] & 0xff;
							// The raw value is scaled against 1024 steps of 5.0; raw 512 gives
							// 2.5, and the current set below is 2.5*0.75 = 1.875.
							voltageValue = (float) ((float) sensorValue/1024 * 5.0);

							setCurrent((float)(voltageValue*0.75));
						}
					}
					catch(Exception e) {
    					log.warn(String.format("Unable to receive data. Exception is (%s).", e.getMessage()));
    					return 1;
    				}
				}
				return 0;
            }
        };
        log.info(String.format("Start input task (%s:%s) ...", getName(), getIpAddress()));
        new Thread(inputTask).start();
	}

	@Override
	public boolean recvDeviceSpecificParams() {

		if (inputTask == null || inputTask.isDone())
			startTcpInputTask();
		recvCommandList();
		recvNodeList();
		recvNodeNames();
		recvNodeState();

		if (!simuListenersAdded) {
			simuListenersAdded = true;
			simuSpeed.addListener((o, ov, nv) -> updateSimuSpeed());
			simuTimeStopped.addListener((o, ov, nv) -> updateSimuSpeed());
		}

	    if (recvBusConfig()) {

	    	// Bus children are rebuilt on the FX thread from the counts just received; a lone bus
	    	// 1 gets the LED bus label.
	    	Platform.runLater(() -> {
		    	getItems().clear();

		    	if(bus1Cnt > 0) {
		    		LCBusObject bus1 = new LCBusObject(ResourceBundleUtil.getString("Bus1SettingsText"),
		    										   1, bus1Type, this);
		    		getItems().add(bus1);

		    		if(bus2Cnt == 0)
		    			bus1.setName(ResourceBundleUtil.getString("LedBusSettingsText"));
				}
				if(bus2Cnt > 0) {
		    		LCBusObject bus2 = new LCBusObject(ResourceBundleUtil.getString("Bus2SettingsText"),
		    				2, bus2Type, this);
		    		getItems().add(bus2);
				}
	    	});

	    	return true;
		}

		return false;
	}

	/**
	 * Clears nodes first, so a failed request leaves the list empty. The reply holds a delay byte,
	 * a count byte, then 5-byte records: output position high and low, handler number, delay, and
	 * a byte passed as the last constructor argument. A record's position i becomes its node
	 * index, and records with an unknown handler are skipped, which leaves gaps.
	 */
	public Boolean recvNodeList() {

		byte[] sendData = new byte[1];
		nodes.clear();
		sendData[0] = 1;

		byte[] receiveData;

		if ((receiveData = sendPacket((byte) 0x66, sendData, 0)) != null && receiveData.length >= 2) {
			int recPos = 2;

			globalDelay = receiveData[0]&0xff;

			int nodeCount = receiveData[1]&0xff;
			int recLen = 5;
			log.info(String.format("Nodes (%d), Length (%d)", nodeCount, receiveData.length));

			// A node count of 0 with a full-size reply means 256 nodes
			if (nodeCount == 0 && receiveData.length == 2+recLen*256)
				nodeCount = 256;

			for (int i=0; i<nodeCount; i++) {
				// Stops at the last complete record when the reply is truncated. With count 3 the
				// reply needs 2+15 = 17 bytes, and record 1 occupies bytes 7..11.
				if (recPos + recLen*(i+1) > receiveData.length)
					break;
				CommandHandler cmd = getCommand(receiveData[recPos + recLen*i + 2]&0xff);

				if(cmd != null) {
		    		try {
		    			nodes.add(new CommandNode(cmd,
		    								  i,
		    								  ((receiveData[recPos + recLen*i]&0xff)<<8)
		    								  | (receiveData[recPos + recLen*i+1]&0xff),
		    								  receiveData[recPos + recLen*i + 3]&0xff,
		    								  0,
		    								  0,
		    								  receiveData[recPos + recLen*i + 4]&0xff));
		    		}
		    		catch(Exception e) {
		    			log.warn(String.format("Unable to add node (%d), Exception is (%s) ...",
		    					i, e.getMessage()));
		    		}
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Requests names in batches of at most 32 node indices; 70 nodes go out as 32, 32 and 6. Each
	 * request starts with its batch size. The reply is a count followed by length-prefixed names,
	 * which are mapped back by list position lastPos+j and set on the FX thread. The method stops
	 * with false at the first failed batch, although names from earlier batches are already
	 * posted.
	 */
	public boolean recvNodeNames() {
		int i = 0;

		int lastPos = 0;

		while (i < nodes.size()) {
			int idx = 1;
			byte[] sendData = new byte[1 + Math.min(32, nodes.size()-lastPos)];

			while (i < nodes.size() && (i-lastPos) < 32) {
				sendData[idx++] = (byte) nodes.get(i).getNodeIdx();
				i++;
			}
			sendData[0] = (byte) (i-lastPos);

			byte[] receiveData;
			if ((receiveData = sendPacket((byte) 0x71, sendData, 0)) != null) {
				int recIdx = 1;

				for (int j=0; recIdx < receiveData.length && j<receiveData[0]; j++) {
					String newName = "";
					int charCnt = receiveData[recIdx++];

					for (int k=0; k<charCnt && recIdx < receiveData.length; k++)
						newName += (char)receiveData[recIdx++];

					if(lastPos+j < nodes.size()) {
						String nName = newName;
						int pos = lastPos+j;
						Platform.runLater(() -> nodes.get(pos).setName(nName));
					}
				}
			}
			else
				return false;
			lastPos = i;
		}

		return true;
	}

	/**
	 * Reply byte 0 is the script length and the following bytes its characters. The script is set
	 * on the calling thread. A reply shorter than its length prefix throws inside the try and
	 * yields false.
	 */
	public boolean recvNodeScript(CommandNode node) {

		byte[] sendData = new byte[2];

		try {
			sendData[0] = 1;
			sendData[1] = (byte)node.getNodeIdx();

			byte[] receiveData;

			if ((receiveData = sendPacket((byte) -128, sendData, 0)) != null) {
				String newScript = "";
				int charCnt = receiveData[0];

				for (int i=0; i<charCnt; i++)
					newScript += (char)receiveData[1 + i];

				node.setScript(newScript);
			}
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Single-node form of the name request; the name length is read from reply byte 1 and the
	 * characters from byte 2 onward, bounded by the reply length.
	 */
	public boolean recvNodeName(CommandNode node) {

		byte[] sendData = new byte[2];

		sendData[0] = 1;
		sendData[1] = (byte)node.getNodeIdx();

		byte[] receiveData;
		if ((receiveData = sendPacket((byte) 0x71, sendData, 0)) != null) {
			String newName = "";

			for (int i=0; 2 + i < receiveData.length && i<receiveData[1]; i++)
				newName += (char)receiveData[2 + i];

			String nName = newName;
			Platform.runLater(() -> node.setName(nName));

			return true;
		}

		return false;
	}

	/**
	 * Reply byte 0 is a node count and byte 1+idx the state of node idx. Nodes whose index is at
	 * or beyond that count keep their previous state, and states are set on the calling thread.
	 */
	public Boolean recvNodeState() {

		byte[] receiveData;
		if ((receiveData = sendPacket((byte) 0x6a, null, 0)) != null && receiveData.length > 0) {
			int nodeCount = receiveData[0]&0xff;
			for(CommandNode node : nodes) {
				if (node.getNodeIdx() < nodeCount && 1 + node.getNodeIdx() < receiveData.length)
					node.setState(receiveData[1 + node.getNodeIdx()]);
			}
			return true;
		}
		return false;
	}

	/**
	 * Fetches scripts only for Group-type nodes; a false result from a single recvNodeScript call
	 * is not checked.
	 */
	public Boolean recvNodeScripts() {
		try {
			for(CommandNode node : nodes) {

				if (node.getCmd().getType() == SwitchType.Group.getValue()) {
					recvNodeScript(node);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Byte 0 is the global dimm value and bytes 1.. map to outputs 0.. in order. A shorter reply
	 * leaves the higher outputs unchanged; one longer than maxOutputs+1 returns false after
	 * globalDimm has already been taken.
	 */
	public boolean recvDimmValues() {

		byte[] receiveData;
		if ((receiveData = sendPacket((byte) 0x6e, null, 0)) != null && receiveData.length > 0) {
			globalDimm = receiveData[0];

			if (receiveData.length > maxOutputs + 1)
				return false;

			for(int i=0; i<maxOutputs && 1+i < receiveData.length; i++)
				dimmValues[i] = receiveData[1+i];

			return true;
		}
		return false;
	}

	/**
	 * Builds the command list from the local pattern file rather than from the device, replacing
	 * commands. Image loading and a pass of getName over every command then run on two separate
	 * threads. Always returns true.
	 */
	public Boolean recvCommandList() {

		commands = new PatternFileUtil(Reference.DIR_CONFIG
									+ File.separator
									+ Reference.PATTERN_FILE).getCommandList(this);

		Task<Integer> task1 = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				commands.forEach(command -> command.loadImage());
				return 0;
			}
		};
		new Thread(task1).start();

		Task<Integer> task2 = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				commands.forEach(command -> command.getName());
				return 0;
			}
		};
		new Thread(task2).start();

		return true;
	}

	/**
	 * Device-based variant: reply byte 0 is a count followed by 5-byte records passed straight to
	 * the CommandHandler constructor. Entries are appended to the current commands list without
	 * clearing it first.
	 */
	public Boolean _recvCommandList() {

	    byte[] sendData = new byte[1];
	    int recPos, recLen;

	    recPos = 1;
	    recLen = 5;

	    sendData[0] = 1;

	    byte[] receiveData;
	    if ((receiveData = sendPacket((byte) 0x61, sendData, 0)) != null && receiveData.length > 0) {
		    int commandCount = receiveData[0]&0xff;

			for(int i=0; i<commandCount; i++) {
				if (recPos + recLen*(i+1) > receiveData.length)
					break;
				commands.add(new CommandHandler(this,
						receiveData[recPos + recLen*i]&0xff,
						receiveData[recPos + recLen*i+1]&0xff,
						receiveData[recPos + recLen*i+2]&0xff,
						receiveData[recPos + recLen*i+3]&0xff,
						receiveData[recPos + recLen*i+4]&0xff));
			}

			Task<Integer> task1 = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					commands.forEach(command -> command.loadImage());
					return 0;
				}
			};
			new Thread(task1).start();

			Task<Integer> task2 = new Task<Integer>() {
				@Override
				protected Integer call() throws Exception {
					commands.forEach(command -> command.getName());
					return 0;
				}
			};
			new Thread(task2).start();

			return true;
		}
		return false;
	}

	/**
	 * Returns "" when there is no reply. ISO-8859-1 maps each byte to exactly one char, so the
	 * name has nameLen characters.
	 */
	public String recvCommandName(int handlerNr) {

	    byte[] sendData = new byte[1];

		sendData[0] = (byte)handlerNr;

		byte[] receiveData;
		if ((receiveData = sendPacket((byte) 0x62, sendData, 0)) != null) {
			String cName = "";
			// Clamps the length byte to the bytes actually present: a length of 10 in a 6-byte
			// reply gives 5 characters, and a negative length gives 0.
			int nameLen = receiveData.length > 0 ? Math.max(0, Math.min(receiveData[0], receiveData.length - 1)) : 0;
			byte[] byteName = new byte[nameLen];
			int i = 2;

			for(i = 0; i < nameLen; i++)
				byteName[i] = receiveData[i+1];

			try {
				cName = new String(byteName, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return cName;
		}
		return "";
	}

	/**
	 * Requests handler numbers from..to as single bytes. The reply is a run of records, each
	 * holding a handler index, a length and the name bytes, and each record fills handlerNames.
	 * Parsing stops at a truncated record or a negative length. The string returned is always "";
	 * callers read the names through getHandlerName.
	 */
	public String recvCommandNames(int from, int to) {

	    byte[] sendData = new byte[2];

		sendData[0] = (byte)from;
		sendData[1] = (byte)to;

		byte[] receiveData;

		if ((receiveData = sendPacket((byte) 0x7a, sendData, 0)) != null) {

			String cName = "";
			int pos = 0;

			for(int i=from; i<to; i++) {
				if (pos + 2 > receiveData.length)
					break;
				int handlerIdx = receiveData[pos++]&0xff;
				int len        = receiveData[pos++];
				if (len < 0 || pos + len > receiveData.length)
					break;
				byte[] byteName = new byte[len];

				for(int j=0; j<len; j++)
					byteName[j] = receiveData[pos++];

				try {
					cName = new String(byteName, "ISO-8859-1");
					handlerNames[handlerIdx] = cName;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	public String getHandlerName(int idx) {
		// Rejects indices outside 0..255 with null; slots never filled are also null.
		if(idx < 0 || idx > 255)
			return null;
		else
			return handlerNames[idx];
	}

	/**
	 * Bytes 0..1 hold the time, big-endian. A zero in byte 2 means stopped, with the speed in byte
	 * 3 (or 1 if absent); otherwise byte 2 is the speed. For example, 01 2C 00 04 gives time 300,
	 * stopped, speed 4. The updates run on the FX thread and can fire the speed listeners, which
	 * send the speed back to the device.
	 */
	public boolean recvSimuTime() {
	    byte[] receiveData;
	    if ((receiveData = sendPacket((byte) 0x78, null, 0)) != null && receiveData.length >= 3) {

	    	Platform.runLater(() -> {
				simuTime.set((((int) receiveData[0] & 0xff) << 8) | ((int) receiveData[1] & 0xff));
		    	if(receiveData[2] == (byte) 0) {
		    		simuTimeStopped.set(true);

		    		if(receiveData.length > 3)
		    			simuSpeed.set(receiveData[3]&0xff);
		    		else
		    			simuSpeed.set(1);
		    	}
		    	else {
		    		simuTimeStopped.set(false);
					simuSpeed.set(receiveData[2]&0xff);
		    	}
	    	});

	    	return true;
		}

		return false;
	}

	/**
	 * The frame is the 0xaa 0x55 header, the value and an entry count of 0; the local copy changes
	 * only after a non-null reply.
	 */
	public boolean setGlobalDimmValue(int globalDimmValue) {

	    byte[] sendData = new byte[4];
		int i = 0;

		sendData[i++] = (byte) 0xaa;
		sendData[i++] = 0x55;
		sendData[i++] = (byte) globalDimmValue;
		sendData[i++] = 0;

		if (sendPacket((byte) 0x6f, sendData, 0) != null) {
			globalDimm = (byte) (globalDimmValue&0xff);
			return true;
		}
		return false;
	}

	public int getDimmValue(int out) {
		// Outputs at or beyond maxOutputs read as 0.
		if(out >= maxOutputs)
			return 0;
		else
			return dimmValues[out]&0xff;
	}

	/**
	 * One-entry frame: header, current global value, count 1, node as 16-bit big-endian, then the
	 * value.
	 */
	public boolean setDimmValue(int node, int value) {

		byte[] sendData = new byte[7];

		sendData[0] = (byte) 0xaa;
		sendData[1] = 0x55;
		sendData[2] = globalDimm;
		sendData[3] = 1;
		sendData[4] = (byte) ((node >> 8)&0xff);
		sendData[5] = (byte) (node&0xff);
		sendData[6] = (byte) value;

		if (sendPacket((byte) 0x6f, sendData, 0) != null)
			return true;

		return false;
	}

	/**
	 * The frame is a 4-byte header plus 3 bytes per entry. firstOut 300 with numOut 2 yields
	 * entries 01 2C v0 and 01 2D v1. The local cache is written while entries are built, before
	 * the send result is known.
	 */
	public boolean setDimmValues(int firstOut, int numOut, int[] values) {

		if(firstOut + numOut > maxOutputs)
			return false;

		int i = 0;
		int idx = 0;
		byte[] sendData = new byte[4 + 3*numOut];

		sendData[i++] = (byte) 0xaa;
		sendData[i++] = 0x55;
		sendData[i++] = globalDimm;
		sendData[i++] = (byte) (numOut&0xff);

		while (idx < numOut) {
			dimmValues[firstOut + idx] = (byte) (values[idx]&0xff);
			sendData[i++] = (byte) ((firstOut + idx >> 8)&0xff);
			sendData[i++] = (byte) ((firstOut + idx)&0xff);
			sendData[i++] = (byte) values[idx++];
		}

		if (sendPacket((byte) 0x6f, sendData, 0) != null)
			return true;

		return false;
	}

	/**
	 * Each entry's output number is its array index. 768 values go out as frames of 255, 255, 255
	 * and 3. An empty array still sends one header-only frame with count 0.
	 */
	public boolean setDimmValues(byte[] dimmValues) {

		if(dimmValues.length > maxOutputs)
			return false;

		int i = 0;
		int idx = 0;
		// Entries go out in frames of at most 255, so the one-byte count always matches.
		do {
			int count = Math.min(255, dimmValues.length - idx);
			byte[] sendData = new byte[4 + 3*count];

			i = 0;
			sendData[i++] = (byte) 0xaa;
			sendData[i++] = 0x55;
			sendData[i++] = globalDimm;
			sendData[i++] = (byte) (count&0xff);

			// Here an entry's output is its array index, sent as high and low byte.
			while (i < sendData.length) {
				this.dimmValues[idx] = (byte) (dimmValues[idx]&0xff);
				sendData[i++] = (byte) ((idx >> 8)&0xff);
				sendData[i++] = (byte) (idx&0xff);
				sendData[i++] = (byte) dimmValues[idx++];
			}

			if (sendPacket((byte) 0x6f, sendData, 0) == null) {
				return false;
			}
		} while (idx < dimmValues.length);
		return true;
	}

	/**
	 * Copies from the local cache, so the values are those from the last receive or set. Equal src
	 * and dst, or a source range past maxOutputs, return true without sending; the destination
	 * range is checked in setDimmValues.
	 */
	public boolean copyDimmValues(int dst, int src, int len) {

		if (src == dst || (src+len) > maxOutputs)
			return true;

		int newDimmValues[] = new int[len];

		for(int i = 0; i < len; i++)
			newDimmValues[i] = dimmValues[src+i];

		return setDimmValues(dst, len, newDimmValues);
	}

	/**
	 * Works only on local objects and sends nothing to the device; the node's name and settings
	 * are cleared after it leaves the list.
	 */
	public void removeNode(CommandNode node) {

		if(node == null || node.getCmd() == null)
			return;

		nodes.remove(node);
	    node.setNodeName("");
	    node.setNodeSetting(null, 0, 0);
	}

	/**
	 * Always takes the first element, so it also works when passed the live nodes list, which
	 * removeNode already shrinks.
	 */
	public void removeNodes(List<CommandNode> nodes) {

		while (!nodes.isEmpty()) {
			CommandNode node = nodes.get(0);
			removeNode(node);
			nodes.remove(node);
		}
	}

	/**
	 * Sends the time as 16-bit big-endian; setSimuTime caps it at 43200, which fits.
	 */
	public boolean sendSimuTime() {

	    byte[] sendData = new byte[2];
		log.info(String.format("simuTime (%d)", simuTime.get()));
		sendData[0] = (byte) (simuTime.get()>>8);
		sendData[1] = (byte) (simuTime.get()&0xff);

		if (sendPacket((byte) 0x77, sendData, 0) != null) {
			return true;
		}
		return false;
	}

	public boolean sendSimuSpeed() {

	    byte[] sendData = new byte[1];
		// A stopped clock sends speed 0, the same convention recvSimuTime uses for a stopped
		// reply.
		byte speed = (byte) ((simuTimeStopped.get()) ? 0 : simuSpeed.get()&0xff);

		log.info(String.format("simuSpeed (%d)", speed));
		sendData[0] = speed;

		if (sendPacket((byte) 0x76, sendData, 0) != null) {
			return true;
		}
		return false;
	}

	public boolean sendInitSwitches(int mode) {

	    byte[] sendData = new byte[1];

		sendData[0] = (byte) mode;

		if (sendPacket((byte) 0x79, sendData, 0) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Needs at least 9 reply bytes: the two bus counts and types, switch init, switch config,
	 * global dimm, global delay and device info. decoderAddress is not part of this reply and
	 * changes only in sendBusConfig.
	 */
	private boolean recvBusConfig() {
		byte[] recvData;

		if ((recvData = sendPacket((byte) 0x35, null, 0)) != null && recvData.length >= 9) {

			bus1Cnt      = recvData[0]&0xff;
			bus1Type     = recvData[1]&0xff;
			bus2Cnt      = recvData[2]&0xff;
			bus2Type     = recvData[3]&0xff;
			switchInit   = recvData[4];
			switchConfig = (byte) (recvData[5]&0xff);
			globalDimm   = (byte) (recvData[6]&0xff);
			globalDelay  = recvData[7]&0xff;
			devInfo.set(recvData[8]&0xff);

			return true;
		}
		return false;
	}

	/**
	 * The 13-byte frame mirrors recvBusConfig's order and adds the decoder address as 16-bit
	 * big-endian at the end. Children are marked LOADING during the call and LOADED on both
	 * outcomes. On success everything is re-read synchronously through recvDeviceSpecificParams.
	 */
	public boolean sendBusConfig(int bus1Cnt, int bus1type, int bus2Cnt, int bus2type, int decoderAddress,
								 int switchInit, int switchConfig, int globalDimmValue, int globalDelay,
								 int devInfo) {

		byte[] sendData = new byte[13];

		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);

		sendData[0]  = (byte) 0xaa;
		sendData[1]  = 0x55;
		sendData[2]  = (byte) (bus1Cnt&0xff);
		sendData[3]  = (byte) bus1type;
		sendData[4]  = (byte) (bus2Cnt&0xff);
		sendData[5]  = (byte) bus2type;
		sendData[6]  = (byte) switchInit;
		sendData[7]  = (byte) switchConfig;
		sendData[8]  = (byte) globalDimmValue;
		sendData[9]  = (byte) globalDelay;
		sendData[10] = (byte) devInfo;
		sendData[11] = (byte) (decoderAddress>>8);
		sendData[12] = (byte) (decoderAddress&0xff);

		if (sendPacket((byte) 0x37, sendData, 0) != null) {
			this.decoderAddress = decoderAddress;
			recvDeviceSpecificParams();

            setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);

			return true;
		}
		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
		return false;
	}

	/**
	 * The handshake reply gives the size as 32-bit big-endian when it has 4 or more bytes,
	 * otherwise 16-bit; 00 01 00 00 gives 65536. The local database connection is dropped before
	 * the file is replaced. An existing target file is moved into the backup directory under a
	 * timestamped .bak name after older backups are pruned. The download must match the announced
	 * size exactly before it is renamed into place.
	 */
	public boolean readDatabase() {
		byte[] sendData = new byte[1];
		byte[] recvData;
		long dbSize = 0;

		sendData[0] = 3;
		if ((recvData = sendPacket((byte) 0xde, sendData, 11092)) != null) {
	    	if (recvData.length > 3)
	    		dbSize = (recvData[0]&0xff)<<24 | (recvData[1]&0xff)<<16
	    			   | (recvData[2]&0xff)<<8 | recvData[3]&0xff;
	    	else if (recvData.length > 1)
	    		dbSize = (recvData[0]&0xff)<<8 | recvData[1]&0xff;
	    	log.info(String.format("Reading database (%s) with current size (%d) ...",
	    							targetFile.getPath().toString(), dbSize));

			try {
				DBUtil.dbDisconnect();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// With a size of 0, no file is touched and true is returned.
			if(dbSize > 0) {
		    	try {
		    		DirUtil.mkdir(backupDirectory);

					if(targetFile.exists()) {
						try {
							FileUtil.getSortedFilesByDateCreated(Paths.get(backupDirectory), null, true)
								.forEach(f -> log.info(String.format("File (%s) in backup directory",
									f.toFile().getName())));

							// The count passed for pruning .bak files is 9.
							FileUtil.deleteOldFiles(Paths.get(backupDirectory), ".bak", 9);
						}
						catch(Exception e) {
							log.warn(String.format("Unable to cleanup backup directory (%s). Unexpected error (%s) ...",
									backupDirectory, e.getMessage()));
						}

						log.info(String.format("Database file (%s) already exists. moving to backup ...", targetFile.getPath().toString()));
						String out = new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date());
						String fileName = FileUtil.removeFileExtension(targetFile.getPath(), false);
						try {
							Files.move(Paths.get(targetFile.getPath()),
								   Paths.get(String.format("%s/%s_%s.bak", backupDirectory, fileName, out)), StandardCopyOption.REPLACE_EXISTING);
						} catch(Exception e) {
							log.warn(String.format("Unable to move database file (%s) backup directory. Unexpected error (%s) ...",
							 targetFile.getPath().toString(), e.getMessage()));
						}
					}
					FtpClient ftp = new FtpClient(statusbarController,
							getIpAddress(), "lokstore", "<FTP_PASSWORD>", "", "", null);
					ftp.download("lodi.db");

					// A size mismatch deletes any existing target file and returns false.
					if (dbSize == Files.size(downloadFile.toPath())) {
						if(downloadFile.renameTo(targetFile))
							log.info(String.format("File (%s) with size (%s) has been succesffully transfered.",
								targetFile.getPath().toString(), Files.size(targetFile.toPath())));
						else {
							log.warn(String.format("Unable to rename file (%s) to (%s).",
								downloadFile.getPath().toString(), targetFile.getPath().toString()));
							return false;
						}
					} else {
						log.warn(String.format("Unable to read file (%s) with size (%s). Size of the new file is (%d).",
						targetFile.getPath().toString(), dbSize, Files.size(downloadFile.toPath())));

						if(targetFile.exists())
							targetFile.delete();
						return false;
					}
		    	}
		    	catch(Exception e) {
					log.warn(String.format("Unable to create file (%s). Exception is (%s).",
				    		targetFile.getPath().toString(), e.getMessage()));
					return false;
		    	}
			}
		}
		// Without a size to transfer, success just means the handshake got a reply.
		return recvData != null;
	}

	/**
	 * Sends the given database file, e.g. a backup chosen by the user, to the device.
	 */
	public boolean sendDatabase(File targetFile) {

		// Sub-command 1 announces the file length as 32-bit big-endian. The file is then uploaded
		// under a new name, and sub-command 2 is sent; its reply is not checked.
		Boolean status = false;
		byte[] sendData = new byte[5];
		sendData[0] = 1;
		sendData[1] = (byte) (targetFile.length()>>24);
		sendData[2] = (byte) (targetFile.length()>>16);
		sendData[3] = (byte) (targetFile.length()>>8);
		sendData[4] = (byte) (targetFile.length()&0xff);

		log.info(String.format("Sending database with size (%d) ...", targetFile.length()));

		if (sendPacket((byte) 0xde, sendData, 11092) != null) {
			try {
				FtpClient ftp = new FtpClient(statusbarController,
						getIpAddress(), "lokstore", "<FTP_PASSWORD>", "", "", null);

				if (ftp.upload(targetFile.getPath().toString(), "lodi.db.new")) {
					sendData[0] = 2;
					// Only bytes 1 and 2 are cleared, so bytes 3 and 4 still carry the low size
					// bytes in the second frame.
					sendData[1] = 0;
					sendData[2] = 0;
					sendPacket((byte) 0xde, sendData, 11092);
					log.info(String.format("File (%s) with size (%s) has been succesffully transfered.",
						targetFile.getPath().toString(), Files.size(targetFile.toPath())));
					status = true;
				}
			} catch (IOException e) {
				// The progress bar is set to 100 before returning false, so it does not stay
				// mid-transfer.
				log.error(String.format("Unexpected error (%s)", e.getMessage()));
				statusbarController.setProgress(100);
				return false;
			}
		}
		return status;
	}
}
