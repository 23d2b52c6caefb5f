/*
 * Represents a TCP-connected DMX interface device: it builds the device's views, reads and writes
 * its DMX settings through request packets, and runs a background listener that turns
 * signal-strength events into connection-type updates. recvDeviceSpecificParams starts that
 * listener the first time it runs and then reads the settings. sendDMXConfig writes settings and
 * then reads them back through the same path. stop cancels the listener, sends a closing packet
 * and closes the TCP client before the base class shuts down.
 */
package org.openjfx.devices.DMX;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.AboutDeviceController;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.LoDiDMXInterfaceController;
import org.openjfx.programmerfx.controller.LoDiDMXInterfaceSettingsController;
import org.openjfx.programmerfx.controller.NetworkSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.TcpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiDMXInterface extends DeviceObject {
	private static final Logger log = LoggerFactory.getLogger(LoDiDMXInterface.class);
	private AnchorPane settingsView;
	private LoDiDMXInterfaceSettingsController settings;
	private final RootLayoutController rootController;
	private Task<Integer> inputTask;
	private DatagramSocket inputSocket;
	/**
	 * These four values keep their defaults until recvDMXConfig first gets a reply.
	 */
	private int busCnt = 0;
	private int node = 0;
	private boolean initlast = true;
	private int artnettimeout = 0;
	private int deviceType;
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	private TcpClient client = null;

	public LoDiDMXInterface(final String name, 
							final InetAddress ipAddress, 
							final InetAddress broadcastIP, 
							final StatusBarController statusBar,
							final RootLayoutController root) {
		super(name, ipAddress, broadcastIP, statusBar, root);
		this.rootController = root;
		// Runs after super, so getIpAddress() already returns the address passed in; commandPort
		// comes from the base class.
		client = new TcpClient(getIpAddress(), commandPort);
	}
	
	@Override
	public void stop() {
		// The listener is cancelled before the TCP client is closed, and super.stop() runs last.
		executor.shutdown();
		if (inputTask != null) {
			inputTask.cancel();
		}
		inputTask = null;
		if (inputSocket != null) {
			log.debug(">> Activate 0");
			inputSocket.close();
			inputSocket = null;
		}
		if (getClientSocket().isConnected()) {
			// Three-byte packet sent only while the base class's client socket reports a
			// connection.
			byte [] sendData = new byte[3];
			sendData[0] = 0x20;
			sendData[1] = 12;
			sendData[2] = (byte)0xFF;
			if (getClientSocket().sendTcpData(sendData) == true) {
				log.info(String.format(">> TCP Close connection: ip (%s:%s) ... ", ipAddress, port));
			}
		}
		client.closeTcpSocket();
		super.stop();
	}
	
	@Override
	public void createAndAddChild(TreeObject<?> d) {
	}

	@Override
	public ImageView getIcon() {
		return new ImageView(Reference.LODI_DMX_ICON);
	}
	
	/**
	 * Sets a fixed product value rather than asking the device; getId and getTypeIdentifier return
	 * 0 until this has run.
	 */
	private int recvDeviceType() {
		deviceType = ProductName.LODI_DMX_INTERFACE.getValue();
		log.info(String.format("Device type is (%d)", deviceType));
		return deviceType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	@Override
	public int getNetworkType() {
		return NetworkType.TCP.getValue();
	}

	@Override
	public int getId() {
		return deviceType;
	}
	
	@Override
	public byte getTypeIdentifier() {
		// The cast keeps only the low 8 bits of the id.
		return (byte)getId();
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
		// 0xFFFF is 65535, the top of the address range this device reports.
		return 0xFFFF;
	}
	@Override
	public Boolean autoReboot() {
		return true;
	}

	@Override
	public String getProductName() {
		return ResourceBundleUtil.getString("product.name.lodi.dmx.interface");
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
		// List.of gives an immutable two-entry list, so callers cannot add routes to it.
		final List<SidebarModel> list = List.of(
			new SidebarModel(SidebarModel.bar.SETTINGS, 
							 ResourceBundleUtil.getString("device.settings.text"), 
							 "LoDiDMXInterface.fxml",
							 getDeviceImageUrl()),
			new SidebarModel(SidebarModel.bar.NETWORK, 
							 ResourceBundleUtil.getString("NetworkSettingsText"), 
							 "NetworkSettings.fxml",
							 "icons8-settings-32px.png")
		);
		return list;
	}

	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
		switch (sidebarModel.getId()) {
		case SETTINGS:
			final LoDiDMXInterfaceController loDiDMXInterfaceController = loader.getController();
			loDiDMXInterfaceController.setObject(this);
			break;
		case NETWORK:
			final NetworkSettingsController networkSettingsController = loader.getController();
			networkSettingsController.setObject(this);
			break;
		// Any id other than SETTINGS or NETWORK is treated as the about page, so the loader must
		// hold an AboutDeviceController.
		default:
			final AboutDeviceController aboutDeviceController = loader.getController();
			aboutDeviceController.setObject(this);
			break;
		}
	}

	@Override
	public String getObjectType() {
		return ResourceBundleUtil.getString("product.name.lodi.dmx.interface");
	}

	@Override
	public RibbonGroup getRibbonGroup() {
		return null;
	}

	@Override
	public void setRibbonGroup(RibbonGroup group) {}
	
	@Override
	public RootLayoutController getRootLayoutController() {
		// Returns null; the stored root controller is returned by getRootController instead.
		return null;
	}

	@Override
	public String getDeviceImageUrl() {
		return "Devices/LoDi-DMX-Interface.png";
	}
	
	public LoDiDMXInterfaceSettingsController getLoDiDMXInterfaceSettingsController() {
		return settings;
	}

	@Override
	public RootLayoutController getRootController() {
		return rootController;
	}

	public int getBusCnt() {
		return busCnt;
	}

	public int getNode() {
		return node;
	}

	public int getArtnetTimeout() {
		return artnettimeout;
	}

	public boolean getInitLast() {
		return initlast;
	}
	
    @Override
	public void populateView(Tab view) {
		try {
			final Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            // The dashboard branch never assigns settings, so
            // getLoDiDMXInterfaceSettingsController stays null in that mode.
            if (getRootController().isNewInterfaceModeProperty()) {
            	loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
            	AnchorPane view1 = (AnchorPane) loader.load();
    	        DashboardController controller = loader.getController();
    	        view.setContent(view1);
    	        controller.setObject(this, String.format("%s (%s)", getProductName(), getIpAddress()));
            } else {
	            loader.setLocation(MainWindow.class.getResource("LoDiDMXInterfaceSettings.fxml"));
				settingsView = (AnchorPane) loader.load();
				settings = (LoDiDMXInterfaceSettingsController)loader.getController();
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
    	// Reads eventData[0], so an empty array throws here.
    	log.info(String.format(">> Event %02X, %02X", cmd, eventData[0]));
    }
    
    private void startTcpInputTask() {
		// TCP packet listener
		inputTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				// This start packet goes out once, before the read loop begins.
				byte []sendData = new byte[4];
				byte []recvData = null;
				int length = 0;
				sendData[0] = 0x20;
				sendData[1] = 0x01;
				sendData[2] = 0x00;
				sendData[3] = 0x01;
				client.sendTcpData(sendData);
				while(!isCancelled()) {
					length = client.readPacketLen();
					// A length of 0 or -1 skips straight back to the next length read.
					if (length == 0 || length == -1)
						continue;
					recvData = client.readTcpExact(length);
					try {
						// Packets whose first byte is 0x21 are dropped without being logged.
						if (recvData[0] == 0x21) continue;
						if (recvData[0] == 0x22) {
							// RSSI event
							if (recvData[1] == 63) {
								String str = String.format("<< EVT RSSI (%02X): ", recvData[1]);
								for (int i=0; i<length; i++) {
									str += String.format("%02X ", recvData[i]);
								}
								log.debug(str);
								// The high byte is not masked, so its sign carries into the
								// result: bytes FF C4 give -60, and 00 32 give 50.
								int wifiStrength = (recvData[4] << 8);
								wifiStrength |= (recvData[5] & 0xFF);
								setConnectionType(wifiStrength);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return 0;
			}
		};
			
        log.info(String.format("Start input task (%s:%s) ...", getName(), getIpAddress()));
		// The task runs on its own daemon thread, not on the scheduled executor: a read that never
		// returns after stop must not keep the program from ending.
		Thread thread = new Thread(inputTask);
		thread.setDaemon(true);
		thread.start();
    }

	@Override
	public boolean recvDeviceSpecificParams() {
		// Also called after each write; one input task is enough.
		if (inputTask == null)
			startTcpInputTask();
		// Returns false when the configuration request gets no reply; the listener keeps running
		// either way.
		return recvDMXConfig();
	}
	
	private boolean recvDMXConfig() {
		byte []recvData;
		if ((recvData = sendTcpPacket((byte)0x32, null)) != null) {
			// The reply lays out node in byte 0, the timeout big-endian in bytes 1–2, the bus
			// count in bytes 3–4, and the init flag in byte 5.
			node = recvData[0] & 0xFF;
			artnettimeout =  (recvData[1] & 0xFF) << 8;
			artnettimeout |= recvData[2] & 0xFF;
			busCnt =  (recvData[3] & 0xFF) << 8;
			busCnt |= recvData[4] & 0xFF;
			// The stored bus count is one more than the two bytes: 00 03 gives 4.
			busCnt++;
			// Any non-zero byte counts as true.
			initlast = recvData[5] != 0;
			return true;
		}
		return false;
	}

	/**
	 * The status is set to LOADING before sending and back to LOADED whether or not the send
	 * succeeds.
	 */
	public boolean sendDMXConfig(int node, int artnettimeout, int busCnt, boolean initlast) {
		byte []sendData = new byte[8];
		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
		// The packet is two fixed header bytes followed by the fields. node keeps only its low 8
		// bits, and the timeout and bus count keep their low 16 bits, high byte first: a timeout
		// of 300 is sent as 01 2C.
		sendData[0] = (byte)0xAA;
		sendData[1] = (byte)0x55;
		sendData[2] = (byte)node;
		sendData[3] = (byte)(artnettimeout >> 8);
		sendData[4] = (byte)(artnettimeout & 0xFF);
		sendData[5] = (byte)(busCnt >> 8);
		sendData[6] = (byte)(busCnt & 0xFF);
		sendData[7] = (byte)(initlast == true ? 1 : 0);
		if (sendTcpPacket((byte)0x34, sendData) != null) {
			// Reads the settings back so the cached fields match what the device now holds; this
			// also starts the listener if it is not running yet.
			recvDeviceSpecificParams();
			setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
			return true;
		}
		setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
		return false;
	}
}
