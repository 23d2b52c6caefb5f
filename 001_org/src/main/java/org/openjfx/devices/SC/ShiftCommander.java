/*
 * Models a networked shift-commander device for the JavaFX tool. It keeps local mirrors of the
 * device's command handlers, command nodes, bus and switch configuration, 200 dimm values and
 * simulation clock, and fills them by request/reply packets through the inherited sendPacket.
 * recvDeviceSpecificParams pulls these in a fixed order: commands come before nodes because each
 * node looks up its handler, and nodes come before names and states, which index into that list.
 * It then rebuilds the bus children on the FX thread. Setters update the local copy and send a
 * framed packet, a timer polls the simulation time, and XStream saves the configuration to XML or
 * loads it from XML.
 */
package org.openjfx.devices.SC;

import com.pixelduke.control.ribbon.RibbonGroup;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.ConfigFile.ConfigBus;
import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigDimmValue;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigNetwork;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.AboutDeviceController;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.LEDSettingsController;
import org.openjfx.programmerfx.controller.LoadSCConfigDialogController;
import org.openjfx.programmerfx.controller.NetworkSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.SCBusListController;
import org.openjfx.programmerfx.controller.ShiftCommanderController;
import org.openjfx.programmerfx.controller.ShiftCommanderSettingsController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.xml.LodiXStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShiftCommander extends DeviceObject {
	private final static Logger log = LoggerFactory.getLogger(ShiftCommander.class);
	
    /**
     * Set from the first byte of the node-list reply (0–255) or by setBusConfig; it is sent as a
     * single byte, so larger values are truncated.
     */
    public int globalDelay = 0;
    /**
     * Held as a signed byte; getGlobalDimmValue masks it with 0xFF to report 0–255.
     */
    private byte globalDimm = 0;
    private AnchorPane settingsView;
    private ShiftCommanderSettingsController settings;
    private final RootLayoutController rootController;

    /**
     * Replaced wholesale by recvCommandList; nodes find their handler here by handler number.
     */
    private final ObservableList<CommandHandler> commands = FXCollections.observableArrayList();
    /**
     * Replaced by recvNodeList. getFreeNodeIdx sorts it in place, which reorders what any bound
     * view shows.
     */
    private final ObservableList<CommandNode> nodes = FXCollections.observableArrayList();
    /**
     * One byte per output, indices 0–199; recvDimmValues fills it from the start and the
     * setDimmValues methods write it before sending.
     */
    private final byte[] dimmValues = new byte[200];
    /**
     * Bit 1 means bus 1 light, bit 2 means bus 2 light, bit 4 means bus 2 switch, and setBusConfig
     * adds 16 for noScan.
     */
    private byte busConfig=0;
    /**
     * Reads as 254 through getSwitchConfig until recvBusConfig or setBusConfig overwrites it.
     */
    private byte switchConfig = -2;
    private byte switchInit = 0;
    
    private final IntegerProperty simuTime = new SimpleIntegerProperty(0);
    private final ObjectProperty<Integer> simuSpeedObjectProp = new SimpleObjectProperty<>(1);
    /**
     * IntegerProperty.integerProperty binds this bidirectionally to simuSpeedObjectProp, so a
     * change through either property shows in both.
     */
    private final IntegerProperty simuSpeed = IntegerProperty.integerProperty(simuSpeedObjectProp);
        
    private final BooleanProperty simuTimeStopped = new SimpleBooleanProperty();
    private Tab commandNodesView;
    private final TabPane folder;
    private AnchorPane commandListView;
    private SCBusListController commandList;
    private Timer updateTimer = null;
    /**
     * Guards against attaching the speed listeners again on each call to recvDeviceSpecificParams.
     */
    private boolean simuListenersAdded = false;
    private RibbonGroup ribbonGroup;
    
    /**
     * The tab pane is kept for showCommands; child status starts as LOADING until the device
     * parameters arrive.
     */
    public ShiftCommander(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar,TabPane folder, RootLayoutController root) {
        super(name, ipAddress, broadcastIP, statusBar,root);
        this.folder = folder;
        this.setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        this.rootController = root;
    }
    @Override
    public void stop() {
        // Cancelling the poll first stops any further recvSimuTime calls while the base class
        // shuts down.
        stopProcessUpdate();
        super.stop();
    }

    @Override
    public void startProcessUpdate() {
        // Each call creates a new timer and overwrites updateTimer, so only the most recent one
        // can be cancelled by stopProcessUpdate.
        if(this.isOperational()) {
            updateTimer = new java.util.Timer();
            // The first poll runs after 1000 ms and then every 1000 ms on the timer's own thread;
            // recvSimuTime moves its property updates onto the FX thread.
            updateTimer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            recvSimuTime();
                        }
                    }, 
                    1000 ,1000
            );
        }
    }
    @Override
    public void stopProcessUpdate() {
    	// With no timer running this only resets the field.
    	if (updateTimer != null)
    		updateTimer.cancel();
		updateTimer = null;
    }
    
    @Override
    public void createAndAddChild(TreeObject<?> d) {
        this.getItems().add(d);
    }

	@Override
	public ImageView getIcon() {
		return new ImageView(Reference.LODI_SHIFT_ICON);
	}
	
    @Override
    public int getId() {
    	return ProductName.LODI_SHIFT_COMMANDER.getValue();
    }

    @Override
    public byte getTypeIdentifier() {
        // The product id narrowed to a byte.
        return (byte) getId();
    }

	@Override
	public int getNetworkType() {
		return NetworkType.UDP.getValue();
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
		return 0xE000;
	}

	@Override
	public Boolean autoReboot() {
		return true;
	}

	@Override
	public String getProductName() {
		return "LoDi-Shift-Commander";
	}

	@Override
	public Boolean withDHCP() {
		return false;
	}

	@Override
	public Boolean withWLAN() {
		return false;
	}
	
    @Override
    public List<SidebarModel> routes() {
		// The three ids given here are the cases that changeView switches on.
		List<SidebarModel> list = List.of(
				new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "ShiftCommander.fxml",
					this.getDeviceImageUrl()),
				new SidebarModel(SidebarModel.bar.NETWORK, ResourceBundleUtil.getString("NetworkSettingsText"),
					"NetworkSettings.fxml", "icons8-settings-32px.png"),
				new SidebarModel(SidebarModel.bar.LED, ResourceBundleUtil.getString("LightControlText"), "LEDSettings.fxml",
					"icons8-led-diode-32px.png"));
		return list;
	}
    
    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
    	// Each case casts the loader's controller to the type behind the FXML named in routes; any
    	// other id is treated as an about page.
    	switch(sidebarModel.getId()) {
    	case SETTINGS:
    		ShiftCommanderController shiftCommanderController = loader.getController();
    		shiftCommanderController.setObject(this);
    		break;
    	case NETWORK: 
    		NetworkSettingsController networkSettingsController = loader.getController();
    		networkSettingsController.setObject(this);
    		break;
    	case LED: 
    		LEDSettingsController ledSettingsController = loader.getController();
    		ledSettingsController.setObject(this);
        	break;
    	default: 
    		AboutDeviceController aboutDeviceController = loader.getController();
    		aboutDeviceController.setObject(this);	
    		break;
    	}
    }
    
    @Override
    public void populateView(Tab view) {
        try {
    		Locale locale = Locale.getDefault();
    		FXMLLoader loader = new FXMLLoader();
    		loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation",locale));
    		// The interface-mode flag picks the dashboard or the classic settings view; only the
    		// classic path sets settings, so getShiftCommanderSettingsController gives null in
    		// dashboard mode unless a classic view was built earlier.
    		if(this.getRootController().isNewInterfaceModeProperty()) {
    			loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
	            
		        AnchorPane root = loader.load();
		        DashboardController controller = loader.getController();
		        view.setContent(root);
		        // The dashboard title combines the product name with the device address in
		        // parentheses.
		        controller.setObject(this, String.format("%s (%s)", getProductName(), getIpAddress()));
	        } else {	        	
		        loader.setLocation(MainWindow.class.getResource("ShiftCommanderSettings.fxml"));
		        settingsView = loader.load();
		        settings = loader.getController();
		        view.setContent(settingsView);
		        settings.setObject(this);
		    }
	        view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void createMenu() {
        // Builds the context menu: show the command-node tab, remove all nodes after confirmation,
        // and a switches submenu.
        MenuItem removeAllItem = new MenuItem(ResourceBundleUtil.getString("RemoveAllCommandNodesKey"));
        removeAllItem.setOnAction(e -> removeAllNodes());
        MenuItem showCommandsItem = new MenuItem(ResourceBundleUtil.getString("ShowCommandsMenu"));
        showCommandsItem.setOnAction(e -> showCommands(folder));
        MenuItem lastPositionItem = new MenuItem(ResourceBundleUtil.getString("SCInitSwitchesLast"));	
        // Both switch items send the same packet and differ only in the mode byte, 1 or 2.
        lastPositionItem.setOnAction(e -> sendInitSwitches(1));
        MenuItem switchAllItem = new MenuItem(ResourceBundleUtil.getString("SCInitSwitchesSwitch"));	
        switchAllItem.setOnAction(e -> sendInitSwitches(2));
        Menu switchMenu = new Menu(ResourceBundleUtil.getString("SwitchesText"));
        switchMenu.getItems().addAll(lastPositionItem,switchAllItem);
        
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(showCommandsItem,removeAllItem, switchMenu);
    }

    @Override
    public String getObjectType() {
        return "LoDi-Shift-Commander";
    }
        
    @Override
    public RibbonGroup getRibbonGroup() {
		return ribbonGroup;
	}
	
	@Override
	public void setRibbonGroup(RibbonGroup group) {
		this.ribbonGroup = group;
	}
	
	@Override
	public RootLayoutController getRootLayoutController() {
		return rootController;
	}

	@Override
	public String getDeviceImageUrl() {
		return "Devices/LoDi-Shift-Commander.png";
	}
	
	public ShiftCommanderSettingsController getShiftCommanderSettingsController() {
		return settings;
	}
	
    public byte getBusConfig() {
		return busConfig;
	}
	
	public Integer getBus1Config() {
		// Bit 1 alone decides bus 1: 1 when set, otherwise 0.
		return ((busConfig & 1)>0? 1:0);
	}

	public Integer getBus2Config() {
		// Bit 2 is tested before bit 4, so if both are set the result is 1. Example: busConfig 5
		// gives bus 1 = 1 and bus 2 = 2, the reverse of setBusConfig's encoding.
		if((busConfig & 2)>0) return 1;
		if((busConfig & 4)>0) return 2;
		return 0;
	}

	public int getSwitchConfig() {
		// Masking gives the unsigned value, for example -2 reads as 254.
		return this.switchConfig&0xFF;
	}
	
	public int getSwitchInit() {
		return this.switchInit&0xFF;
	}
	
	public int getGlobalDelay() {
		return this.globalDelay;
	}
	
	public int getGlobalDimmValue() {
		return this.globalDimm&0xFF;
	}
	
	
	public ObservableList<CommandNode> getNodes() {
		return nodes;
	}

	public FilteredList<CommandNode> getNodes(int startOut, int length) {
		// A live view of nodes with a handler whose first output lies in [startOut,
		// startOut+length) or whose end position lies strictly inside that window. Example with
		// startOut 10 and length 5: a node at 8 with 4 outputs ends at 12 and is included, but one
		// at 8 with 2 outputs ends at 10 and is not.
		return new FilteredList<>(nodes, n-> (
			n.getCmd()!=null && ((n.getOutPos() >= startOut && n.getOutPos() < startOut + length)
			|| (n.getOutPos()+n.getCmd().getNumOuts() > startOut && n.getOutPos()+n.getCmd().getNumOuts() < startOut + length))));
	}
	
	 public CommandNode getNode(int nodeIdx) {
		// Linear search by node index; returns null when no node has it.
		for(int i=0; i<nodes.size(); i++) {
			CommandNode node = nodes.get(i);
			if(node.getNodeIdx()==nodeIdx) return node;
		}
		return null; 
	}

	public CommandHandler getCommand(int idx) {
		// Returns the first handler with that number, or null.
		for(CommandHandler cmd:commands) {
			if(cmd.getHandlerNr()==idx) return cmd;
		}
		return null;
	}

	public FilteredList<CommandHandler> getCommands(int type) {
		// A live view that follows later changes to commands.
		return new FilteredList<>(commands, p->p.getType()==type);
	}
	
	public ObservableList<CommandHandler> getCommands() {
		return commands;
	}
	public SCOperator getOperator(CommandNode node) {
		// Only searches when there are exactly two bus children, first bus 1 and then bus 2. It
		// returns the first operator whose range firstOut..firstOut+numOut contains the node's
		// outputs. Example: an operator with firstOut 0 and numOut 8 covers a node at 4 with 4
		// outputs, since 4+4 ≤ 8. The node must have a handler.
		if(this.getItems().size()==2) {
			FilteredList<SCOperator> ops;
			ops = new FilteredList<>(((SCBusObject) this.getItems().get(0)).getItems(), o -> 
				o.getFirstOut()<=node.getOutPos() && o.getFirstOut()+o.getNumOut()>=node.getOutPos()+node.getCmd().getNumOuts() 
			);		
			if(ops.size()>0) return ops.get(0);
			ops  = new FilteredList<>(((SCBusObject) this.getItems().get(1)).getItems(), o-> 
				o.getFirstOut()<=node.getOutPos() && o.getFirstOut()+o.getNumOut()>=node.getOutPos()+node.getCmd().getNumOuts()
			);
			if(ops.size()>0) return ops.get(0);
		}
		return null;
	}
	
	public ObservableList<Integer> getFreeAddresses() {
		ObservableList<Integer> addrs = FXCollections.observableArrayList();
		// Starts from every index 0–254 and removes those already used by a node.
		addrs.addAll(IntStream.rangeClosed(0,254).boxed().collect(Collectors.toList()));
		nodes.stream().mapToInt(node -> node.getNodeIdx());
		addrs.removeAll(nodes.stream().mapToInt(node -> node.getNodeIdx()).boxed().collect(Collectors.toList()));
		return addrs;
	}	
	public int getFreeNodeIdx() {
		int idx=0;
		// Sorting ascending lets one pass find the smallest unused index. Example: indices 0,1,1,3
		// move idx to 1 and then 2, and the duplicate 1 and the 3 do not match, so 2 is returned.
		// When 0–254 are all taken the result is -1.
		Collections.sort(nodes, (o1,o2)->o1.getNodeIdx()-o2.getNodeIdx());
		for(int i=0; i<nodes.size();i++) {
			if(nodes.get(i).getNodeIdx()==idx) idx++;
		}
		if(idx<255) return idx; else return -1; 
	}

	public void addNode(CommandNode node) {
		// contains relies on CommandNode equality, so an equal node is not added twice.
		if(!nodes.contains(node)) {
			nodes.add(node);
		}
	}
	
	public TabPane getFolder() {
		return folder;
	}

	public IntegerProperty simuTimeProperty() {
		return simuTime;
	}

	public Integer getSimuTime() {
		return simuTime.getValue();
	}

	public void setSimuTime(Integer value) {
		// Negative values become 0, and values above 43200 also become 0 rather than being capped.
		// Example: 43201 stores 0. The result is then sent to the device.
		if(value < 0) value = 0;
		if(value > 12*60*60) value = 0;
		simuTime.setValue(value);
		sendSimuTime();
	}
	
	public BooleanProperty simuTimeStoppedProperty() {
		return simuTimeStopped;
	}

	public Boolean getSimuTimeStopped() {
		return simuTimeStopped.getValue();
	}
	/**
	 * Package-private; changing it fires the speed listener once that listener is attached.
	 */
	void setSimuTimeStopped(boolean value) {
		simuTimeStopped.set(value);
	}

	public ObjectProperty<Integer> simuSpeedProperty() {
		return simuSpeedObjectProp;
	}

	public Integer getSimuSpeed() {
		return simuSpeed.getValue();
	}

	public void setSimuSpeed(Integer value) {
		// Once the listeners from recvDeviceSpecificParams are attached, a changed value triggers
		// updateSimuSpeed and so a send.
		simuSpeed.setValue(value);
	}

	public void updateSimuSpeed() {
        // Sending runs on a new thread, so the FX thread does not wait for the device reply; each
        // call starts its own thread.
        Task<Integer> task = new Task<Integer>() {			
			@Override
			protected Integer call() throws Exception {
				sendSimuSpeed();        
		        return 0;
			}
		};	
		new Thread(task).start();		
	}

	public void removeAllNodes() {

		java.util.Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("CleanDialog"), ResourceBundleUtil.getString("ConfirmDialogHeader"), String.format(ResourceBundleUtil.getString("CleanScOpDialogText"),getDisplayName()));
		// option.get() assumes the dialog returned a result.
		if(option.get()==ButtonType.OK) {
			// Passes the live nodes field; removeNodes empties it node by node.
			removeNodes(nodes);		
		}		
	}
	
	
	public void showCommands(TabPane folder) {
		// The tab is built once and reused. Its close handler clears the reference, so the next
		// call builds a fresh tab.
		if(commandNodesView == null) {
			commandNodesView = new Tab(ResourceBundleUtil.getString("CommandNodeList").replace("_", ""));
			folder.getTabs().add(commandNodesView);
			
			// Removal is deferred with runLater so the tab pane is not changed inside its own
			// close event.
			commandNodesView.setOnClosed(e1 -> Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if(commandNodesView != null) {
						if((commandNodesView.getTabPane() != null) && (commandNodesView.getTabPane().getTabs()!=null)) {
							commandNodesView.getTabPane().getTabs().remove(commandNodesView);
						}
						commandNodesView = null;
					}
				}
			}));
			
			try {
				Locale locale = Locale.getDefault();
				FXMLLoader loader = new FXMLLoader();
				loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
				loader.setLocation(MainWindow.class.getResource("SCBusList.fxml"));
				commandListView =  loader.load();
				commandList = loader.getController();
				commandNodesView.setContent(commandListView);
				commandNodesView.setClosable(true);
			} catch (IOException e) {
				e.printStackTrace();
			}			
			commandList.setObject(this);
			// User data lets code holding only the tab reach this device.
			commandNodesView.setUserData(this); 
		}
		folder.getSelectionModel().select(commandNodesView);
	}
	
	public boolean loadConfig(File XMLfile, Window w) {
        ConfigFile configFile;
		try {
			// Parses the XML into a ConfigFile, passing the ConfigFile package pattern to
			// LodiXStream.
			LodiXStream xstream = new LodiXStream(new String[] {"org.openjfx.devices.SC.ConfigFile.**"});

			configFile = (ConfigFile) xstream.fromXML(XMLfile);
			try {
				FXMLLoader loader = new FXMLLoader();
				Locale locale = Locale.getDefault();
				loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation",locale));
				loader.setLocation(MainWindow.class.getResource("LoadSCConfigDialog.fxml"));
				AnchorPane view = loader.load();
				LoadSCConfigDialogController controller = loader.getController();
				// The dialog controller receives this device and the parsed file and applies what
				// the user confirms.
				controller.setConfigFile(this,configFile);
				Scene scene = new Scene(view);
				scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
					    MainWindow.class.getResource("style.css").toExternalForm(),
                        MainWindow.class.getResource("dcc.css").toExternalForm());
				Stage stage = new Stage();
				stage.setScene(scene);
				stage.setTitle(ResourceBundleUtil.getString("CheckLoadedDataText"));
		        // Window-modal and owned by w; showAndWait blocks until the dialog closes. Parse
		        // and dialog errors are printed, and the method returns false in every case.
		        stage.initModality(Modality.WINDOW_MODAL);
		        stage.initOwner(w);
		        stage.showAndWait();
			} catch (Throwable t) {
				t.printStackTrace();
			}
        } catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean saveConfig(File XMLfile) {
		try {
			// Snapshots network, bus settings, version, nodes, both bus operator lists and all 200
			// dimm values. It needs at least two bus children and a handler on every node;
			// otherwise the exception is caught and false is returned.
			ConfigFile configFile  = new ConfigFile();
			
			String macString = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0],mac[1],mac[2],mac[3],mac[4],mac[5]);
			
			configFile.setConfigNetwork(new ConfigNetwork(this.getName(), ipAddress.getHostAddress(), netmask.getHostAddress(), gateway.getHostAddress(), port, macString, false));
			// switchConfig is masked so the file holds the unsigned value 0–255.
			configFile.setConfigBus(new ConfigBus(busConfig, (int)switchConfig&0xFF, this.globalDelay,globalDimm,switchInit));
			configFile.setCommanderVersion(getVersion());
			
			ArrayList<ConfigCommandNode> commandNodeList = new ArrayList<>();
			for(int i=0; i<nodes.size(); i++) {
				CommandNode node = nodes.get(i);
				commandNodeList.add(new ConfigCommandNode(node.getName(), node.getNodeIdx(),
						node.getOutPos(),node.getCmd().getHandlerNr(), node.getDelay()));
			}
			configFile.setListOfCommandNodes(commandNodeList);
			
			ArrayList<ConfigScOperator> scOperatorList = new ArrayList<>();
			ObservableList<SCOperator> bus1 = ((TreeObject) this.getItems().get(0)).getItems();
			// Copies each bus 1 operator's name, type, first output and output count.
			for(int i=0; i<((TreeObject) this.getItems().get(0)).getItems().size(); i++) {
				scOperatorList.add(new ConfigScOperator(bus1.get(i).getName(), bus1.get(i).getOpType(), bus1.get(i).getFirstOut(), bus1.get(i).getNumOut()));
			}
			configFile.setListOfScOperators1(scOperatorList);

			scOperatorList = new ArrayList<>();
			ObservableList<SCOperator> bus2 = ((TreeObject) this.getItems().get(1)).getItems();
			for(int i=0; i<bus2.size(); i++) {
				scOperatorList.add(new ConfigScOperator(bus2.get(i).getName(), bus2.get(i).getOpType(), bus2.get(i).getFirstOut(), bus2.get(i).getNumOut()));
			}
			configFile.setListOfScOperators2(scOperatorList);
			
			ArrayList<ConfigDimmValue> dimmValueList = new ArrayList<>();
			for(int i=0; i<dimmValues.length; i++) {
					// All 200 entries are written, including outputs never set.
					dimmValueList.add(new ConfigDimmValue(dimmValues[i]));
			}
			configFile.setListOfDimmValues(dimmValueList);
	        LodiXStream xstream = new LodiXStream(new String[] {"org.openjfx.devices.SC.ConfigFile.**"});

	        // These aliases set the XML element names: configFile as root, with network, bus,
	        // commandList, bus1, bus2 and dimmValues fields holding command, scOperator and
	        // dimmValue entries.
	        xstream.alias("configFile",ConfigFile.class);
			xstream.alias("dimmValue",ConfigDimmValue.class);
	        xstream.alias("command",ConfigCommandNode.class);
	        xstream.alias("scOperator",ConfigScOperator.class);
	        
            xstream.aliasField("network", ConfigFile.class, "configNetwork");
	        xstream.aliasField("bus", ConfigFile.class, "configBus");
	        xstream.aliasField("commandList",ConfigFile.class, "listOfCommandNodes");
	        xstream.aliasField("bus1",ConfigFile.class,"listOfScOperators1");
	        xstream.aliasField("bus2",ConfigFile.class,"listOfScOperators2");
	        xstream.aliasField("dimmValues", ConfigFile.class,"listOfDimmValues");
	        
			// The XML declaration is written by hand, then the pretty-printed body, both as UTF-8;
			// try-with-resources closes the stream.
			try (FileOutputStream fos = new FileOutputStream(XMLfile)) {
				StringWriter stringWriter = new StringWriter();
				xstream.marshal(configFile, new PrettyPrintWriter(stringWriter));
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n".getBytes(StandardCharsets.UTF_8));
				fos.write(stringWriter.toString().getBytes(StandardCharsets.UTF_8));
			}
			
			// Logs the whole document, serialised a second time.
			log.info(xstream.toXML(configFile));

	    } catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		return true;
		
	}
	
	@Override
	public boolean recvDeviceSpecificParams() {
        // Commands come first so recvNodeList can resolve each node's handler; names and states
        // index into the node list it builds.
        recvCommandList();
        recvNodeList();
        recvNodeNames();
        recvNodeState();
        recvDimmValues();
        recvBusConfig();
    	recvSimuTime();
        // Listeners are attached once, so later changes to speed or stopped state are sent to the
        // device through updateSimuSpeed.
        if (!simuListenersAdded) {
            simuListenersAdded = true;
            simuSpeed.addListener((o,ov,nv)->{updateSimuSpeed();});
            simuTimeStopped.addListener((o,ov,nv)-> {updateSimuSpeed();});
        }

		// recvBusConfig runs again here, and only this reply decides the return value and the bus
		// children.
		if(recvBusConfig()) {
			// The children are rebuilt on the FX thread from the bus bits. If bits 2 and 4 are
			// both set there are two bus-2 entries, and getOperator and saveConfig then see the
			// first two children.
			Platform.runLater(()-> {
				this.getItems().clear();
				if((busConfig & 1) != 0) {
					SCBusObject bus1 = new SCBusObject(ResourceBundleUtil.getString("Bus1LightItem"), 1,0,this);
					this.getItems().add(bus1);
				}
				if((busConfig & 2) != 0) {
					SCBusObject bus2 = new SCBusObject(ResourceBundleUtil.getString("Bus2LightItem"),2,0,this);
					this.getItems().add(bus2);
				}
				if((busConfig & 4) != 0) {
					SCBusObject bus2 = new SCBusObject(ResourceBundleUtil.getString("Bus2SwitchItem"),2,1,this);
					this.getItems().add(bus2);
				}
			});
			return true;
		}
		return false;
	}
	
	public Boolean recvBusConfig() {
		byte[] receiveData = null;
		// The reply holds busConfig, then switchConfig, then an optional switchInit. With fewer
		// than two bytes the fields stay unchanged and false is returned.
		if((receiveData = sendPacket((byte) 100, null,0)) != null && receiveData.length >= 2) {
			busConfig = receiveData[0];
			switchConfig = receiveData[1];
			if(receiveData.length>2) {
				switchInit = receiveData[2];
			}
			return true;
		}
		return false;
	}
	
	public Boolean recvNodeList() {
		byte[] receiveData = null;
		// The reply holds the global delay, a node count, then 4-byte records. A record's position
		// in the reply becomes the node index.
		if((receiveData = sendPacket((byte) 102, null,0)) != null && receiveData.length >= 2) {
			nodes.clear();
			globalDelay = receiveData[0]&0xFF;
			int nodeCount = receiveData[1]&0xFF;
			log.info(String.format("Nodes (%d), Length (%d)",nodeCount,receiveData.length));
			// a count of 0 with a full-size reply means 256 nodes
			if(nodeCount==0 && receiveData.length == 2 + 256 * 4) nodeCount = 256;
			// Caps the count at the records actually present. Example: a 14-byte reply holds 3
			// records, so a count of 5 becomes 3.
			nodeCount = Math.min(nodeCount, (receiveData.length - 2) / 4);
			for(int i=0;i<nodeCount;i++) {
				// The third byte of each record is the handler number; records whose handler is
				// not in commands are skipped, but their position is still used up.
				CommandHandler cmd = getCommand(receiveData[2+4*i+2]&0xFF);
				if(cmd != null) {
					int pos = i;
					// The first two bytes form a big-endian 16-bit value, for example 0x01 0x2C
					// gives 300, and the fourth byte is passed last.
					nodes.add(new CommandNode(cmd, pos,((receiveData[2+4*pos]&0xFF)<<8) | (receiveData[2+4*pos+1]&0xFF),
						receiveData[2+4*pos+3]&0xFF));
				}
			}
			return true;
		} 
		return false;
	}

	public boolean recvNodeNames() {
		int i = 0;
		int lastPos =0;
		// Requests names in batches of up to 32 node indices, so 70 nodes take batches of 32, 32
		// and 6. Each request is a count followed by the indices. A failed batch returns false,
		// but names from earlier batches are already scheduled.
		while(i < nodes.size()) {
			int idx = 1;
			byte[] sendData = new byte[1+Math.min(32, nodes.size()-lastPos)];
			for(;i < nodes.size() && i-lastPos < 32; i++) {
				sendData[idx++] = (byte) nodes.get(i).getNodeIdx();
			}
			sendData[0] = (byte) (i-lastPos);
			byte[] receiveData = null;
			if((receiveData = sendPacket((byte) 113, sendData,0)) == null) return false;
			int recIdx=1;
			// The reply holds a count, then length-prefixed names in request order; each byte
			// becomes one char.
			for(int j=0; recIdx < receiveData.length && j<receiveData[0];j++) {
				String newName = "";
				int charCnt = receiveData[recIdx++];
				for(int k=0;k<charCnt && recIdx < receiveData.length;k++,recIdx++) newName += (char) receiveData[recIdx];
				if(lastPos + j < nodes.size()) {
					String nName = newName;
					int pos = lastPos + j;
					// Names are applied by list position on the FX thread, so nodes must not be
					// reordered before these runnables run.
					Platform.runLater(() ->  {nodes.get(pos).setName(nName);});
				}
			}
			lastPos = i;
		}
		return true;
	}
	
	public boolean recvNodeName(CommandNode node) {
		// A one-entry request; the reply's second byte gives the name length, and the name bytes
		// follow from the third byte.
		byte[] sendData = new byte[2];
		sendData[0] = 1;
		sendData[1] = (byte) node.getNodeIdx();
		byte[] receiveData = null;
		if((receiveData = sendPacket((byte) 113, sendData,0)) != null && receiveData.length >= 2) {
			String newName = "";
			for(int i=0;i<receiveData[1] && 2+i<receiveData.length;i++) newName += (char)receiveData[2+i];
			String nName = newName;
			Platform.runLater(() -> {node.setName(nName);});
			return true;
		}
		return false;
	}

	public Boolean recvNodeState() {
		byte[] receiveData = null;
		if((receiveData = sendPacket((byte) 106, null,0)) != null && receiveData.length >= 1) {
			// The first reply byte bounds which node indices carry a state byte; a node's state is
			// the byte at 1 + its index. setState is called on the calling thread.
			int nodeCount = receiveData[0]&0xFF;
			for(CommandNode node: nodes) {
				if(node.getNodeIdx()<nodeCount && 1+node.getNodeIdx() < receiveData.length) {
					node.setState(receiveData[1+node.getNodeIdx()]);
				}
			}
			return true;
		}
		return false;
	}
	
	public boolean recvDimmValues() {
		byte[] receiveData = null;
		if((receiveData = sendPacket((byte) 110, null,0)) != null && receiveData.length >= 2) {
			// globalDimm is updated before the count check, so a rejected reply still changes it.
			// Counts over 200 or replies shorter than they claim are refused, and entries beyond
			// the count keep their old values.
			globalDimm = receiveData[0];
			int dimmCount = receiveData[1]&0xFF;
			if(dimmCount > 200 || receiveData.length < 2 + dimmCount) return false;
			System.arraycopy(receiveData, 2, dimmValues, 0, dimmCount);
			return true;
		}
		return false;
	}
	
	public Boolean recvCommandList() {
		byte[] receiveData = null;
		if((receiveData = sendPacket((byte) 97, null,0)) != null && receiveData.length >= 1) {
			commands.clear();
			// Each handler is a 4-byte record after the count byte; the count is capped at the
			// records present.
			int commandCount = Math.min(receiveData[0]&0xFF, (receiveData.length - 1) / 4);
			for(int i=0;i<commandCount;i++) {
				commands.add(
						new CommandHandler(
								this, 
								receiveData[1+4*i]&0xFF, 
								receiveData[1+4*i+1]&0xFF, 
								receiveData[1+4*i+2]&0xFF, 
								receiveData[1+4*i+3]&0xFF
							)
						);
			}
			// loadImage runs for each handler on a separate thread, so this call returns without
			// waiting for it.
			Task<Integer> task = new Task<Integer>() {			
				@Override
				protected Integer call() throws Exception {
					commands.forEach(command -> command.loadImage());    
			        return 0;
				}
			};	
			new Thread(task).start();		
			return true;
		}
		return false;
	}
	
	public String recvCommandName(int handlerNr) {
		byte[] sendData = new byte[1];
		sendData[0] = (byte) handlerNr; 
		byte[] receiveData = null;
		if((receiveData = sendPacket((byte) 98, sendData,0)) != null && receiveData.length >= 1) {
			String cName = "";
			// The first reply byte is the name length, clamped to the bytes received and to zero
			// when it reads negative. ISO-8859-1 maps each byte to one char. With no reply the
			// result is an empty string.
			byte[] byteName = new byte[Math.max(0, Math.min(receiveData[0], receiveData.length - 1))];
			int i=2;
			for(i=0;i<byteName.length;i++) {
				byteName[i] = receiveData[i+1];
			}
			cName = new String(byteName,StandardCharsets.ISO_8859_1);
			return cName;
		}
		return "";
	}

	public boolean recvSimuTime() {
		byte[] receiveData = sendPacket((byte) 120, null,0);
		// The reply holds a big-endian time, then a byte where 0 means stopped, with an optional
		// speed byte that defaults to 1; any other value is the running speed. Example: 01 00 00
		// 04 gives time 256, stopped, speed 4. Changed values fire the listeners, which send the
		// speed back.
		if(receiveData != null && receiveData.length >= 3) {
			Platform.runLater(() -> {
				simuTime.set(((receiveData[0]&0xFF)<<8) | (receiveData[1]&0xFF));
				if(receiveData[2] == 0) {
					simuTimeStopped.set(true);
					if(receiveData.length>3) {
						simuSpeed.set(receiveData[3]&0xFF);
					} else {
						simuSpeed.set(1);
					}
				} else {
					simuTimeStopped.set(false);
					simuSpeed.set(receiveData[2]&0xFF);
				}
			});
			return true;
		}
		return false;
	}
	
	public boolean setBusConfig(int bus1Config, int bus2Config, int switchConfig, int globalDelay,int switchInit, boolean noScan) {
		// Local fields change before the send, so they hold the new values even if no reply comes.
		// Example: bus1Config 1, bus2Config 2 and noScan false give busConfig 5; a bus2Config
		// other than 1 or 2 sets neither bus-2 bit.
		busConfig = 0;
		busConfig |= (bus1Config==1? 1:0);
		busConfig |= (bus2Config==1? 2:0);
		busConfig |= (bus2Config==2? 4:0);
		busConfig |= (noScan  ? 16:0);
		this.switchConfig = (byte) (switchConfig & 0xFF);
		this.globalDelay = globalDelay;
		this.switchInit = (byte) switchInit;
		
		
		// The payload is two header bytes 0xAA 0x55, then busConfig, switchConfig, the delay
		// truncated to a byte, and switchInit.
		byte[] sendData = new byte[6];
		sendData[0] = (byte) 0xAA;
		sendData[1] = (byte) 0x55;
		sendData[2] = busConfig;
		sendData[3] = this.switchConfig;
		sendData[4] = (byte) this.globalDelay;
		sendData[5] = (byte) this.switchInit;
		return (sendPacket((byte) 101, sendData,0) != null); 
	}

	public boolean setGlobalDimmValue(int globalDimmValue) {
		int i=0;
		// Header, the new global value and a zero entry count; the local value is stored only
		// after a reply.
		byte[] sendData = new byte[4];
		sendData[i++] = (byte) 0xAA;
		sendData[i++] = (byte) 0x55;
		sendData[i++] = (byte) globalDimmValue;
		sendData[i++] = 00;
		if(sendPacket((byte) 111, sendData, 0) !=null) {
			this.globalDimm = (byte) (globalDimmValue & 0xFF);
			return true;
		}
		return false;		
	}
	
	public int getDimmValue(int out) {
		// Outputs from 200 upward read as 0; out must not be negative.
		if(out >= 200) return 0;
		return dimmValues[out] & 0xFF;
	}
	
	public boolean setDimmValues(int firstOut, int numOut, int[] values) {
		// firstOut + numOut must not exceed 200. For example, firstOut 197 with numOut 4 is
		// refused.
		if(firstOut + numOut> 200) return false;
		int i=0,idx=0;
		// Each entry is 3 bytes: the output index as big-endian 16 bits, then the value. Example:
		// firstOut 10, numOut 2 and values {50,60} give AA 55 g 02 00 0A 32 00 0B 3C. The local
		// array is written before sending, and values must hold at least numOut entries.
		byte[] sendData = new byte[4+3*numOut];
		sendData[i++] = (byte) 0xAA;
		sendData[i++] = (byte) 0x55;
		sendData[i++] = (byte) globalDimm;
		sendData[i++] = (byte) (numOut & 0xFF);
		while(idx<numOut) {
			dimmValues[firstOut + idx] = (byte) (values[idx] & 0xFF);
			sendData[i++] = (byte) ((firstOut + idx)>>8 & 0xFF);
			sendData[i++] = (byte) ((firstOut + idx)& 0xFF);
			sendData[i++] = (byte) values[idx++];
		}
		return (sendPacket((byte) 111, sendData, 0) !=null);		
	}
	
	public boolean setDimmValues(byte[] dimmValues){
		// Writes from output 0, so the high index byte is always 0; arrays longer than 200 are
		// refused.
		if(dimmValues.length > 200) return false;
		int i=0,idx=0;
		byte[] sendData = new byte[4+3*dimmValues.length];
		sendData[i++] = (byte) 0xAA;
		sendData[i++] = (byte) 0x55;
		sendData[i++] = (byte) globalDimm;
		sendData[i++] = (byte) (dimmValues.length & 0xFF);
		while(idx<dimmValues.length) {
			this.dimmValues[idx] = (byte) (dimmValues[idx] & 0xFF);
			sendData[i++] = 0;
			sendData[i++] = (byte) (idx & 0xFF);
			sendData[i++] = dimmValues[idx++];
		}
		return (sendPacket((byte) 111, sendData, 0) !=null);
	}
	
	/**
	 * Identical source and destination, or a source range past 200, count as success with
	 * nothing sent. Copying through a temporary array keeps overlapping ranges intact.
	 */
	public boolean copyDimmValues(int dst, int src, int len) {
		if(src == dst || src+len > 200) return true;
		int[] newDimmValues = new int[len];
		// Values are copied as signed bytes; setDimmValues masks them on storing, so 200 read as
		// -56 is stored as 200 again. A dst+len over 200 is refused by setDimmValues.
		for(int i=0; i<len;i++) newDimmValues[i] = dimmValues[src+i];
		return setDimmValues(dst, len, newDimmValues);
	}

	public void removeNode(CommandNode node) {
		// Nodes without a handler are left in the list untouched.
		if(node == null || node.getCmd()==null) return;
		nodes.remove(node);
		int[] dimmValues = new int[node.getCmd().getNumOuts()];
		for(int i=0;i<dimmValues.length;i++) dimmValues[i] = 0;
		// The node's outputs are zeroed on the device before the node itself is cleared.
		setDimmValues(node.getOutPos(), node.getCmd().getNumOuts(), dimmValues);
		node.setNodeName("");
		node.setNodeSetting(null, 0, 0);
	}

	public void removeNodes(List<CommandNode> nodes) {
		// Each pass takes the head and removes it from the given list, so the loop ends even when
		// that list is the nodes field, which removeNode has already shrunk.
		while(!nodes.isEmpty()) {
			CommandNode node = nodes.get(0);
			removeNode(node);
			nodes.remove(node);
		}
	}
	
	public boolean sendSimuTime() {
		byte[] sendData = new byte[2];
		log.info(String.format("simuTime (%d)", simuTime.get()));
		// Big-endian: 43200 is sent as 0xA8 0xC0.
		sendData[0] = (byte) (simuTime.get() >> 8);
		sendData[1] = (byte) (simuTime.get() & 0xFF);
		return (sendPacket((byte) 119, sendData, 0) != null);
	}
	
	public boolean sendSimuSpeed() {
		byte[] sendData = new byte[1];
		// A stopped clock is sent as speed 0, matching recvSimuTime, where 0 means stopped;
		// otherwise the speed is truncated to a byte.
		byte speed = (byte) ((simuTimeStopped.get() ? 0 : simuSpeed.get()) & 0xFF);
		log.info(String.format("simuSpeed (%d)",speed));
		sendData[0] = speed;
		return (sendPacket((byte) 118, sendData, 0) != null);
	}

	public boolean sendInitSwitches(int mode) {
		byte[] sendData = new byte[1];
		// The mode byte is sent unchanged; the menu uses 1 and 2.
		sendData[0] = (byte) mode;
		return (sendPacket((byte) 121, sendData, 0) != null);
	}

}
