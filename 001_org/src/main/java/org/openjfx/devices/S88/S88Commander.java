/*
 * Models one S88 commander on the network: it reads the device type, bus configuration and feature
 * set, builds one or two bus nodes under itself in the sidebar tree, and keeps their detector
 * modules updated from events the device pushes. recvDeviceSpecificParams drives setup in this
 * order: it reads the type, which decides between UDP and TCP, then starts an input task for that
 * transport, starts a 30-second watchdog once, and reads the S88 config and then the current
 * detector states. The input tasks run on their own threads and decode event packets into plain
 * values. They hand each update to the JavaFX thread with Platform.runLater, where getS88Modul
 * finds the target module. sendS88Config writes a settings block sized by the feature mask and, on
 * a reply, repeats the whole setup; stop tears down the tasks, tells the device to stop sending
 * events and closes the sockets.
 */
package org.openjfx.devices.S88;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Service;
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
import org.openjfx.programmerfx.controller.NetworkSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.S88CommanderController;
import org.openjfx.programmerfx.controller.S88CommanderSettingsController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.FeatureType;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.TcpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses ipAddress, port, commandPort, sendPacket, sendTcpPacket and the child list from getItems,
 * none of which is declared here. Its children are S88BusObject nodes, and their children are cast
 * to S88ModulObject throughout.
 */
public class S88Commander extends DeviceObject {

    private static final Logger log = LoggerFactory.getLogger(S88Commander.class);
    /**
     * Set only through setRainModeLevel, which derives it from the level: true for any nonzero
     * level.
     */
    private final BooleanProperty rainmode = new SimpleBooleanProperty();
    private final BooleanProperty busmode = new SimpleBooleanProperty();
    private final BooleanProperty rainmodestatus = new SimpleBooleanProperty();
    /**
     * Railcom flags kept as bindable properties; the int getters and setters below map them to the
     * 1 and 0 used in the config payloads.
     */
    private final BooleanProperty railcomenable = new SimpleBooleanProperty();
    private final BooleanProperty railcomspeed = new SimpleBooleanProperty();
    private final BooleanProperty railcomqos = new SimpleBooleanProperty();
    private final BooleanProperty updatestatus = new SimpleBooleanProperty();
    private final BooleanProperty filterlistupdate = new SimpleBooleanProperty();
    /**
     * The fields from here to rainmodeLevel hold values from the last config reply, filled by
     * recvS88Config from fixed byte offsets. They stay 0 until the first successful read.
     */
    private int bus1Cnt = 0;
    private int bus2Cnt = 0;
    private int busSpeed = 0;
    /**
     * 16-bit value from bytes 14 and 15 of the config reply, or 0 when the feature mask lacks
     * baudrate support.
     */
    private int baudRate = 0;
    private int bus1SwitchOnDelay = 0;
    private int bus2SwitchOnDelay = 0;
    private int bus1SwitchOffDelay = 0;
    private int bus2SwitchOffDelay = 0;
    /**
     * Raw level byte as read from or written to the device; a nonzero value also turns the
     * rainmode property on.
     */
    private int rainmodeLevel = 0;
    private int stopTask = 0;
    /**
     * Is true if the S88 busses are split up. False by default.
     */
    private boolean splitBusses = false;
    /**
     * Is true if the device is in compatibility mode. False by default.
     */
    private boolean compatMode = false;
    private boolean useAddresses = false;
    private boolean inputTaskIsAlive = false;
    /**
     * The settings view used to display and change the S88 commander specific settings.
     */
    private AnchorPane settingsView;
    /**
     * Set only when populateView loads the classic settings view; null while only the dashboard
     * view has been loaded.
     */
    private S88CommanderSettingsController settings;
    private S88CommanderController controller;
    private RootLayoutController rootController;
    /**
     * The current receive task, UDP or TCP. It is replaced on each setup, checked by the watchdog
     * with isRunning, and nulled by stop.
     */
    private Task<Integer> inputTask;
    private Task<Integer> monitorTask;
    /**
     * Event socket of the UDP input task; it stays null under TCP and is set back to null by stop.
     */
    private DatagramSocket inputSocket;

    /**
     * Contains the feature mask which shows which additional properties the device supports.
     */
    private int featureList;
    /**
     * Contains the real device type.
     */
    private int deviceType;
    
    /**
     * Single thread that runs the 30-second watchdog; stop shuts it down.
     */
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    
    // TCP connection
    private TcpClient       client = null;

    /**
     * Keeps the root controller and creates the TCP client for the device address and the
     * inherited command port up front. The client only carries traffic when getNetworkType reports
     * TCP, but stop checks its connection in either case.
     */
    public S88Commander(String name, InetAddress networkaddr, InetAddress broadcast, StatusBarController txt, RootLayoutController root) {
        super(name, networkaddr, broadcast, txt, root);
        rootController = root;

        client = new TcpClient (getIpAddress(), commandPort);
    }

    /**
     * Order matters here. The executor is shut down first so the watchdog cannot start a new input
     * task once the current one is cancelled. Tasks are cancelled before the sockets close, and
     * the parent stop runs last.
     */
    @Override
    public void stop() {
        
        executor.shutdown();

        // stop input task
        if (inputTask != null) {
            inputTask.cancel();
        }
        inputTask = null;

        // stop monitor task
        if (monitorTask != null) {
            monitorTask.cancel();
        }
        monitorTask = null;
        
        // deactive receiving network events from device
        if (inputSocket != null) {
            // Goes out on the event socket itself. It has the same three leading bytes as the
            // activation message the UDP input task sends, but its last byte is 0 instead of 1.
            byte[] sendData = new byte[4];
            sendData[0] = (byte) 0x20;
            sendData[1] = (byte) 0x01;
            sendData[2] = (byte) 0x00;
            sendData[3] = (byte) 0x00;
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, port);
            try {
                inputSocket.send(sendPacket);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            log.debug(">> Activate 0");
            inputSocket.close();
            inputSocket = null;
            
            // After the event socket is closed, a one-byte command 0x01 with value 0 is also sent
            // through the inherited sendPacket.
            sendData = new byte[1];
            sendData[0] = 0;
            sendPacket((byte) 0x01, sendData, 0);
        }

        // Closes the TCP session with a three-byte notice, then a single zero byte, then the
        // socket itself. The info line is logged only when the notice was sent.
        if (client.isConnected()) {
            byte[] sendData = new byte[3];
            sendData[0] = (byte) 0x20;
            sendData[1] = (byte) 0x0C;
            sendData[2] = (byte) 0xFF;
            if (client.sendTcpData(sendData)) {
                log.info(String.format(">> TCP Close connection: ip (%s), port (%s) ... ", ipAddress, port));
            }
            
            sendData = new byte[1];
            sendData[0] = 0;
            client.sendTcpData(sendData); 
            
            client.closeTcpSocket();
        }
        
        super.stop();
    }

