/*
 * Manages one LoDi-Con unit as a node of the device tree. It builds the unit's child nodes and
 * views, checks every 30 seconds whether the unit is reachable, and listens for logbook events. It
 * also moves the unit's lok database between host and unit by FTP and captures screenshots over
 * TCP. recvDeviceSpecificParams must run first: it names the local database and JSON files after
 * the MAC address, points DBUtil at the database and starts the background work. readDatabase and
 * sendDatabase then replace or upload that file, and stop() cancels the tasks and sends closing
 * commands on every open channel.
 */
package org.openjfx.devices.director;

import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonTab;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import javax.imageio.ImageIO;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.database.CentralsListObject;
import org.openjfx.devices.explorer.ExplorerViewObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.AboutDeviceController;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.LoDiConController;
import org.openjfx.programmerfx.controller.LoDiConSettingsController;
import org.openjfx.programmerfx.controller.NetworkSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.ScreenshotController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.ftp.FTPConnection;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.DBUtil;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.FileUtil;
import org.openjfx.programmerfx.util.FtpClient;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.TcpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiCon extends DeviceObject {
	private static final Logger log = LoggerFactory.getLogger(LoDiCon.class);
	/**
	 * stop() cancels each of these tasks and nulls its field. A non-null logbookTask also keeps
	 * recvDeviceSpecificParams from starting a second UDP listener.
	 */
	private Task<Integer> inputTask;
	private Task<Integer> logbookTask;
	private Task<Integer> monitorTask;
	private AnchorPane settingsView;
	/**
	 * Injected through setController. When present, recvDeviceSpecificParams tells it whether the
	 * local database file exists.
	 */
	private LoDiConController con;
	/**
	 * Set only when populateView loads the classic settings layout, and null in new-interface
	 * mode.
	 */
	private LoDiConSettingsController settings;

	private final RootLayoutController rootController;
 	private final StatusBarController statusbarController;
	private ExplorerViewObject explorerViewObject;
	
	/**
	 * FTP session handed in through setFTPConnection. readDatabase and sendDatabase disconnect it
	 * and null it before opening their own FtpClient.
	 */
	private FTPConnection connection = null;
	
	private int deviceType;
	/**
	 * readDatabase reads this file after the FTP download, compares its size with the size the
	 * unit reported, and renames it to targetFile.
	 */
	private final File downloadFile = new File("." + File.separator  + "lok.db");
	/**
	 * Null until setTargetFile runs, so getTargetFile and the database methods depend on
	 * recvDeviceSpecificParams having run first.
	 */
	private File targetFile;
	/**
	 * Fixed output path, overwritten by every successful getScreenshot call.
	 */
	private final File outputfile = new File("." + File.separator + "screenshot.png");

    /**
     * Evaluated during construction; getProductName returns a constant, so backups land in a
     * subfolder named LoDi-Con.
     */
    private final String backupDirectory = Reference.DIR_HOME + File.separator + Reference.DIR_BACKUP + File.separator + getProductName();
    private final String loksDirectory = Reference.DIR_HOME + File.separator + "loks";
	/**
	 * JSON companion of the database, created on the first recvDeviceSpecificParams call.
	 * readDatabase and sendDatabase dereference it, so that call must come first.
	 */
	private DatabaseLogFileUtil dblog = null;
	private RibbonTab ribbonTab;
	private DBUtil db;
	private boolean offlineMode = false;
	
	/**
	 * readCentralItems clears and refills this same instance in place, so anything holding the
	 * result of getCentralItems sees each refresh.
	 */
	private ObservableList<CentralsModel> centrals = FXCollections.observableArrayList();
	/**
	 * Written by every reachability probe and exposed through getNetworkStatus.
	 */
	private final BooleanProperty isReachable = new SimpleBooleanProperty();
	/**
	 * Single scheduler thread; startTimerTask schedules the probe on it and stop() shuts it down.
	 */
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    
	/**
	 * Long-lived TCP client to commandPort, used by stop() and startTcpLogbookTask. getScreenshot
	 * opens a separate client of its own.
	 */
	private TcpClient client = null;
	/**
	 * Created inside the UDP logbook task. stop() sends a four-byte command on it, then closes it
	 * and nulls it.
	 */
	private DatagramSocket inputSocket;
	
	public LoDiCon(String name, InetAddress ipAddress, InetAddress broadcastIP, StatusBarController statusBar, RootLayoutController root) {
		super(name, ipAddress, broadcastIP, statusBar, root);
		
		// The tree starts empty in LOADING state; recvDeviceSpecificParams fills it later.
		setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
		rootController = root;
		statusbarController = statusBar;
		client = new TcpClient(getIpAddress(), commandPort);
	}

	/**
	 * Teardown order: stop scheduling new probes, cancel the tasks, send a closing command on each
	 * channel that exists, pause, then run the base class stop. A failed send is only logged or
	 * printed and does not abort the remaining steps.
	 */
	@Override
	public void stop() {
		byte[] sendData = null;
		DatagramPacket sendPacket = null;
		
		// shutdown stops further periodic runs; a probe thread that has already started keeps
		// running.
		executor.shutdown();
		
		if (inputTask != null) {
			inputTask.cancel();
		}
		inputTask = null;
		
		if (logbookTask != null) {
			logbookTask.cancel();
		}
		logbookTask = null;
		
		if (monitorTask != null) {
			monitorTask.cancel();
		}
		monitorTask = null;
		
		if (getDatagramSocket() != null) {
			sendData = new byte[3];
			sendData[0] = (byte) 0x20;
			sendData[1] = (byte) 0x0c;
			sendData[2] = (byte) 0xff;
			sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, port);
            try {
				getDatagramSocket().send(sendPacket);
			} catch (IOException ex) {
				log.warn(String.format("Unable to close connection: ip (%s), port (%s)", ipAddress, port));
			}
			log.info(String.format(">> Close connection: ip (%s), port (%s)", ipAddress, port));
		}

		// The socket is closed right after its final command. The one-byte packet that follows
		// goes out through the inherited sendPacket, not through this socket.
		if (inputSocket != null) {
			sendData = new byte[4];
			sendData[0] = (byte) 0x20;
			sendData[1] = (byte) 0x01;
			sendData[2] = (byte) 0x00;
			sendData[3] = (byte) 0x00;

		    sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, port);
		    try {
		        inputSocket.send(sendPacket);
		    } catch (IOException ex) {
		        ex.printStackTrace();
		    }
		    log.debug(">> Activate 0");
		    inputSocket.close();
		    inputSocket = null;
		    
			sendData = new byte[1];
			sendData[0] = (byte) 0x00;
			sendPacket((byte) 0x01, sendData, 0);			
		}

		// Sends the same three-byte command used on the UDP socket, then a single zero byte. The
		// log line appears only when the first send succeeds.
		if (client.isConnected()) {
			sendData = new byte[3];
			sendData[0] = (byte) 0x20;
			sendData[1] = (byte) 0x0C;
			sendData[2] = (byte) 0xFF;
			if (client.sendTcpData(sendData)) {
				log.info(String.format(">> TCP Close connection: ip (%s), port (%s) ... ", ipAddress, port));
			} 
			sendData = new byte[1];
			sendData[0] = (byte) 0x00;
			client.sendTcpData(sendData);
		}
		// Closed whether or not the connection was up.
		client.closeTcpSocket();
		
		if (getClientSocket() != null) {
			sendData = new byte[3];
			sendData[0] = (byte) 0x20;
			sendData[1] = (byte) 0x0c;
			sendData[2] = (byte) 0xff;
			if (getClientSocket().sendTcpData(sendData)) {
				log.info(String.format(">> Close connection: ip (%s), port (%s)", ipAddress, port));
			}	    
		}
	    getClientSocket().closeTcpSocket();
        try {
			// Pauses 100 ms before the base class stop runs.
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		super.stop();
	}

	@Override
	public ObservableList<TreeObject<?>> getItems() {
		return super.getItems();
	}
	
	@Override
	public void createAndAddChild(TreeObject<?> d) {
		// Appends without any duplicate check.
		getItems().add(d);
		
	}
	
	@Override
	public ImageView getIcon() {
		return (new ImageView(Reference.LODI_REKTOR_ICON));
	}

	@Override
	public int getId() {
		// The id is the product's type byte widened to int.
		return getTypeIdentifier();
	}

	@Override
	public byte getTypeIdentifier() {
		return (byte) ProductName.LODI_CON.getValue();
	}
	
	@Override
	public int getNetworkType() {
		return NetworkType.TCP.getValue();
	}

	@Override
	public boolean isEditable() {
		// Editing is allowed only in expert mode.
		return getRootController().isExpertProperty();
	}

	@Override
	public String getObjectType() {
		return (ResourceBundleUtil.getString("product.name.lodi.con"));
	}

	@Override
	public RibbonGroup getRibbonGroup() {
		// No ribbon group is provided, and setRibbonGroup ignores its argument.
		return null;
	}

	@Override
	public void setRibbonGroup(RibbonGroup tab) {
		
	}

	@Override
	public RootLayoutController getRootLayoutController() {
		// Returns null; getRootController is the accessor that returns the stored controller.
		return null;
	}

	@Override
	public String getDeviceImageUrl() {
		return "Devices/LoDi-Con.png";
	}

	@Override
	public void populateView(Tab view) {
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			if (getRootController().isNewInterfaceModeProperty()) {
				loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));

				AnchorPane root = (AnchorPane) loader.load();

				DashboardController Controller = (DashboardController) loader.getController();
				view.setContent(root);
				Controller.setObject(this, String.format("%s (%s)", getProductName(), getIpAddress()));
				
			} else {
				loader.setLocation(MainWindow.class.getResource("LoDiConSettings.fxml"));
				settingsView = (AnchorPane) loader.load();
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
	public RootLayoutController getRootController() {
		return rootController;
	}
	
	public LoDiConSettingsController getLoDiConSettingsController() {
		return settings;
	}
	
	public LoDiConController getController() {
		return con;
	}
	
	public void setController(LoDiConController con) {
		this.con = con;
	}

	/**
	 * Prepares local state once the device parameters, including the MAC, are known. It rebuilds
	 * the child nodes, starts the listeners and always returns false.
	 */
	@Override
	public boolean recvDeviceSpecificParams() {
		
		// Must come first, because every step below reads targetFile.
		setTargetFile();
		if (dblog == null) {
			// Not rebuilt on later calls, so the JSON file name keeps the MAC from the first call.
			dblog = new DatabaseLogFileUtil(String.format(".%slok_%s.json", File.separator, getMacAddress()));
		}
		
		if (con != null) {
			con.updateDatabaseDetails(getTargetFile().exists(), true);
		}

		// Set before readCentralItems, which queries through DBUtil.
		DBUtil.setDatabasePath(getTargetFile().getPath());
		
		// When the file is missing, centrals keeps its previous contents.
		if (targetFile.exists()) {
			centrals = readCentralItems();
		}
	    offlineMode = dblog.getDatabaseDeviceOfflineInfo();
		// Old children are stopped before the list is cleared, and a fresh set is built on each
		// call.
		getItems().forEach(d -> d.stop());
		getItems().clear();
		
		// Both child nodes are added only in expert mode; otherwise the device has no children.
		if (rootController.isExpertProperty()) {
			explorerViewObject = new ExplorerViewObject(ResourceBundleUtil.getString("ExplorerViewText"), this);
			getItems().add(explorerViewObject);		
		}

		if (rootController.isExpertProperty()) {
			getItems().add(new CentralsListObject(ResourceBundleUtil.getString("CentralsListText"), this));
		}

		// This runs again after a network change; one logbook task is enough.
		if (logbookTask == null)
			startLogbookTask();
        // Each call schedules another 30-second repeating probe on the executor.
        startTimerTask();
		return false;
	}

	/**
	 * One-shot probe on a new thread: waits 100 ms, then pings with a 10 s timeout. If the probe
	 * throws, isReachable and the node color keep their previous state.
	 */
	private void startInputTask() {
		inputTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
	    		try
	            {
	            	Thread.sleep(100);
	            } catch(InterruptedException ex) {
	            	ex.printStackTrace();
	            }
	            
	    		try {
	    			isReachable.set(ipAddress.isReachable(10000));
	    			if (isReachable.get()) {
	    				// setStyle is posted to the FX thread because this code runs on a
	    				// background thread.
	    				Platform.runLater(() -> setStyle("-fx-background-color: white;"));
	    			} else {
	    				Platform.runLater(() -> setStyle("-fx-background-color: red;"));    				
	    			}
	    		} catch (Exception e) {
	    			
	    		}
				return 0;
			}
		};
	    new Thread(inputTask).start();	
	}
	
	/**
	 * UDP listener that runs until cancelled. It opens a socket on an ephemeral local port, sends
	 * a two-byte request to commandPort, then reads replies.
	 */
	private void startLogbookTask() {
		logbookTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				try {
					inputSocket = new DatagramSocket();
					// The 1 s timeout makes receive return at least once a second, so the
					// isCancelled check runs even when the unit is silent. Timeouts and other
					// receive errors just loop.
					inputSocket.setSoTimeout(1000);
				} catch (SocketException e1) {
					e1.printStackTrace();
				}
				
				byte[] sendData = new byte[2];
				// The 1500-byte buffer is reused for every packet; only the first
				// recvPacket.getLength() bytes are valid, which is why the dump stops there.
				byte[] recvData = new byte[1500];
				
				sendData[0] = (byte) 0x20;
				sendData[1] = (byte) 0xd3;
				DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, commandPort);
				inputSocket.send(sendPacket);
				
				while (!isCancelled()) {
					DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);
					try {
						inputSocket.receive(recvPacket);
					} catch (IOException e) {
						continue;
					}
					// Packets from any other address are dropped.
					if (!recvPacket.getAddress().equals(ipAddress))
						continue;
					try {
						// Type 0x21 is accepted and ignored; type 0x22 is logged in hex. Example:
						// the three bytes 22 05 01 log "<< EVT Logbook (05): 22 05 01 ".
						if (recvData[0] == 0x21) {
						
						} else if (recvData[0] == 0x22) {
							String logMsg = String.format("Logbook (%02X): ",recvData[1]); 
							for (int i = 0; i < recvPacket.getLength(); i++) {
								logMsg += String.format("%02X ", recvData[i]);
							}
							log.info("<< EVT " + logMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
				return 0;
			}
		};
		log.info(String.format("Start Logbook task (%s:%s) ...", getName(), getIpAddress()));
	    new Thread(logbookTask).start();	
	}
	
	/**
	 * TCP variant of the logbook listener on the shared client. It sends the same request, then
	 * repeatedly reads a length followed by exactly that many bytes, and it replaces the
	 * logbookTask reference.
	 */
	private void startTcpLogbookTask() {
		logbookTask = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception {
				byte[] sendData = new byte[2];
				byte[] recvData = null;
	
				sendData[0] = (byte) 0x20;
				sendData[1] = (byte) 0xd3;

				int length = 0;
				
				client.sendTcpData(sendData);
				
				while (!isCancelled()) {	
					length = client.readPacketLen();			
					// A zero length loops straight back to reading the next length.
					if (length == 0)
						continue;
					recvData = client.readTcpExact(length);
					try {
						if (recvData[0] == 0x21) {
						
						} else if (recvData[0] == 0x22) {
							String logMsg = String.format("Logbook (%02X): ",recvData[1]); 
							for (int i = 0; i < length; i++) {
								logMsg += String.format("%02X ", recvData[i]);
							}
							log.info("<< EVT " + logMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
				return 0;
			}
		};
		log.info(String.format("Start logbook input task (%s:%s) ...", getName(), getIpAddress()));
	    new Thread(logbookTask).start();					
	}
	
	private int recvDeviceType() {
		deviceType = ProductName.LODI_CON.getValue();
		log.info(String.format("Device type is (%d)", deviceType));
		return deviceType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public File getTargetFile() {
		return targetFile;
	}

	public void setTargetFile() {
		// Example: a MAC string AABBCC gives ./lok_AABBCC.db, using the platform's separator.
		targetFile = new File(String.format(".%slok_%s.db", File.separator, getMacAddress()));
	}

	public ObservableList<CentralsModel> getCentralItems() {
		return centrals;
	}
	
	/**
	 * Queries the database on every call; nothing is cached.
	 */
	public ObservableList<LoksModel> getLokItems(String central_id) {
		return readLokItems(central_id);
	}

	/**
	 * Rebuilds the children the same way as recvDeviceSpecificParams, except that the centrals
	 * node also requires exists. With exists false, only the explorer node remains, in expert
	 * mode.
	 */
	public void expandDatabase(boolean exists) {		
		getItems().forEach(d -> d.stop());
		getItems().clear();
	
		if (rootController.isExpertProperty()) {
			explorerViewObject = new ExplorerViewObject(ResourceBundleUtil.getString("ExplorerViewText"), this);
			getItems().add(explorerViewObject);
		}
		
		if (exists && rootController.isExpertProperty()) {
			centrals = readCentralItems();
			getItems().add(new CentralsListObject(ResourceBundleUtil.getString("CentralsListText"), this));
		}
	}
	
	/**
	 * Runs one query ordered by name and passes each row's ID, as a string, to
	 * CentralsModel.searchCentral. On any exception it logs a warning and returns whatever was
	 * collected.
	 */
	private ObservableList<CentralsModel> readCentralItems() {
		String selectStmt = "select `ID`, `name`, `ip`, `port` from centrals order by name";
		centrals.clear();
		try {
			ResultSet results = DBUtil.dbExecuteQuery(selectStmt);
			while (results.next()) {
				centrals.add(CentralsModel.searchCentral(Integer.toString(results.getInt("ID"))));
			}
		} catch (Exception e) {
			log.warn(String.format("While searching centrals, an error (%s) occured", e.getMessage()));
		}
		return centrals;
	}

	/**
	 * Returns a new list on each call. A non-numeric central_id makes parseInt throw; that is
	 * caught and logged, and the list comes back empty.
	 */
	private ObservableList<LoksModel> readLokItems(String central_id) {
		ObservableList<LoksModel> loks = FXCollections.observableArrayList();
		String selectStmt = "select `ID` from loks where central_id = %d order by name";
		loks.clear();
		try {
			// central_id is only ever inserted as a number
			ResultSet results = DBUtil.dbExecuteQuery(String.format(selectStmt, Integer.parseInt(central_id)));
			while (results.next()) {
				loks.add(LoksModel.searchLok(Integer.toString(results.getInt("ID"))));
			}
		} catch (Exception e) {
			log.warn(String.format("While searching loks by central_id (%s), an error (%s) occured", central_id, e.getMessage()));
		}
		return loks;
	}

	public DBUtil getDBUtil() {
		return db;
	}

	public void setDBUtil(DBUtil db) {
		this.db = db;
	}

	/**
	 * Asks the unit for its database size. If the size is non-zero, it backs up the local copy,
	 * downloads lok.db by FTP, checks the size and renames the file into place. Returns true when
	 * there is no reply, a reply of one byte or less, size zero, or success; returns false on
	 * size, rename or other transfer failures.
	 */
	public boolean readDatabase () {
		byte[] sendData = new byte[1];
		long dbSize = 0;
		
		sendData[0] = (byte) 0x03;
		
		byte[] recvData;
		if ((recvData = sendPacket((byte) 0xdE, sendData, 0x2b54)) != null) {
			if (recvData.length > 3) {
				// Four or more bytes are read as a big-endian 32-bit size, so 00 01 00 00 gives
				// 65536. Two or three bytes give a 16-bit size, so 12 34 gives 4660.
				dbSize = (long) (recvData[0] & 0xff) << 24 | (recvData[1] & 0xff) << 16 | (recvData[2] & 0xff) << 8 | (recvData[3] & 0xff);
			} else if (recvData.length > 1) {
				dbSize = (long) ((recvData[0] & 0xff) << 8 | (recvData[1] & 0xff));
			} else {
				return true;
			}
		} else {
			return true;
		}
		
		log.info(String.format("Reading database (%s) with current size (%d) ...", targetFile.getPath(), dbSize));
		
		try {
			// The database connection is closed before the file under it is moved or replaced.
			DBUtil.dbDisconnect();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		if (dbSize > 0) {
			try {
	 			DirUtil.mkdir(loksDirectory);
				DirUtil.mkdir(backupDirectory);

				if (targetFile.exists()) {
					try {
						// Lists the backups, then prunes .db files with a limit of 9 passed to
						// deleteOldFiles. A failure here is only logged, and the backup move still
						// runs.
						FileUtil.getSortedFilesByDateCreated(Paths.get(backupDirectory), null, true).forEach(f -> log.info(String.format("File (%s) in backup directory", f.toFile().getName())));
			            FileUtil.deleteOldFiles(Paths.get(backupDirectory), ".db", 9);
					} catch (Exception e) {
						log.warn(String.format("Unable to cleanup backup directory (%s). " + "Unexpected error (%s) ...", backupDirectory, e.getMessage()));
					}


					log.info(String.format("Database file (%s) already exists. Moving to backup ...", targetFile.getPath()));
					// The second-resolution timestamp separates backups; a name clash is
					// overwritten because of REPLACE_EXISTING.
					String out = new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date());
					String fileName = FileUtil.removeFileExtension(targetFile.getPath(), false);
					try {
						Files.move(Paths.get(targetFile.getPath()), Paths.get(String.format("%s/lok_%s_%s_%s.db", backupDirectory, getName(), getMacAddress(), out)), StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception e) {
						log.warn(String.format("Unable to move database file (%s) backup directory. " + "Unexpected error (%s) ...", targetFile.getPath(), e.getMessage()));
					}
					// The JSON path is the database path with .db swapped for .json. Its backup
					// name is passed to dblog.copyDatabaseFile and follows the same pattern as the
					// .db backup.
					String jsonFileName = String.format("%s.json", fileName);
					try {
						if ((new File(jsonFileName)).exists()) {
							log.info(String.format("Json file (%s) exists. Moving to backup (%s) ...", jsonFileName, String.format("%s/%s_%s.json", backupDirectory, fileName, out)));
							dblog.copyDatabaseFile(String.format("%s/lok_%s_%s_%s.json", backupDirectory, getName(), getMacAddress(), out));
						}
					} catch (Exception e) {
						log.warn(String.format("Unable to move json file (%s) to backup directory. " + "Unexpected error (%s) ...", jsonFileName, e.getMessage()));
					}
				} 

				// Any open explorer FTP session is closed, and its connection flag cleared, before
				// the new FtpClient connects.
				if (connection != null) {
					connection.disconnect();
					connection = null;
					if (explorerViewObject != null && explorerViewObject.getExplorerWindowController() != null) {
						explorerViewObject.getExplorerWindowController().setConnectionProperty(false);
					}
				}
				
				FtpClient ftp = new FtpClient(statusbarController, getIpAddress(), "lokstore", "<FTP_PASSWORD>", "", "", null);
				ftp.download("lok.db");			


				// The download is accepted only if its size equals the reported size. On a
				// mismatch any targetFile is deleted and false is returned.
				if (dbSize == Files.size(downloadFile.toPath())) {
					if (downloadFile.renameTo(targetFile)) {
						log.info(String.format("File (%s) with size (%s) has been succesffully transfered.", targetFile.getPath(), Files.size(targetFile.toPath())));
						// After the rename, the JSON records name, address and MAC and keeps the
						// existing offline flag.
						dblog.writeDatabaseDeviceInfo(getName(), ipAddress, mac, dblog.getDatabaseDeviceOfflineInfo());
						return true;
					} else {
						log.warn(String.format("Unable to rename file (%s) to (%s).", downloadFile.getPath(), targetFile.getPath()));
						return false;
					}
				} else {
            	log.warn(String.format("Unable to read file (%s) with size (%s). " + "Size of the new file is (%d).", targetFile.getPath(), dbSize, Files.size(downloadFile.toPath())));
					if (targetFile.exists()) {
						targetFile.delete();
					}
						return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
	            log.warn(String.format("Unable to create file (%s)", targetFile.getPath()));
	            return false;
			}
		} 
		return true;
	}
	
	/**
	 * Announces the file size, uploads the database as lok.db.new, uploads the listed update
	 * files, then sends a finishing command. If the announcement gets no reply, nothing is
	 * uploaded and true is returned. An upload failure or IOException sets progress to 100 and
	 * returns false.
	 */
	public boolean sendDatabase () {
		byte[] sendData = new byte[5];
		Boolean ftpError = false;
		sendData[0] = (byte) 0x01;		
		// The size is packed big-endian after the command byte: 70000 bytes give 01 00 01 11 70.
		// Only the low 32 bits of the length fit.
		sendData[1] = (byte) (targetFile.length() >> 24);
		sendData[2] = (byte) (targetFile.length() >> 16);
		sendData[3] = (byte) (targetFile.length() >> 8 );
		sendData[4] = (byte) (targetFile.length() & 0xffL );
		
		log.info(String.format("Sending database with size (%d) ...", targetFile.length()));
		
		if (sendPacket((byte) 0xdE, sendData, 0x2b54) != null) {
			try {
				if (connection != null) {
					connection.disconnect();
					connection = null;
					if (explorerViewObject.getExplorerWindowController() != null) {
						explorerViewObject.getExplorerWindowController().setConnectionProperty(false);						
					}
				}

				FtpClient ftp = new FtpClient(statusbarController, getIpAddress(), "lokstore", "<FTP_PASSWORD>", "", "", null);	
				if (ftp.upload(targetFile.getPath(), "lok.db.new")) {
					// The result of mkdir is not checked before the update files are uploaded.
					ftp.mkdir("loks/Upload");					
					List<String> ls = dblog.getListOfFileUpdates();
	 	            // Each listed name is uploaded from ./loks/ to loks/ on the unit. Update
	 	            // records are deleted only if every upload succeeded, so a single failure
	 	            // keeps the whole list for the next call.
	 	            for (String line : ls) {
	 	            	if (ftp.upload("./loks/" + line, "loks/" + line)) {
	 	            		log.info(String.format("File (%s) has been succesffully transfered.", line));
	 	            	} else {
	 	            		ftpError = true;
	 	            	}
	 	            }
	 	            if (!ftpError) {
	 	            	dblog.deleteUpdateRecords();
	 	            }
				 
					// Reuses the five-byte buffer and rewrites only bytes 0 to 2, so bytes 3 and 4
					// still hold the two low size bytes.
					sendData[0] = (byte) 0x02;		
					sendData[1] = (byte) 0x00;
					sendData[2] = (byte) 0x00;
					
					sendPacket((byte) 0xdE, sendData, 0x2b54);

					log.info(String.format("File (%s) with size (%s) has been succesffully transfered.", targetFile.getPath(), Files.size(targetFile.toPath())));
				} else {
					log.warn(String.format("Unable to upload database file (%s).", targetFile.getPath()));
					statusbarController.setProgress(100);
					return false;
				}
			} catch (IOException e) {
	            log.error(String.format("Unexpected error (%s)", e.getMessage()));
				statusbarController.setProgress(100);
				return false;
			}
		} 
		return true;		
	}

	/**
	 * Pulls the screen over its own TCP connection: a 9-byte header, then one message per line,
	 * built into ./screenshot.png. Returns false on a bad size, a short line or a write failure.
	 * If the request cannot be sent or the header is short, it skips the image and still returns
	 * true.
	 */
	public boolean getScreenshot() {
		statusbarController.setProgress(0);
		TcpClient conn = new TcpClient(getIpAddress(), commandPort);

		byte[] sendData = new byte[3];
		sendData[0] = (byte) 0x20;
		sendData[1] = (byte) 0xDF;
		sendData[2] = (byte) 0x01;		
		if (conn.sendTcpData(sendData)) {
			int messageLength = 9;
	        int lineNumber = 0;
	        int pos = 0;
			byte[] recvData = conn.readTcpExact(messageLength);
			if (recvData != null && recvData.length >= messageLength) {
	            // Width is read from header bytes 5 to 6 and height from bytes 7 to 8, both
	            // big-endian; 01 40 00 F0 gives 320 x 240.
	            int screenWidth = (recvData[5] & 0xff) << 8 | (recvData[6] & 0xff);
	            int screenHeight = (recvData[7] & 0xff) << 8 | (recvData[8] & 0xff);
    			log.info(String.format("New image received. Image size is (%d x %d)", screenWidth, screenHeight));
    			// Rejects zero sizes and any product above Integer.MAX_VALUE, so the pixel array
    			// below can be allocated.
    			if (screenWidth <= 0 || screenHeight <= 0 || (long) screenWidth * screenHeight > Integer.MAX_VALUE) {
    				log.warn(String.format("Invalid image size (%d x %d) ...", screenWidth, screenHeight));
    				if (conn.isConnected()) {
    					conn.closeTcpSocket();
    				}
    				statusbarController.setProgress(100);
    				return false;
    			}
            	BufferedImage imageOut = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
            	int[] imageOutPixels = new int[screenWidth * screenHeight];

            	for (int i = 0; i < screenHeight; i++) {
            		statusbarController.setProgress((i * 90)/ screenHeight);
            		// Each line message is 7 bytes plus 2 per pixel; a width of 320 gives 647
            		// bytes.
            		messageLength = (7  + 2 * screenWidth);
    				recvData = conn.readTcpExact(messageLength);
    				if (recvData == null || recvData.length < messageLength) {
    					log.warn(String.format("Incomplete image line received (%d) ...", i));
    					if (conn.isConnected()) {
    						conn.closeTcpSocket();
    					}
    					statusbarController.setProgress(100);
    					return false;
    				}
    	            // The line number is used only for status and logging. Pixels are stored at
    	            // pos in arrival order.
    	            lineNumber = (recvData[5] & 0xff) << 8 | (recvData[6] & 0xff);
    	            statusbarController.setStatus(String.format(ResourceBundleUtil.getString("LoadingImageText"), lineNumber));

    				log.debug(String.format("Got line (%d) ...", lineNumber));
    				// each pixel is RGB565, expanded to 24-bit RGB
    				for (int x = 0; x < screenWidth; x++) {
    					int val = recvData[5 + 2 * x] << 8 | (recvData[6 + 2 * x] & 0xff);
    					int r = (int)val >> 11;
    					int g = (int)val >> 5 & 0x3f;
    					int b = (int)val & 0x1f;
    					int col = ((int)r << 3) << 16 | ((int)g << 2) << 8 | ((int)b << 3);
    					imageOutPixels[pos++] = col;
    	            }

    	      		String logMsg = "";
    	      		for (int idx = 0; idx < messageLength; idx++) {
    	      			logMsg += String.format("%02X ", recvData[idx]);
    	      		}
    	        	log.debug(String.format("<< EVT (%04d) %s", messageLength, logMsg));
    	        	
    	        	try {
    			        TimeUnit.MILLISECONDS.sleep(5);
    		        } catch (InterruptedException e) {
    		        	e.printStackTrace();
    		        }

            	}

        		// All rows are copied into the image in one call, after every line has arrived.
        		imageOut.setRGB(0, 0, screenWidth, screenHeight, imageOutPixels, 0, screenWidth);		
        		statusbarController.setProgress(90);

        		try {
        			statusbarController.setStatus(ResourceBundleUtil.getString("SaveImageText"));
        			ImageIO.write(imageOut, "png", outputfile);
        		} catch (Exception e) {
        			log.warn(String.format("Unable to write image to file (%s) ...", outputfile.getAbsolutePath()));
        			if (conn.isConnected()) {
        				conn.closeTcpSocket();
        			}
        			statusbarController.setProgress(100);
        			return false;
        		}
			}
		}
		if (conn.isConnected()) {
			conn.closeTcpSocket();
		}
		statusbarController.setProgress(100);

		return true;
	}

	/**
	 * Runs the first probe at once and then every 30 s. Each run only starts a new probe thread,
	 * so a probe that waits out its 10 s timeout does not delay the schedule.
	 */
	private void startTimerTask() {
		Runnable cleanupRunnable = new Runnable() {
		    @Override
			public void run() {
		    	startInputTask();
		    }
		};
		executor.scheduleAtFixedRate(cleanupRunnable, 0, 30, TimeUnit.SECONDS);		
	}
	
	private void startMonitorTask() {
		Service New_Service = new Service() {
			@Override
			protected Task createTask() {
				return new Task() {
					@Override
					protected Object call() throws Exception {
						Platform.runLater(() -> {
							try {
								if (logbookTask.isRunning()) {
									log.debug(String.format("Logbook task (%s:%s) is still running ...", getName(), getIpAddress()));
								} else {
									log.warn(String.format("Logbook task (%s:%s) is not running. Restarting ...", getName(), getIpAddress()));
									startTcpLogbookTask();
								}
							} catch (Exception e) {
								log.debug(String.format("Error occurred: (%s)", e.getMessage()));
							}
						});
						return null;
					}
				};
			}
		};
		New_Service.start();
		log.debug(String.format("Start monitoring task (%s:%s) ...", getName(), getIpAddress()));
	}
	
	@Override
	public BooleanProperty getNetworkStatus() {
		return isReachable;
	}
	
	@Override
	public int getStartAddr() {
		// Together with getEndAddr, this spans the full 16-bit range of 65536 addresses.
		return 0x0000;
	}

	@Override
	public int getEndAddr() {
		return 0xFFFF;
	}
	
	@Override
	public Boolean autoReboot() {
		return true;
	}

	@Override
	public String getProductName() {
		return "LoDi-Con";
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
		// Immutable list of three routes; changeView matches their ids to controller types.
		List<SidebarModel> list = List.of(
				new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"),
						"LoDiCon.fxml", getDeviceImageUrl()),
				new SidebarModel(SidebarModel.bar.NETWORK, ResourceBundleUtil.getString("NetworkSettingsText"),
						"NetworkSettings.fxml", "icons8-settings-32px.png"),
				new SidebarModel(SidebarModel.bar.SCREENSHOT, ResourceBundleUtil.getString("ScreenshotTabText"),
						"Screenshot.fxml", "icons8-bildschirmfoto-32px.png")
				);
		return list;
	}
	
	@Override
	public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
		switch (sidebarModel.getId()) {
            case SETTINGS: {
				LoDiConController loDiConController = loader.getController();
				loDiConController.setObject(this, loDiConController);
                break;
            }
            case NETWORK: {
				NetworkSettingsController networkSettingsController = loader.getController();
				networkSettingsController.setObject(this);
                break;
            }
            case SCREENSHOT: {
				ScreenshotController screenshotController = loader.getController();
				screenshotController.setObject(this);
                break;
            }
          	default: {
				AboutDeviceController aboutDeviceController = loader.getController();
				aboutDeviceController.setObjet(this, 200, 350);   
              	break;
          	}
        }		
	}
	
	public FTPConnection getFTPConnection() {
		return connection;
	}

	public void setFTPConnection(FTPConnection connection) {
		this.connection = connection;
	}
}
