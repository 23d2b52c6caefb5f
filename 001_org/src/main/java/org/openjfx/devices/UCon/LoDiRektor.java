/*
 * Models a LoDi-Rektor as a UDP network device: it queries and writes the device's bus
 * configuration, builds the device's child nodes in the tree, and forwards incoming events onto
 * the application's EventBus. recvDeviceSpecificParams reads the configuration with command 0x99.
 * It then fills the child list with a DCC node and a bus node, and later helpers search that list.
 * The featureList bitmask from that read decides how many bytes sendBusConfig writes back, so a
 * read must come before a write. Views are built from FXML and bound to this object through
 * setObject on their controllers.
 */
package org.openjfx.devices.UCon;

import com.google.common.eventbus.EventBus;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.AboutDeviceController;
import org.openjfx.programmerfx.controller.CVController;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.LoDiRektorController;
import org.openjfx.programmerfx.controller.LoDiRektorSettingsController;
import org.openjfx.programmerfx.controller.NetworkSettingsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.FeatureType;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LoDi-Rektor for accessing LoDi modules such as the CV-Programmer.
 *
 */
public class LoDiRektor extends DeviceObject {

    private final static Logger log = LoggerFactory.getLogger( LoDiRektor.class );

    /**
     * Exposes a read-only view of a name string.
     */
    protected ReadOnlyStringWrapper realName = new ReadOnlyStringWrapper();

    private AnchorPane settingsView;
    private LoDiRektorSettingsController settings;
    private RootLayoutController root;
    private CVController cvcontroller = null;
    private DCC dcc = null;
    private EventBus eventBus;

    /**
     * Set by recvBusConfig. Kept as the decoded value in the range 0 to 4, while the byte on the
     * wire is XORed with 0x02.
     */
    private int cde;
    private int protocol;
    private int activeProts;

    private int deviceType;

    private boolean errorBehaviour;
    private boolean shortcutShutdown;
    private boolean dccAddrOffset;

    /**
     * Bitmask of the optional trailing bytes the last configuration reply contained. sendBusConfig
     * sizes its payload from it.
     */
    private int featureList;
    /**
     * Local state only, used for UI binding. sendAllBoosterPower does not change it.
     */
    private BooleanProperty boosterPower = new SimpleBooleanProperty();
    private RibbonGroup ribbonGroup;
    private BooleanProperty cvprog = new SimpleBooleanProperty();

    public LoDiRektor(String name, InetAddress ipAddress, InetAddress broadcastIP,
                      StatusBarController statusBar, RootLayoutController root) {
        super(name, ipAddress, broadcastIP, statusBar, root);
        // The child list counts as loading until a configuration exchange marks it LOADED.
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        this.root = root;
        // The event bus is captured once, so root must be non-null here. eventReceived posts every
        // device event to this bus.
        this.eventBus = root.getEventBus();
    }