    /**
     * Adds a S88 bus to the list of the sidebar tree.
     *
     * @param d The S88 bus to add
     */
    @Override
    public void createAndAddChild(TreeObject<?> d) {
        // Anything other than an S88BusObject makes the cast throw ClassCastException.
        getItems().add((S88BusObject) d);
    }

    @Override
    public ImageView getIcon() {
        return new ImageView(Reference.LODI_S88_ICON);
    }

    /**
     * Request the device type from the device.
     *
     * @return The device type.
     */
    private int recvDeviceType() {

        byte[] recvData;
        // Fallback when the device does not answer, so a silent device is treated as
        // ProductName.LODI_S88_COMMANDER and therefore as a UDP device.
        deviceType = ProductName.LODI_S88_COMMANDER.getValue();

        // Request 0x0E with no payload; the third argument here is 11090, where the other requests
        // in this class pass 0.
        if ((recvData = sendPacket((byte) 0x0E, null, 11090)) != null) {
            // Only the first reply byte is used. It is a signed byte widened to int.
            deviceType = recvData[0];
        }
        log.info(String.format("Device type is (%d)", deviceType));
        return deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public int getId() {
        // getId, and with it every product check in this class (name, image, DHCP, WLAN, network
        // type), reads the deviceType stored by recvDeviceType. These answers only reflect the
        // device after that method has run.
        return deviceType;
    }

    @Override
    public byte getTypeIdentifier() {
        // The narrowing cast keeps only the low 8 bits of the id.
        return (byte) this.getId();
    }

    @Override
    public int getStartAddr() {
        return 0;
    }

    @Override
    public int getEndAddr() {
        return 57344;
    }
    
    @Override
    public Boolean autoReboot() {
        return true;
    }
    
    @Override
    public String getProductName() {
        if (getId() == ProductName.LODI_S88_COMMLX.getValue())
            return "LoDi-S88-CommLX";
        return "LoDi-S88-Commander";
    }
    

    @Override
    public Boolean withDHCP() {
        // TODO: use feature flags
        if (getId() == ProductName.LODI_S88_COMMLX.getValue())
            return true;
        return false;
    }

    @Override
    public Boolean withWLAN() {
        // TODO: use feature flags
        if (getId() == ProductName.LODI_S88_COMMLX.getValue())
            return true;
        return false;
    }
    
    @Override
    public List<SidebarModel> routes() {
        // Two sidebar entries, settings and network. changeView switches on these same ids to know
        // which controller type the loader produced.
        List<SidebarModel> list = List.of(new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "S88Commander.fxml", this.getDeviceImageUrl()),
            new SidebarModel(SidebarModel.bar.NETWORK, ResourceBundleUtil.getString("NetworkSettingsText"), "NetworkSettings.fxml", "icons8-settings-32px.png"));
        return list;
   }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        // The loader must already hold the FXML named for the same entry in routes, or the cast
        // throws ClassCastException. Any id other than SETTINGS and NETWORK is expected to come
        // with an AboutDeviceController.
        switch (sidebarModel.getId()) {
            case SETTINGS -> {
                S88CommanderController s88CommanderController = (S88CommanderController) loader.getController();
                s88CommanderController.setObject(this);
            }
            case NETWORK -> {
                NetworkSettingsController networkSettingsController = (NetworkSettingsController) loader.getController();
                networkSettingsController.setObject(this);
            }
            default -> {
                AboutDeviceController aboutDeviceController = (AboutDeviceController) loader.getController();
                aboutDeviceController.setObject(this);
            }
        }
    }
    
    
    @Override
    public int getNetworkType() {
        // This is the transport choice used everywhere in this class. It is TCP for the
        // LODI_S88_COMMLX id and UDP for every other id, including the default set when the type
        // request gets no answer.
        if (getId() == ProductName.LODI_S88_COMMLX.getValue())
            return NetworkType.TCP.getValue();
        return NetworkType.UDP.getValue();
    }
    
    @Override
    public BooleanProperty getNetworkStatus() {
        return null;
    }


    @Override
    public String getObjectType() {
        // Constant for every product id, unlike getProductName, which changes with the id.
        return "LoDi-S88-Commander";
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return null;
    }

    @Override
    public void setRibbonGroup(RibbonGroup ribbonGroup) {
    }

    @Override
    public RootLayoutController getRootLayoutController() {
        return null;
    }
    
    @Override
    public String getDeviceImageUrl() {
        if (getId() == ProductName.LODI_S88_COMMLX.getValue())
            return "Devices/LoDi-S88-CommanderLX.png";
        return "Devices/LoDi-S88-Commander.png";
    }
    /**
     * Gets the S88 bus configuration.
     *
     * @return 1 if S88 buses are split up
     */
    public int getBusConfig() {
        // Maps the split flag to 1 or 0.
        if (splitBusses) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Gets the feature mask that contains all supported features of the device.
     * <p>
     * Each bit of the feature mask has its own meaning (see {@link FeatureType}).
     * </p>
     *
     * @return The feature mask that contains all supported features by the device.
     */
    public int getFeatureStatus() {
        return featureList;
    }

    public int getRainModeLevel() {
        return rainmodeLevel;
    }

    /**
     * The level is stored as given, and the property only records whether it is zero. For example,
     * 3 stores 3 and sets rainmode true, while 0 stores 0 and sets it false.
     */
    public void setRainModeLevel(int mode) {
        this.rainmodeLevel = mode;
        if (mode == 0) {
            this.rainmode.set(false);
        } else {
            this.rainmode.set(true);
        }
    }

    public int getRailcomEnable() {
        // Reads the property back as 1 or 0, so after setRailcomEnable(2) this returns 1.
        return this.railcomenable.getValue() ? 1 : 0;
    }

    public void setRailcomEnable(int mode) {
        if (mode == 0) {
            this.railcomenable.set(false);
        } else {
            this.railcomenable.set(true);
        }
    }

    public int getRailcomSpeed() {
        return this.railcomspeed.getValue() ? 1 : 0;
    }

    public void setRailcomSpeed(int mode) {
        if (mode == 0) {
            this.railcomspeed.set(false);
        } else {
            this.railcomspeed.set(true);
        }
    }

    public int getRailcomQoS() {
        return this.railcomqos.getValue() ? 1 : 0;
    }

    public void setRailcomQoS(int mode) {
        if (mode == 0) {
            this.railcomqos.set(false);
        } else {
            this.railcomqos.set(true);
        }
    }

    public BooleanProperty getFilterlistupdate() {
        return filterlistupdate;
    }

    public void setFilterlistupdate(Boolean b) {
        this.filterlistupdate.set(b);
    }

    /**
     * Returns whatever populateView last stored; this is null if only the dashboard view has been
     * loaded.
     */
    public S88CommanderSettingsController getS88CommanderSettingsController() {
        return this.settings;
    }

    public BooleanProperty rainmodeProperty() {
        return this.rainmode;
    }

    public BooleanProperty railcomEnableProperty() {
        return this.railcomenable;
    }
    
    public BooleanProperty railcomSpeedProperty() {
        return this.railcomspeed;
    }
    
    public BooleanProperty railcomQoSProperty() {
        return this.railcomqos;
    }

    public BooleanProperty rainmodestatusProperty() {
        return this.rainmodestatus;
    }

    public void setRainModeStatus(boolean status) {
        this.rainmodestatus.set(status);
    }

    public BooleanProperty updatestatusProperty() {
        return this.updatestatus;
    }

    public void setUpdateStatus(boolean status) {
        this.updatestatus.set(status);
    }

    @Override
    public RootLayoutController getRootController() {
        // Returns the controller passed to the constructor, while getRootLayoutController returns
        // null.
        return this.rootController;
    }

    /**
     * These getters expose the last config read. sendS88Config does not change them directly; they
     * refresh when recvS88Config runs again after a successful write.
     */
    public int getBus1Cnt() {
        return bus1Cnt;
    }

    public int getBus2Cnt() {
        return bus2Cnt;
    }

    public int getBusSpeed() {
        return busSpeed;
    }

    public BooleanProperty busmodeProperty() {
        return this.busmode;
    }

    public void setBusMode(boolean status) {
        // Only sets the property; nothing in this class reads it back or sends it to the device.
        this.busmode.set(status);
    }

    public int getBaudrate() {
        return baudRate;
    }

    public int getBus1SwitchOnDelay() {
        return bus1SwitchOnDelay;
    }

    public int getBus1SwitchOffDelay() {
        return bus1SwitchOffDelay;
    }

    public int getBus2SwitchOnDelay() {
        return bus2SwitchOnDelay;
    }

    public int getBus2SwitchOffDelay() {
        return bus2SwitchOffDelay;
    }

    /**
     * Gets the modul with the given address.
     *
     * @param addr Address of the modul.
     * @return S88ModulObject or null if not found
     */
    public S88ModulObject getS88Modul(int addr) {

        // There are no bus nodes yet, for example before the first rebuild posted by
        // recvDeviceSpecificParams has run on the JavaFX thread.
        if (getItems().isEmpty()) {
            return null;
        }
        if (splitBusses) {
            if (addr < 128) {
                for (TreeObject<?> m : getItems().get(0).getItems()) {
                    if (((S88ModulObject) m).getAddr() == addr) {
                        return (S88ModulObject) m;
                    }
                }
            } else {
                for (TreeObject<?> m : getItems().get(0).getItems()) {
                    if (((S88ModulObject) m).getAddr() == addr) {
                        return (S88ModulObject) m;
                    }
                }
            }

        } else {
            // only the first bus is searched
            for (TreeObject<?> bus : getItems()) {
                // Linear scan by getAddr. The first module with a matching address wins, so a
                // duplicate address later in the list is never returned. Every call in this class
                // comes from a Platform.runLater block, so the scan runs on the thread that
                // rebuilds the list.
                for (TreeObject<?> m : bus.getItems()) {
                    if (((S88ModulObject) m).getAddr() == addr) {
                        return (S88ModulObject) m;
                    }
                }
                return null;
            }
        }
        return null;

    }

    /**
     * S88 commander settings view.
     *
     * @param t The tab that shows the view
     */
    @Override
    public void populateView(Tab t) {

        // Get the current Locale and localization
        Locale locale = Locale.getDefault();
        try {
            FXMLLoader loader = new FXMLLoader();

            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

            // The root controller's interface mode picks the view. The dashboard view gets a title
            // built from product name and IP address. The classic view also keeps settingsView and
            // settings for later lookups.
            if (getRootController().isNewInterfaceModeProperty()) {

                loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));

                AnchorPane root = loader.load();
                DashboardController controller = loader.getController();
                t.setContent(root);
                controller.setObject(this, String.format("%s (%s)", getProductName(), getIpAddress()));

            } else {

                // Load settings scene
                loader.setLocation(MainWindow.class.getResource("S88CommanderSettings.fxml"));
                settingsView = loader.load();

                // Give the controller access to the device
                settings = loader.getController();
                t.setContent(settingsView);
                settings.setObject(this);
            }

            // On an IOException this is skipped along with the content change, so the tab keeps
            // its old content and closability; the error is only printed.
            t.setClosable(true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void eventReceived(byte eventCommand, byte[] data) {
        // Only logs the event. data must hold at least one byte, because data[0] is formatted into
        // the message.
        log.info(String.format(">> Event %02X, %02X", eventCommand, data[0]));
    }

    /**
     * Timer task, which checks if the socket (input task) is listening for network events.
     */
    private void startTimerTask() {

        Runnable cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                startMonitorTask();
            }
        };

        // The first run happens at once, then every 30 seconds on the executor thread, and each
        // run builds and starts a fresh Service.
        executor.scheduleAtFixedRate(cleanupRunnable, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Starts a service that restarts the input task if it is not running.
     */
    private void startMonitorTask() {

        // Did the socket stop?
        Service<Integer> service = new Service<Integer>() {

            @Override
            protected Task createTask() {
                // The task finishes at once, because its only work is posting the real check to
                // the JavaFX thread.
                return new Task<Object>() {
                    @Override
                    protected Object call() throws Exception {
                        // The check runs on the JavaFX thread, where Task state is kept. If
                        // inputTask is null, for instance after stop, the call throws and the
                        // catch below only logs it.
                        Platform.runLater(() -> {
                            // this runnable will be executed later on application thread
                            try {
                                // isRunning is false once the task has succeeded, failed or been
                                // cancelled, so any of these leads to a restart.
                                if (inputTask.isRunning()) {
                                    log.debug(String.format("Input task (%s:%s) is still running ...", getName(), getIpAddress()));
                                } else {
                                    log.warn(String.format("Input task (%s:%s) is not running. Restarting ...", getName(), getIpAddress()));
                                    // Uses the same TCP/UDP choice as recvDeviceSpecificParams,
                                    // based on the current device type.
                                    if (getNetworkType() == NetworkType.TCP.getValue())
                                        startTcpInputTask();
                                    else
                                        startInputTask();
                                }
                            } catch (Exception e) {
                                log.error(String.format("Error occurred: (%s)", e.getMessage()));
                            }
                        });
                        return null;
                    }
                };
            }
        };
        service.start();
        log.debug(String.format("Start monitoring task (%s:%s) ...", getName(), getIpAddress()));
    }

    /**
     * The socket is listening to incoming datagram packets. The received data will be processed in the task. The task will
     * be cancelled if the socket will be closed.
     */
    private void startInputTask() {
        
        // Runs on a new plain thread. All tree updates are handed to the JavaFX thread with
        // Platform.runLater.
        inputTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {

                try {
                    inputSocket = new DatagramSocket();
                    // The one-second timeout makes receive return regularly so the loop can notice
                    // cancel(). A timeout lands in the IOException branch below and simply loops
                    // again.
                    inputSocket.setSoTimeout(1000); // ms
                } catch (SocketException ex) {
                    ex.printStackTrace();
                }

                byte[] sendData = new byte[4];
                // One buffer is reused for every packet. Each event's values are therefore copied
                // into locals before the lambda is posted; reading the array inside the lambda
                // could see bytes of a later packet.
                byte[] recvData = new byte[1500];
                sendData[0] = (byte) 0x20;
                sendData[1] = (byte) 0x01;
                sendData[2] = 0x00;
                sendData[3] = (byte) 0x01;
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, port);
                inputSocket.send(sendPacket);

                while (!isCancelled()) {
                    DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);
                    try {
                        inputSocket.receive(recvPacket);
                        // Datagrams from any host other than the device are dropped.
                        if (!recvPacket.getAddress().equals(ipAddress)) {
                            continue;
                        }
                    } catch (IOException e) {
                        continue;
                    }

                    try {

                        // Byte 0 is the message kind: 0x21 answers the activation, and 0x22
                        // carries events. For events, the event kind is in byte 1 and the record
                        // count is in byte 3.
                        if (recvData[0] == 0x21) {
                            // response to activation, nothing to do
                        } else if (recvData[0] == 0x22) {

                            if ((recvData[1] == 0x31) || (recvData[1] == 0x34)) {   // input events

                                String logMsg = String.format("Melder (%02X): ", recvData[1]);
                                // The hex dump covers only the received length, not the whole
                                // 1500-byte buffer.
                                for (int i = 0; i < recvPacket.getLength(); i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.debug("<< EVT " + logMsg);

                                /**
                                 * Input events.
                                 */
                                int cnt = (recvData[3] & 0xFF);     // event count
                                for (int i = 0; i < cnt; i++) {
                                    // Records are 3 bytes long and start at offset 4: module
                                    // address with the high bit cleared, input number, status. For
                                    // example, with a count of 2 the second record is bytes 7, 8
                                    // and 9.
                                    int addr = recvData[4 + 3 * i] & 0x7F;
                                    int input = recvData[4 + 3 * i + 1] & 0xFF;
                                    int status = recvData[4 + 3 * i + 2] & 0xFF;
                                    log.info(String.format("Addr (%d), In %02d (%d)", addr, input, status));

                                    Platform.runLater(() -> {
                                        S88ModulObject m = getS88Modul(addr);
                                        if (m != null) {
                                            // Input numbers arrive 1-based and are stored 0-based;
                                            // any nonzero status counts as active.
                                            m.setInput(input - 1, status > 0);
                                        }
                                    });
                                }
                            } else if (recvData[1] == 0x3A) {   // special

                                String logMsg = String.format("<< EVT Special (%02X): ", recvData[1]);
                                for (int i = 0; i < recvPacket.getLength(); i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.debug(logMsg);

                                int cnt = (recvData[3] & 0xFF);     // event count
                                for (int i = 0; i < cnt; i++) {
                                    // Left unmasked on purpose, because the 0x10 case uses the
                                    // high bit to pick a module by position instead of by address.
                                    int addr = recvData[4 + 3 * i];
                                    // The high nibble of the second record byte selects the event,
                                    // and the low nibble is the channel in the 0x20 and 0x30
                                    // cases. Nibbles not listed fall through the switch and are
                                    // ignored.
                                    switch (recvData[4 + 3 * i + 1] & 0xF0) {
                                        case 0x10:  // kanal op_mode, dcc_flags
                                            byte v = recvData[4 + 3 * i + 2];
                                            Platform.runLater(() -> {
                                                S88ModulObject m;
                                                int index = addr;
                                                // With the high bit set, the low 7 bits are a
                                                // position counted across the first bus and then the
                                                // second. For example, byte 0x83 gives position 3;
                                                // if the first bus has 2 modules, 3 - 2 = 1 selects
                                                // the second module of the second bus. A position
                                                // beyond both buses is skipped.
                                                if ((index & 0x80) != 0) {
                                                    index &= 0x7F;
                                                    if (getItems().isEmpty()) {
                                                        // This return leaves the lambda, so only this
                                                        // entry is skipped.
                                                        return;
                                                    }
                                                    if (index < getItems().get(0).getItems().size()) {
                                                        m = (S88ModulObject) getItems().get(0).getItems().get(index);
                                                    } else {
                                                        index -= getItems().get(0).getItems().size();
                                                        if ((getItems().size() > 1) && (index < getItems().get(1).getItems().size())) {
                                                            m = (S88ModulObject) getItems().get(1).getItems().get(index);
                                                        } else {
                                                            return;
                                                        }
                                                    }
                                                } else {
                                                    // Without the high bit the value is a module
                                                    // address, looked up the usual way.
                                                    m = getS88Modul(index);
                                                }
                                                if (m != null) {
                                                    // Bit 0 of the value byte drives programming mode,
                                                    // bit 4 power and bit 5 Railcom; the other bits are
                                                    // not read.
                                                    m.setProgMode((v & 0x01) != 0);
                                                    m.setPower((v & 0x10) != 0);
                                                    m.setRailcom((v & 0x20) != 0);
                                                }
                                            });
                                            break;

                                        case 0x20: {    // railcom_current
                                            int channel = recvData[4 + 3 * i + 1] & 0x0F;
                                            // The value is read as 0 to 255 and applied to the
                                            // channel given by the low nibble.
                                            int current = recvData[4 + 3 * i + 2] & 0xFF;
                                            Platform.runLater(() -> {
                                                S88ModulObject m = getS88Modul(addr);
                                                if (m != null) {
                                                    S88InputChannel c = m.getChannel(channel);
                                                    // The getClass comparison matches only the exact
                                                    // class S88RailComInputChannel, so subclasses would
                                                    // not take the value.
                                                    if (c != null && c.getClass() == S88RailComInputChannel.class) {
                                                        ((S88RailComInputChannel) c).setCurrent(current);
                                                    }
                                                }
                                            });
                                        }
                                        break;

                                        case 0x30: {    // railcom_quality
                                            int channel = recvData[4 + 3 * i + 1] & 0x0F;
                                            // Same record layout as the 0x20 case; the byte goes
                                            // to setQualityValue instead.
                                            int current = recvData[4 + 3 * i + 2] & 0xFF;
                                            Platform.runLater(() -> {
                                                S88ModulObject m = getS88Modul(addr);
                                                if (m != null) {
                                                    S88InputChannel c = m.getChannel(channel);
                                                    if (c != null && c.getClass() == S88RailComInputChannel.class) {
                                                        ((S88RailComInputChannel) c).setQualityValue(current);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }

                            } else if (recvData[1] == 0x3B) {    // Railcom (Fahrt-/Rückmelder HIGH)
                                String logMsg = String.format("<< EVT Railcom (%02X): ", recvData[1]);
                                for (int i = 0; i < recvPacket.getLength(); i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                // Railcom packets of this kind are only logged, not applied to any
                                // module.
                                log.info(logMsg);
                            } else if (recvData[1] == 0x3C) {   // Lok-ID

                                String logMsg = String.format("<< EVT Lok-ID (%02X): ", recvData[1]);
                                for (int i = 0; i < recvPacket.getLength(); i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.info(logMsg);
                                /**
                                 * Loco recognition and occupancy detectors.
                                 */
                                int cnt = (recvData[3] & 0xFF);     // event count
                                for (int i = 0; i < cnt; i++) {
                                    // Loco records are 5 bytes long and start at offset 4: module
                                    // address, channel in the low nibble, two bytes holding
                                    // direction and DCC address, and a coming-or-going byte.
                                    int addr = recvData[4 + 5 * i] & 0x7F;
                                    // Bit 7 of the first address byte is the direction, so the
                                    // address keeps 15 bits. For example, bytes 0x80 0x03 give DCC
                                    // address 3 with direction true, and 0x00 0x03 give 3 with
                                    // direction false.
                                    int dccAddr = (((recvData[4 + 5 * i + 2] & 0xFF) << 8) | (recvData[4 + 5 * i + 3] & 0xFF)) & 0x7FFF;
                                    // get direction
                                    boolean direction = (recvData[4 + 5 * i + 2] & 0x80) > 0;
                                    // get is coming
                                    boolean comming = recvData[4 + 5 * i + 4] > 0;
                                    // The coming flag above compares a signed byte with 0, so only
                                    // values 1 to 127 count as coming.
                                    int channel = recvData[4 + 5 * i + 1] & 0x0F;
                                    Platform.runLater(() -> {
                                        S88ModulObject m = getS88Modul(addr);
                                        if (m != null) {
                                            S88InputChannel c = m.getChannel(channel);
                                            if (c != null && c.getClass() == S88RailComInputChannel.class) {
                                                // A coming loco adds its address with its direction.
                                                // A going loco clears the channel direction and
                                                // removes the address.
                                                if (comming) {
                                                    S88RailComInputChannel rc = (S88RailComInputChannel) c;
                                                    rc.addDccAddr(dccAddr, direction);
                                                } else {
                                                    ((S88RailComInputChannel) c).setDirection(false);
                                                    ((S88RailComInputChannel) c).removeDccAddr(dccAddr);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A short or malformed packet throws here, for example
                        // ArrayIndexOutOfBoundsException. It is printed, and the loop keeps
                        // receiving.
                        ex.printStackTrace();
                    }
                }
                // Reached only after cancel(); nothing in this class reads the returned value.
                return 0;
            }
        };

        log.info(String.format("Start input task (%s:%s) ...", getName(), getIpAddress()));
        // The loop ends at its next isCancelled check after cancel().
        new Thread(inputTask).start();
    }

    /**
     * Decodes the same event kinds as startInputTask. Packets come from the shared TcpClient,
     * framed by a length that is read first, and there is one extra kind, 0x3F, for device network
     * data.
     */
    private void startTcpInputTask() {
        
        inputTask = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {

                byte[] sendData = new byte[4];
                byte[] recvData = null;
                int length = 0;
                
                sendData[0] = (byte) 0x20;
                sendData[1] = (byte) 0x01;
                sendData[2] = 0x00;
                sendData[3] = (byte) 0x01;
                // Same activation message as the UDP task, sent over the TCP client; there is no
                // separate socket to create or time out.
                client.sendTcpData(sendData); 

                while (!isCancelled()) {

                    length = client.readPacketLen();
                    // A length of 0 is skipped without reading a body. Otherwise exactly that many
                    // bytes are read as one packet.
                    if (length == 0) continue;
                    
                    recvData = client.readTcpExact(length);
                    
                    try {

                        if (recvData[0] == 0x21) {
                            // response to activation, nothing to do
                        } else if (recvData[0] == 0x22) {

                            if ((recvData[1] == 0x31) || (recvData[1] == 0x34)) {   // input events

                                String logMsg = String.format("Melder (%02X): ", recvData[1]);
                                for (int i = 0; i < length; i++) {
                                    // The dump uses the framed length, which is the length of the
                                    // array just read.
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.debug("<< EVT " + logMsg);

                                /**
                                 * Input events.
                                 */
                                int cnt = (recvData[3] & 0xFF);     // event count
                                for (int i = 0; i < cnt; i++) {
                                    int addr = recvData[4 + 3 * i] & 0x7F;
                                    int input = recvData[4 + 3 * i + 1] & 0xFF;
                                    int status = recvData[4 + 3 * i + 2] & 0xFF;
                                    log.info(String.format("Addr (%d), In %02d (%d)", addr, input, status));

                                    Platform.runLater(() -> {
                                        S88ModulObject m = getS88Modul(addr);
                                        if (m != null) {
                                            m.setInput(input - 1, status > 0);
                                        }
                                    });
                                }
                            } else if (recvData[1] == 0x3A) {   // special

                                String logMsg = String.format("<< EVT Special (%02X): ", recvData[1]);
                                for (int i = 0; i < length; i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.debug(logMsg);

                                int cnt = (recvData[3] & 0xFF);     // event count
                                for (int i = 0; i < cnt; i++) {
                                    int addr = recvData[4 + 3 * i];
                                    // Same nibble split and addressing rules as the UDP task. With
                                    // the high bit set, the 0x10 case picks a module by position
                                    // across both buses.
                                    switch (recvData[4 + 3 * i + 1] & 0xF0) {
                                        case 0x10:  // kanal op_mode, dcc_flags
                                            byte v = recvData[4 + 3 * i + 2];
                                            Platform.runLater(() -> {
                                                S88ModulObject m;
                                                int index = addr;
                                                if ((index & 0x80) != 0) {
                                                    index &= 0x7F;
                                                    if (getItems().isEmpty()) {
                                                        // This return leaves the lambda, so only this
                                                        // entry is skipped.
                                                        return;
                                                    }
                                                    if (index < getItems().get(0).getItems().size()) {
                                                        m = (S88ModulObject) getItems().get(0).getItems().get(index);
                                                    } else {
                                                        index -= getItems().get(0).getItems().size();
                                                        if ((getItems().size() > 1) && (index < getItems().get(1).getItems().size())) {
                                                            m = (S88ModulObject) getItems().get(1).getItems().get(index);
                                                        } else {
                                                            return;
                                                        }
                                                    }
                                                } else {
                                                    m = getS88Modul(index);
                                                }
                                                if (m != null) {
                                                    m.setProgMode((v & 0x01) != 0);
                                                    m.setPower((v & 0x10) != 0);
                                                    m.setRailcom((v & 0x20) != 0);
                                                }
                                            });
                                            break;

                                        case 0x20: {    // railcom_current
                                            int channel = recvData[4 + 3 * i + 1] & 0x0F;
                                            int current = recvData[4 + 3 * i + 2] & 0xFF;
                                            Platform.runLater(() -> {
                                                S88ModulObject m = getS88Modul(addr);
                                                if (m != null) {
                                                    S88InputChannel c = m.getChannel(channel);
                                                    if (c != null && c.getClass() == S88RailComInputChannel.class) {
                                                        ((S88RailComInputChannel) c).setCurrent(current);
                                                    }
                                                }
                                            });
                                        }
                                        break;

                                        case 0x30: {    // railcom_quality
                                            int channel = recvData[4 + 3 * i + 1] & 0x0F;
                                            int current = recvData[4 + 3 * i + 2] & 0xFF;
                                            Platform.runLater(() -> {
                                                S88ModulObject m = getS88Modul(addr);
                                                if (m != null) {
                                                    S88InputChannel c = m.getChannel(channel);
                                                    if (c != null && c.getClass() == S88RailComInputChannel.class) {
                                                        ((S88RailComInputChannel) c).setQualityValue(current);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }

                            } else if (recvData[1] == 0x3B) {    // Railcom
                                String logMsg = String.format("<< EVT Railcom (%02X): ", recvData[1]);
                                for (int i = 0; i < length; i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.info(logMsg);
                            } else if (recvData[1] == 0x3C) {   // Lok-ID

                                String logMsg = String.format("<< EVT Lok-ID (%02X): ", recvData[1]);
                                for (int i = 0; i < length; i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.info(logMsg);
                                /**
                                 * Loco recognition and occupancy detectors.
                                 */
                                int cnt = (recvData[3] & 0xFF);     // event count
                                for (int i = 0; i < cnt; i++) {
                                    int addr = recvData[4 + 5 * i] & 0x7F;
                                    // Same 5-byte loco record and 15-bit address with the
                                    // direction in bit 7 as in the UDP task.
                                    int dccAddr = (((recvData[4 + 5 * i + 2] & 0xFF) << 8) | (recvData[4 + 5 * i + 3] & 0xFF)) & 0x7FFF;
                                    // get direction
                                    boolean direction = (recvData[4 + 5 * i + 2] & 0x80) > 0;
                                    // get is coming
                                    boolean comming = recvData[4 + 5 * i + 4] > 0;
                                    int channel = recvData[4 + 5 * i + 1] & 0x0F;
                                    Platform.runLater(() -> {
                                        S88ModulObject m = getS88Modul(addr);
                                        if (m != null) {
                                            S88InputChannel c = m.getChannel(channel);
                                            if (c != null && c.getClass() == S88RailComInputChannel.class) {
                                                if (comming) {
                                                    S88RailComInputChannel rc = (S88RailComInputChannel) c;
                                                    rc.addDccAddr(dccAddr, direction);
                                                } else {
                                                    ((S88RailComInputChannel) c).setDirection(false);
                                                    ((S88RailComInputChannel) c).removeDccAddr(dccAddr);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else if (recvData[1] == 0x3F) {   // device network event

                                String logMsg = String.format("<< EVT DEV (%02X): ", recvData[1]);
                                for (int i = 0; i < length; i++) {
                                    logMsg += String.format("%02X ", recvData[i]);
                                }
                                log.debug(logMsg);

                                // WLAN signal strength
                                int wifiStrength = recvData[4] << 8;
                                wifiStrength = wifiStrength | (recvData[5] & 0xFF);
                                
                                setConnectionType(wifiStrength); 
                                
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return 0;
            }
        };

        log.info(String.format("Start input task (%s:%s) ...", getName(), getIpAddress()));
        new Thread(inputTask).start();
    }
    
    
    /**
     * Full setup sequence, run on first connect and again after each successful sendS88Config. The
     * device type is read first because getNetworkType and the config payload layouts depend on
     * getId. Returns false when the config or detector request gets no reply; the input task and
     * watchdog are already running by then.
     */
    @Override
    public boolean recvDeviceSpecificParams() {

        // read device type
        recvDeviceType();

        // read netconfig (DHCP flag)
        recvNetConfig(800);

        // start the input task (TCP or UDP), the data will be processed in a seperate task
        boolean firstStart = inputTask == null;
        // On a repeat call the old task is cancelled and its UDP socket closed. The closed socket
        // makes a blocked receive fail, so the old loop reaches its isCancelled check and exits.
        if (!firstStart) {
            inputTask.cancel();
            if (inputSocket != null) inputSocket.close();
        }
        // TCP or UDP is chosen from the device type just read.
        if (getNetworkType() == NetworkType.TCP.getValue())
            startTcpInputTask();
        else
            startInputTask();

        // starting a timer task in an extra thread that will check in a interval
        if (firstStart)
            startTimerTask();

        // The config is read before the tree is rebuilt because splitBusses decides whether one or
        // two bus nodes are created.
        if (recvS88Config() == false) return false;

        // Tree changes happen on the JavaFX thread. The old bus nodes are stopped before the list
        // is cleared. Split mode creates buses numbered 1 and 2; otherwise one bus numbered 4 is
        // created.
        Platform.runLater(() -> {
            // remove existing bus or moduls
            getItems().forEach(s88Bus -> {
                s88Bus.stop();
            });

            getItems().clear();

            if (splitBusses) {
                S88BusObject s88Bus1 = new S88BusObject(ResourceBundleUtil.getString("S88Bus1Text"), 1, this);
                getItems().add(s88Bus1);

                S88BusObject s88Bus2 = new S88BusObject(ResourceBundleUtil.getString("S88Bus2Text"), 2, this);
                getItems().add(s88Bus2);
            } else {
                S88BusObject s88Bus = new S88BusObject(ResourceBundleUtil.getString("S88BusText"), 4, this);
                getItems().add(s88Bus);
            }
        });
        
        // Waits one second before asking for detector states. Platform.runLater runs posted
        // actions in order, so the state update posted by recvS88Melder lands after this rebuild.
        try { Thread.sleep(1000); } catch (InterruptedException ex) { ex.printStackTrace(); }
        
        if (recvS88Melder() == false) return false;
        return true;
    }

    /**
     * Sends a 'Request state detectors (S88 Melder)' and processes the received value for each modul on the S88 bus.
     *
     * @return false if no response was received
     */
    public boolean recvS88Melder() {

        byte[] recvData;

        // get current value
        if (getNetworkType() == NetworkType.UDP.getValue()) {
            recvData = sendPacket((byte) 0x30, null, 0);
        } else {
            // A null reply from either transport makes this method return false.
            recvData = sendTcpPacket((byte) 0x30, null);
        }
        if (recvData != null) {
            // The reply is decoded on the JavaFX thread, after any tree rebuild posted earlier.
            Platform.runLater(() -> {

                // count of moduls on all or S88 bus 1 (moduls with and without 80 set as first byte)
                int cnt = recvData[0] & 0xFF;
                for (int i = 0; i < cnt; i++) {
                    // Records are 3 bytes long and start at offset 1: address with the high bit
                    // cleared, then the high and low byte of the 16-bit input mask. For example,
                    // 05 80 01 sets module 5 to 0x8001.
                    int addr = recvData[1 + 3 * i] & 0x7F;
                    S88ModulObject m = getS88Modul(addr);
                    if (m != null) {
                        m.setInputs(((recvData[1 + 3 * i + 1] & 0xFF) << 8) | (recvData[1 + 3 * i + 2] & 0xFF));
                    } else {
                        log.warn(String.format("Modul (%02d) not found", addr));
                    }
                }
            });
            // True only means a reply arrived; modules missing from the tree are just logged.
            return true;
        }

        return false;
    }

    /**
     * Receive S88 specific params.
     * Sends a get command 'Request characteristics of S88 bus'.
     * Set the device properties depending on receive command.
     */
    private boolean recvS88Config() {

        byte[] recvData = null;
        // The feature mask is rebuilt from scratch on every read, and features are inferred only
        // from the reply length.
        featureList = FeatureType.NONE.getValueAsByte();

        // get response
        if (getNetworkType() == NetworkType.UDP.getValue()) {
            recvData = sendPacket((byte) 0x35, null, 0);
        } else {
            recvData = sendTcpPacket((byte) 0x35, null);
        }

        if (recvData != null) {
            /**
             * Get feature list depending on received data.
             */
            if (recvData.length > 11) {
                this.featureList |= FeatureType.RAINMODE.getValueAsByte();
                if (recvData.length > 13) {
                    this.featureList |= FeatureType.RAILCOM_SPEED_QOS.getValueAsByte();
                    if (getId() == ProductName.LODI_S88_COMMLX.getValue()) {
                        if (recvData.length >= 15) {
                            this.featureList |= FeatureType.BAUDRATE_SUPPORT.getValueAsByte();
                            if (recvData.length >= 17) {
                                this.featureList |= FeatureType.BIT_00001100.getValueAsByte();
                            }
                        }
                    } else if (recvData.length >= 15) {
                        this.featureList |= FeatureType.BIT_00001100.getValueAsByte();
                    }
                }
            }
            // Fixed offsets: 0 and 1 are the module counts, 2 is the bus speed, and 4 to 7 are the
            // switch-on and switch-off delays; byte 3 and bytes 8 to 10 are not read. These reads
            // need at least 8 bytes and throw on a shorter reply.
            bus1Cnt = recvData[0] & 0xFF;
            bus2Cnt = recvData[1] & 0xFF;
            busSpeed = recvData[2] & 0xFF;
            bus1SwitchOnDelay = recvData[4] & 0xFF;
            bus2SwitchOnDelay = recvData[5] & 0xFF;
            bus1SwitchOffDelay = recvData[6] & 0xFF;
            bus2SwitchOffDelay = recvData[7] & 0xFF;

            // All three flags are cleared on every successful read.
            splitBusses = false;
            compatMode = false;
            useAddresses = false;

            boolean isRainmode = (featureList & FeatureType.RAINMODE.getValueAsByte()) > 0;
            boolean isRailcomEnable = (featureList & FeatureType.BIT_00001100.getValueAsByte()) > 0;
            boolean isRailcomSpeedQos = (featureList & FeatureType.RAILCOM_SPEED_QOS.getValueAsByte()) > 0;
            boolean isBaudrate = (featureList & FeatureType.BAUDRATE_SUPPORT.getValueAsByte()) > 0;

            if (isRainmode) {
                // The rain mode level is byte 11, taken only when the reply reached 12 bytes;
                // otherwise the level resets to 0.
                setRainModeLevel(recvData[11] & 0xFF);
            } else {
                setRainModeLevel(0);
            }
            
            // The Railcom enable byte sits at 16 for the LODI_S88_COMMLX id, after the two
            // baudrate bytes, and at 14 otherwise.
            if (isRailcomEnable) {
                if (getId() == ProductName.LODI_S88_COMMLX.getValue()) {
                    setRailcomEnable(recvData[16] & 0xFF);
                } else {
                    setRailcomEnable(recvData[14] & 0xFF);
                }
            } else {
                setRailcomEnable(0);
            }
         
            // Speed is at 12 and QoS at 13; any nonzero byte reads as on.
            if (isRailcomSpeedQos) {
                // get railcom speed or disable receiving railcom data
                setRailcomSpeed(recvData[12] & 0xFF);
                // get railcom precision
                setRailcomQoS(recvData[13] & 0xFF);
            } else {
                setRailcomSpeed(0);
                setRailcomQoS(0);
            }
            
            // The baudrate is big-endian in bytes 14 and 15; for example, 0x25 0x80 gives 9600.
            if (isBaudrate) {
                baudRate = (recvData[14] & 0xFF) << 8;
                baudRate = baudRate | (recvData[15] & 0xFF);
            } else {
                baudRate = 0;
            }
            return true;
        }
        return false;
    }
    /**
     * Builds the payload for command 0x37 from the given values, sized by the feature mask from
     * the last recvS88Config. The byte order differs from the read layout. On any reply the whole
     * setup in recvDeviceSpecificParams runs again, which restarts the input task and rebuilds the
     * bus tree.
     */
    public boolean sendS88Config(int bus1Cnt, int bus2Cnt, int busSpeed, int busBaurate,
            int bus1SwitchOnDelay, int bus1SwitchOffDelay, int bus2SwitchOnDelay, int bus2SwitchOffDelay, 
            int busConfig, int rainmode, boolean railcomSpeed, boolean railcomQoS, boolean railcomEnable) {

        int size = 10;
        byte[] recvData = null;
        
        boolean isRainmode = (featureList & FeatureType.RAINMODE.getValueAsByte()) > 0;
        boolean isRailcomEnable = (featureList & FeatureType.BIT_00001100.getValueAsByte()) > 0;
        boolean isRailcomSpeedQos = (featureList & FeatureType.RAILCOM_SPEED_QOS.getValueAsByte()) > 0;
        boolean isBaudrate = (featureList & FeatureType.BAUDRATE_SUPPORT.getValueAsByte()) > 0;
        
        /**
         * Length of the send buffer depends on the features of the device.
         */
        if (isRainmode) {
            size = 11;
            if (isRailcomSpeedQos) {
                size = 13;
                if (getId() == ProductName.LODI_S88_COMMLX.getValue()) {
                    if (isBaudrate) {
                        size = 15;
                        if (isRailcomEnable) {
                            size = 17;
                        }
                    }
                } else if (isRailcomEnable) {
                    size = 14;
                }
            }
        }

        // prepare request
        byte[] sendData = new byte[size];
        // The status is set to LOADING before the request and back to LOADED after it, also on failure.
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);

        // Write layout: bytes 0 and 1 are the module counts, 2 and 3 the switch-on delays, 4 and 5
        // the switch-off delays, 6 the bus speed, 7 the bus configuration, and 8 and 9 are zero.
        sendData[0] = (byte) bus1Cnt;
        sendData[1] = (byte) bus2Cnt;
        sendData[2] = (byte) bus1SwitchOnDelay;
        sendData[3] = (byte) bus2SwitchOnDelay;
        sendData[4] = (byte) bus1SwitchOffDelay;
        sendData[5] = (byte) bus2SwitchOffDelay;
        sendData[6] = (byte) busSpeed;
        // A busConfig of -1 is written as 0; any other value is narrowed to a byte.
        if (busConfig == -1) {
            sendData[7] = 0x00;
        } else {
            sendData[7] = (byte) busConfig;
        }
        sendData[8] = 0x00;
        sendData[9] = 0x00;

        if (isRainmode) {
            sendData[10] = (byte) rainmode;
            // Also stores the level locally; recvS88Config reads it back from the device after a
            // successful write.
            this.rainmodeLevel = rainmode;
        }

        if (isRailcomSpeedQos) {
            // Booleans are sent as 1 or 0 at offsets 11 and 12.
            sendData[11] = (byte) (railcomSpeed ? 0x01 : 0x00);
            sendData[12] = (byte) (railcomQoS ? 0x01 : 0x00);
        }
        
        if (isBaudrate) {
            // Baudrate high byte at 13 and low byte at 14; for example, 9600 gives 0x25 0x80.
            sendData[13] = (byte) (busBaurate >> 8);
            sendData[14] = (byte) (busBaurate & 0xFF);
        }
        
        if (isRailcomEnable) {
            // Railcom enable goes to offset 15 in the 17-byte layout and to offset 13 in the
            // 14-byte layout.
            if (size == 17) {
                sendData[15] = (byte) (railcomEnable ? 0x01 : 0x00);
            } else {
                sendData[13] = (byte) (railcomEnable ? 0x01 : 0x00);
            }
        }
        
        // Set config
        if (getNetworkType() == NetworkType.UDP.getValue()) {
            recvData = sendPacket((byte) 0x37, sendData, 0);
        } else {
            recvData = sendTcpPacket((byte) 0x37, sendData);
        }
        // Any reply counts as success; its content is not checked.
        if (recvData != null) {
            // get new values
            recvDeviceSpecificParams();

            setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
            return true;
        }
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
        return false;

    }
    
    /**
     * TODO: rainmode value must be stored in every module.
     */
    public void sendRainmode () {
        
        // browse bus
        for (TreeObject<?> bus : getItems()) {
            // Walks every bus on the caller's thread and sends the current device-wide level to
            // each module of exact class S88SCModule8P. Modules of other classes, including
            // subclasses, are skipped by the getClass comparison.
            for (TreeObject<?> m : bus.getItems()) {
                if (m.getClass() == S88SCModule8P.class) {
                    S88SCModule8P obj = (S88SCModule8P)m;
                    log.info(String.format("Addr %d found. New rainmode level is (%d) ...", obj.getAddr(), getRainModeLevel()));
                    obj.sendRainmodeStatus(getRainModeLevel());
                }
            }
        }
    }
}