    @Override
    public void stop() {
        // The close packet is sent only when a socket exists. The 100 ms pause that follows runs
        // in either case, before the base class stops.
        if (getDatagramSocket() != null) {
            byte[] sendData = new byte[3];
            sendData[0] = (byte) 0x20;
            sendData[1] = (byte) 0x0C;
            sendData[2] = (byte) 0xff;
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, port);
            try {
                getDatagramSocket().send(sendPacket);
                log.info(String.format(">> Close connection: ip (%s), port (%s)", ipAddress, port));
            } catch (IOException ex) {
                log.warn(String.format("Unable to close connection: ip (%s), port (%s)", ipAddress, port));
            }
        }
        try {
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
    public void createAndAddChild(final TreeObject<?> d) {
        // The cast accepts only UConBusObject children and throws ClassCastException for any other
        // TreeObject.
        getItems().add((UConBusObject) d);
    }

    @Override
    public ImageView getIcon() {
        return new ImageView(Reference.LODI_REKTOR_ICON);
    }

    @Override
    public int getId() {
        return deviceType;
    }

    @Override
    public byte getTypeIdentifier() {
        // Also passed as the source identifier in every EventModel built by eventReceived.
        return 3;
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
        return 0xe000;
    }

    @Override
    public Boolean autoReboot() {
        return true;
    }

    @Override
    public String getProductName() {
        return ResourceBundleUtil.getString("product.name.lodi.rektor");
    }

    @Override
    public Boolean withDHCP() {
        return false;
    }

    @Override
    public Boolean withWLAN() { return false; }

    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.name.lodi.rektor");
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
        return root;
    }

    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Rektor.png";
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources( ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            // The new interface mode loads the dashboard and leaves the settings field untouched,
            // so getLoDiRektorSettingsController keeps its previous value, or null, in that mode.
            if (root.isNewInterfaceModeProperty()) {
                loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
                // This local variable hides the root field for the rest of the branch.
                AnchorPane root = (AnchorPane) loader.load();
                final DashboardController controller = (DashboardController) loader.getController();
                view.setContent(root);
                controller.setObject(this, String.format("%s (%s)", getProductName(), getIpAddress()));
            } else {
                loader.setLocation(MainWindow.class.getResource("LoDiRektorSettings.fxml"));
                this.settingsView = (AnchorPane) loader.load();
                settings = loader.getController();
                settings.setObject(this);
                view.setContent(settingsView);
            }
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RootLayoutController getRootController() {
        return this.root;
    }

    public CVController getCVcontroller() {
        return this.cvcontroller;
    }

    public void setCVcontroller(CVController cvcontroller) {
        this.cvcontroller = cvcontroller;
    }

    public DCC getDCC() {
        return dcc;
    }

    public LoDiRektorSettingsController getLoDiRektorSettingsController() {
        return this.settings;
    }

    public int getFeatureStatus() {
        return this.featureList;
    }
    public int getCde() {
        return cde;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getActiveProts() {
        return activeProts;
    }

    public boolean getErrorBehaviour() {
        return errorBehaviour;
    }

    public boolean getShortcutShutdown() {
        return shortcutShutdown;
    }

    public boolean getDccAddrOffset() {
        return dccAddrOffset;
    }


    public boolean getBoosterPower() {
        return boosterPower.get();
    }

    public void setBoosterPower(boolean power) {
        this.boosterPower.set(power);
    }

    public BooleanProperty boosterPowerProperty() {
        return this.boosterPower;
    }

    @Override
    public List<SidebarModel> routes() {
        // The order of these entries is the sidebar order. Each entry's id selects the controller
        // branch in changeView.
        final List<SidebarModel> list = List.of(
                new SidebarModel( SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"),
                        "LoDiRektor.fxml", getDeviceImageUrl()),
                new SidebarModel( SidebarModel.bar.NETWORK, ResourceBundleUtil.getString("NetworkSettingsText"),
                        "NetworkSettings.fxml", "icons8-settings-32px.png")
        );
        return list;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        switch ( sidebarModel.getId()) {
            case SETTINGS -> {
                LoDiRektorController loDiRektorController = loader.getController();
                loDiRektorController.setObject(this);
            }
            case NETWORK -> {
                NetworkSettingsController networkSettingsController = loader.getController();
                networkSettingsController.setObject(this);
            }
            // Any id other than SETTINGS or NETWORK is treated as an about page, and its loader
            // must supply an AboutDeviceController.
            default -> {
                AboutDeviceController aboutDeviceController = loader.getController();
                aboutDeviceController.setObject(this);
            }
        }
    }

    /**
     * Handle incoming event messages.
     *
     * @param cmd
     *            Command number (can be one of NAK or STAT or EVT or SYS).
     * @param eventData
     *            The data are relevant to the command. May length zero.
     *
     */
    @Override
    protected void eventReceived(byte cmd, byte[] eventData) {
        try {
            // Builds a hex trace, for example cmd 0x05 with data {0x01, 0xA0} logs "<< EVT (05) 01
            // A0". An empty array logs only the command.
            String logMsg = String.format("<< EVT (%02X)", cmd);
            for (int i = 0; i < eventData.length; i++)
                logMsg += String.format(" %02X", eventData[i]);
            log.info(logMsg);
            EventModel event = new EventModel(getTypeIdentifier(),(byte)1, this.getClass().getSimpleName(), EventModel.Type.EVT, cmd, eventData);
            eventBus.post(event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Read data which are device specific. Here we have to search for child add-on
     * modul nodes and add these here to TreeView.
     */
    @Override
    public boolean recvDeviceSpecificParams() {
        // Old children are stopped and removed first, so a reload such as the one in sendBusConfig
        // does not duplicate nodes. If the configuration read fails, the list stays empty.
        getItems().forEach(d -> d.stop());
        getItems().clear();

        if (recvBusConfig()) {   //create default modul-node LoDi-Bus
            // The DCC node is created once and reused across reloads, while a new bus node is
            // built each time.
            if (dcc == null) {
                dcc = new DCC("DCC", this);
            }
            getItems().add(dcc);
            UConBusObject uConBus = new UConBusObject(ResourceBundleUtil.getString("LoDiBusText"), this);
            getItems().add(uConBus);
            return true;
        } else return false;
    }

    // Get Device Type.
    private int recvDeviceType() {
        // The product value is the fallback. A reply replaces it with its first byte,
        // sign-extended, so bytes from 0x80 upward give negative values.
        deviceType = ProductName.LODI_REKTOR.getValue(); // set to LoDi-Rektor
        byte[] recvData;
        if ((recvData = sendPacket((byte) 0x0E, null, 0x2b52)) != null) {
            deviceType = (int) recvData[0];
        }
        log.info(String.format("Device type is (%d)", deviceType));
        return deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }


    public boolean isCvProgAvailable() {
        // The flag is reset before each scan. The lambda parameter hides the field name, so the
        // field is reached through this.cvprog.
        cvprog.set(false);
        ((TreeObject)getItems().filtered(b -> b.getClass() == UConBusObject.class).get(0)).getItems().forEach(cvprog -> {
            if (cvprog.getClass() == LoDiCVProgrammer.class) {
                log.debug(String.format("CV-Programmer (%s) found ...", ((UConModulObject)cvprog).getAddr()));
                this.cvprog.set(true);
            }
        });
        return cvprog.get();
    }

    public LoDiCVProgrammer getCvProgInstance() {
        // Returns the first exact LoDiCVProgrammer on the first bus node, or null. It has the same
        // bus-node precondition as isCvProgAvailable.
        for (TreeObject<?> treeObject : (ObservableList<TreeObject<?>>)((TreeObject)getItems().filtered(b -> b.getClass() == UConBusObject.class).get(0)).getItems())
            if (treeObject.getClass() == LoDiCVProgrammer.class) return (LoDiCVProgrammer)treeObject;
        return null;
    }

    public Boolean showDCCControllerTab() {
        // Returns false only when no DCC node was ever created. The tab is opened only while the
        // DCC node has no controller yet.
        if (dcc == null) return false;
        if (dcc.getController() == null) {
            getItems().forEach(d -> {
                if (d.getClass() == DCC.class) d.showTab(getRootController().getFolder());
            });
        }
        return true;
    }

    public Boolean setLocoID(DccItem lok) {
        // Non-MFX locomotives report success without sending anything.
        if (lok.getProtocol() != ProtocolName.MFX.getId()) return true; // Supports only mfx

        byte[] sendData = new byte[7];
        sendData[0] = (byte) 0x3;
        // The address is packed little-endian in 16 bits and the UID in 32 bits. For example, addr
        // 0x1234 becomes bytes 0x34 and 0x12.
        sendData[1] = (byte) lok.getAddr();
        sendData[2] = (byte) (lok.getAddr() >> 8);
        sendData[3] = (byte) lok.getUid();
        sendData[4] = (byte) (lok.getUid() >> 8);
        sendData[5] = (byte) (lok.getUid() >> 16);
        sendData[6] = (byte) (lok.getUid() >> 24);
        if (sendPacket(Reference.LODI_CMD_LOCO_ID.byteValue(), sendData, 0)  == null) return false;
        else return true;
    }

    /**
     * read LoDi-Rektor individual configuration
     */
    private boolean recvBusConfig() {
        // Optional values are reset before the read, so fields a shorter reply omits fall back to
        // these defaults.
        featureList = FeatureType.NONE.getValueAsByte();
        protocol = 0;
        activeProts = 0;
        dccAddrOffset = false;

        byte[] recvData;
        if ((recvData = sendPacket((byte) 0x99, null, 0)) != null) {
            errorBehaviour = recvData[0] != 0;
            shortcutShutdown = recvData[1] != 0;
            // The XOR reverses the encoding used in sendBusConfig. For example, wire byte 0x00
            // gives cde 2.
            cde = (int) ((recvData[2] ^ 0x02) & 0xff);

            // Each extra byte present in the reply adds one flag to featureList. For example, a
            // four-byte reply sets only DCC_OFFSET.
            if (recvData.length > 3) {
                dccAddrOffset = recvData[3] != 0;
                featureList |= FeatureType.DCC_OFFSET.getValueAsByte();
            }
            if (recvData.length > 4) {
                protocol = recvData[4];
                featureList |= FeatureType.DEFAULT_PROTOCOL.getValueAsByte();
            }
            if (recvData.length > 5) {
                activeProts = recvData[5];
                featureList |= FeatureType.BIT_00010000.getValueAsByte();
            }
            return true;
        } else return false;
    }

    public boolean sendBusConfig(boolean errorBehaviour, boolean shortcutShutdown, int cde, int protocol, boolean dccAddrOffset, int activeProts) {
        int size = 3;

        // Later checks override earlier ones, so the largest flagged feature sets the size. With
        // only DCC_OFFSET set, the size is 5, index 3 stays 0 and index 4 carries the offset flag.
        if ((featureList & FeatureType.DEFAULT_PROTOCOL.getValueAsByte()) > 0) size = 4;
        if ((featureList & FeatureType.DCC_OFFSET.getValueAsByte()) > 0) size = 5;
        if ((featureList & FeatureType.BIT_00010000.getValueAsByte()) > 0) size = 6;

        byte[] sendData = new byte[size];

        // Out-of-range values fall back to 2, which is sent as byte 0x00 after the XOR.
        if (cde < 0 || cde > 4) cde = 2;

        // On success, recvDeviceSpecificParams reloads the config and the status returns to
        // LOADED. Without a reply, the status is set back to LOADED.
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        sendData[0] = (byte) (errorBehaviour ? 1 : 0);
        sendData[1] = (byte) (shortcutShutdown ? 1 : 0);
        sendData[2] = (byte) (cde ^ 2);
        if ((featureList & FeatureType.DEFAULT_PROTOCOL.getValueAsByte()) > 0) sendData[3] = (byte) protocol;
        if ((featureList & FeatureType.DCC_OFFSET.getValueAsByte()) > 0) sendData[4] = (byte) (dccAddrOffset ? 1 : 0);
        if ((featureList & FeatureType.BIT_00010000.getValueAsByte()) > 0) sendData[5] = (byte) activeProts;

        if (sendPacket((byte) 0x99, sendData, 0) != null) {
            // A successful write triggers a full re-read, which rebuilds the children and
            // refreshes every configuration field from the device.
            recvDeviceSpecificParams();   // reload config
            setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
            return true;
        }
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
        return false;
    }


    public boolean sendAllBoosterPower(boolean power) {
        byte[] sendData = new byte[3];
        // The two power bytes always carry the same value, 1 for on and 0 for off. Only the
        // command reply decides the result.
        sendData[0] = (byte) 0xff;
        sendData[1] = (byte) (power ? 1 : 0);
        sendData[2] = (byte) (power ? 1 : 0);

        if (sendPacket((byte) 0x90, sendData, 0) != null) {
            return true;
        } else return false;
    }
}
