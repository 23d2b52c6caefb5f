/*
 * Represents one RAILspeed module on the bus and turns its raw byte packets into JavaFX properties
 * that the settings, measurement and dashboard views bind to. The constructor reads the module's
 * stored configuration once. It then subscribes to the shared EventBus, so eventReceived filters
 * speed events by command and address. handleEvent decodes each matching event on the FX thread
 * into speed, length, tolerance, sensor and direction values. Outgoing packets carry the module
 * address as their first byte and are sent through dev: one writes the configuration and one
 * switches event reporting on or off whenever eventsActive changes.
 */
package org.openjfx.devices.UCon;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.MeasurementController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.UConRailspeedController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UConRailspeed extends UConModulObject {
    private static final Logger log = LoggerFactory.getLogger(UConRailspeed.class);

    private AnchorPane railspeedView;
    private UConRailspeedController railspeed;

    private EventBus eventBus;
    private Task<Integer> task;

    /**
     * Scale is stored as ten times the model ratio, so the value 870 is shown as 1:87.0 in the
     * clipboard text; it also multiplies every decoded speed.
     */
    private int scale = 10;
    private int language = 0;
    /**
     * Length and tolerance events are only accepted while these flags are set; they come from the
     * module configuration or the last successful settings write.
     */
    private boolean lenActive = false;
    private boolean tolActive = false;
    private BooleanProperty eventsActive;

    private BooleanProperty sensorLeft;
    private BooleanProperty sensorRight;
    private BooleanProperty measurementInProgress;
    private DoubleProperty speed;
    private IntegerProperty length;
    private IntegerProperty speedTolerance;
    private IntegerProperty direction;
    private BooleanProperty validSpeed;
    private BooleanProperty validLength;
    private BooleanProperty validTolerance;


    public UConRailspeed(String name, int addr, LoDiRektor dev) {
        super(name, addr, dev);

        eventsActive = new SimpleBooleanProperty();
        sensorLeft = new SimpleBooleanProperty();
        sensorRight = new SimpleBooleanProperty();
        measurementInProgress = new SimpleBooleanProperty();
        speed = new SimpleDoubleProperty();
        length = new SimpleIntegerProperty();
        speedTolerance = new SimpleIntegerProperty();
        direction = new SimpleIntegerProperty();
        validSpeed = new SimpleBooleanProperty();
        validLength = new SimpleBooleanProperty();
        validTolerance = new SimpleBooleanProperty();

        eventBus = dev.getRootController().getEventBus();
        // The EventBus calls eventReceived for every EventModel posted on the root controller's
        // bus, not only those meant for this module, so filtering happens there.
        eventBus.register(this); // register this class for the EventBus

        //Task that reads the active configuration of the uConRailspeed
        task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                try {
                    recvUConRailspeedConfig();

                    setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return 0;
            }
        };

        task.run();

        // The listener is attached only after this, so building the object sends no enable or
        // disable packet.
        eventsActive.set(false);

        // Send enable / disable when activation state was toggled
        eventsActive.addListener((o, ov, nv) -> sendMeasurementActive(nv));
    }

    @Override
    public Node getGfx() {
        return new ImageView(Reference.UCON_RAILSPEED_ICON);
    }

    @Override
    public ImageView getIcon() {
        return new ImageView(Reference.UCON_RAILSPEED_ICON);
    }

    @Override
    public int getId() {
        return ProductName.LODI_RAILSPEED.getValue();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public byte getTypeIdentifier() {
        return 5;
    }

    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.name.ucon.railspeed");
    }

    @Override
    public String getProductName() {
        return null;
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return null;
    }

    @Override
    public void setRibbonGroup(RibbonGroup ribbonGroup) { }

    @Override
    public RootLayoutController getRootLayoutController() {
        return null;
    }

    @Override
    public String getDeviceImageUrl() { return "Devices/uConRailspeed.png"; }

    @Override
    public int getStartAddr() {
        return 0;
    }

    @Override
    public int getEndAddr() {
        // Together with getStartAddr this gives the full 16-bit range from 0x0000 to 0xFFFF.
        return 0xFFFF;
    }

    @Override
    public List<SidebarModel> routes() {
        // The SidebarModel.bar ids set here are the cases that changeView switches on, so a new
        // entry needs a matching case there.
        List<SidebarModel> list = List.of(
                new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "UConRailspeed_n.fxml", getDeviceImageUrl()),
                new SidebarModel(SidebarModel.bar.MEASUREMENT, ResourceBundleUtil.getString("MeasurementText"), "Measurement.fxml", "icons8-speedometer-32px.png")
        );

        return list;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        // loader has already loaded the FXML named by the matching routes entry, so getController
        // returns that view's controller type; ids without a case leave the controller unset.
        switch (sidebarModel.getId()) {
            case SETTINGS:
                UConRailspeedController uConRailspeedController = loader.getController();
                uConRailspeedController.setObject(this);
                break;
            case MEASUREMENT:
                MeasurementController measurementController = loader.getController();
                measurementController.setObject(this);
                break;
        }
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation",locale));

            // New interface mode shows the shared dashboard titled with type and address;
            // otherwise the dedicated RAILspeed layout is loaded and styled with uconbus.css. A
            // load failure is printed and leaves the tab content unchanged.
            if (dev.getRootController().isNewInterfaceModeProperty()) {
                loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
                AnchorPane root = (AnchorPane)loader.load();
                DashboardController controller = (DashboardController)loader.getController();
                view.setContent(root);
                controller.setObject(this, String.format("%s (%s)", this.getObjectType(), this.getAddr()));
            }
            else {
                loader.setLocation(MainWindow.class.getResource("UConRailspeed.fxml"));
                railspeedView = (AnchorPane)loader.load();
                railspeed = (UConRailspeedController)loader.getController();

                // use custom css
                String css = MainWindow.class.getResource("uconbus.css").toExternalForm();
                railspeedView.getStylesheets().add(css);

                File file = new File(".");
                view.setContent(railspeedView);
                railspeed.setObject(this);
            }
            view.setClosable(true);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void eventReceived(EventModel e) {
        // Only the low byte of the command is compared. Byte 0 of the event data is the module
        // address, matched against this object's address so that each RAILspeed handles only its
        // own events.
        if ((e.getCmd() & 0xff) == Reference.LODI_CMD_TRAINSPEED_EVENT) {
            String logMsg = String.format("<< %s (%02X)", e.getType(), e.getCmd());
            for (int i = 0; i < e.getEventData().length; i++) {
                logMsg += String.format(" %02X", e.getEventData()[i]);
            }
            log.info(logMsg);

            int addr = e.getEventData()[0] & 0xff;
            log.info(String.format("<< CMD (%02X) for device (%s)", e.getCmd() & 0xff, addr));

            if (getAddr().equals(addr)) {
                log.info(String.format("RAILspeed (%s) found ...", getAddr()));
                handleEvent(e.getEventData());
            }
        }
    }


    public int getScale() {
        return scale;
    }

    public int getLanguage() {
        return language;
    }

    public boolean getLenActive() {
        return lenActive;
    }

    public BooleanProperty eventsActiveProperty() { return eventsActive; }

    public BooleanProperty senserLeftProperty() { return sensorLeft; }

    public BooleanProperty senserRightProperty() { return sensorRight; }

    public DoubleProperty speedProperty() { return speed; }

    public IntegerProperty lengthProperty() { return length; }

    public IntegerProperty lengthToleranceProperty() { return speedTolerance; }

    public IntegerProperty directionProperty() { return direction; }

    public BooleanProperty validSpeedProperty() { return validSpeed; }

    public BooleanProperty validLengthProperty() { return validLength; }

    public BooleanProperty validToleranceProperty() { return validTolerance; }

    public boolean getTolActive() { return tolActive; }


    /**
     * Setting the property fires the listener from the constructor, which sends the new state to
     * the module before this returns.
     */
    public boolean toggleEventsActive() {
        eventsActive.set(!eventsActive.get());
        return eventsActive.get();
    }

    /**
     * Expects at least eight bytes. Byte 1 selects the value kind, bytes 2 and 3 form a big-endian
     * value, byte 4 flags a running measurement, byte 5 marks the value as valid, and bytes 6 and
     * 7 are the left and right sensors. All property writes are deferred to the FX thread because
     * bound controls and the clipboard must be updated there.
     */
    public void handleEvent(byte[] data) {
        Platform.runLater(() -> {
            sensorLeft.set(data[6] > 0);
            sensorRight.set(data[7] > 0);
            measurementInProgress.set(data[4] > 0);

            if (data[5] > 0) {
                switch (data[1]) {
                    case 1: // Geschwindigkeit
                        // A zero raw value is ignored, so the previous speed stays displayed.
                        if (data[2] == 0 && data[3] == 0) {
                            break;
                        }
                        // Raw 0x01F4 (500) with scale 870 gives 500 / 10000 * 870 * 3.6 = 156.6;
                        // the factor 3.6 converts metres per second to km/h.
                        speed.set(((data[2] & 0xff) << 8 | (data[3] & 0xff)) / 10000.0 * scale * 3.6);
                        validSpeed.set(true);
                        log.info(String.format("RAILspeed: Speed (%02x, %02x) = %f", data[2] & 0xff, data[3] & 0xff, speed.get()));

                        // Each valid speed reading overwrites the system clipboard with the speed,
                        // the module address and the scale as a ratio.
                        final ClipboardContent content = new ClipboardContent();
                        final String clipboardString = String.format("%.1f km/h  RAILspeedadresse: %d  Ma\u00dfstab: 1:%.1f", speed.get(), getAddr(), (double) scale / 10);
                        content.putString(clipboardString);
                        Clipboard.getSystemClipboard().setContent(content);
                        break;
                    case 2: // Length
                        // Skipped when length reporting is off in the configuration or when the
                        // raw value is zero; unlike speed, the raw value is stored unscaled.
                        if (!lenActive || data[2] == 0 && data[3] == 0) {
                            break;
                        }
                        length.set((data[2] & 0xff) << 8 | (data[3] & 0xff));
                        validLength.set(true);
                        log.info(String.format("RAILspeed: Length (%02x, %02x) = %f", data[2] & 0xff, data[3] & 0xff, (double) length.get()));
                        break;

                    case 3: // Tolerance
                        if (!tolActive || data[2] == 0 && data[3] == 0) {
                            break;
                        }
                        // The tolerance is stored unscaled; lengthToleranceProperty exposes this
                        // same property.
                        speedTolerance.set((data[2] & 0xff) << 8 | (data[3] & 0xff));
                        validTolerance.set(true);
                        break;

                }
            }

            // Exactly one sensor being active starts a new pass: the old readings are marked
            // invalid and the direction becomes 1 for left or 2 for right. When both or neither
            // sensor is active, the direction and valid flags keep their values.
            if (sensorLeft.get() && !sensorRight.get()) {
                validSpeed.set(false);
                validLength.set(false);
                validTolerance.set(false);
                direction.set(1);
            }
            if (!sensorLeft.get() && sensorRight.get()) {
                validSpeed.set(false);
                validLength.set(false);
                validTolerance.set(false);
                direction.set(2);
            }

        });
    }

    /**
     * Returns false when there is no device, no reply, or a reply that is not exactly six bytes;
     * the stored settings then keep their defaults. Reply byte 0 is not read.
     */
    protected boolean recvUConRailspeedConfig() {
        if (dev == null) {
            return false;
        }
        // Request the current configuration of the module
        byte[] sendData;
        byte[] recvData;

        sendData = new byte[1];
        sendData[0] = (byte)(getAddr() & 0xff);
        if ((recvData = dev.sendPacket((byte) -98, sendData, 0)) != null) {
            if (recvData.length == 6) {
                // Bytes 1 and 2 are big-endian, so 0x03 0x66 yields a scale of 870.
                scale = ((recvData[1] & 0xff) << 8) | (recvData[2] & 0xff);
                language = recvData[3] & 0xff;
                lenActive = (recvData[4] & 0xff) > 0;
                tolActive = (recvData[5] & 0xff) > 0;

                return true;
            }
        }

        return false;
    }

    /**
     * Packs the settings in the same layout the configuration read expects, so 870 is sent as 0x03
     * 0x66. The local copies are updated only when the device answers with a non-null reply, so a
     * failed write leaves the old values in effect for decoding.
     */
    public boolean sendUConRailspeedSettings(int scale, int language, boolean lenActive, boolean tolActive) {
        if (dev == null) {
            return false;
        }
        byte[] sendData = new byte[6];
        sendData[0] = (byte)(getAddr() & 0xff);
        sendData[1] = (byte)((scale >> 8) & 0xff);
        sendData[2] = (byte)(scale & 0xff);
        sendData[3] = (byte)(language & 0xff);
        sendData[4] = (byte)(lenActive ? 1 : 0);
        sendData[5] = (byte)(tolActive ? 1 : 0);

        if ((dev.sendPacket((byte) -101, sendData, 0)) != null) {
            this.scale = scale;
            this.language = language;
            this.lenActive = lenActive;
            this.tolActive =tolActive;
            return true;
        }

        return false;
    }

    /**
     * The returned result only tells whether the device replied. eventsActive has already changed
     * at that point, so on failure the property and the module can disagree.
     */
    public boolean sendMeasurementActive(boolean active) {
        if (dev == null) {
            return false;
        }
        byte[] sendData;

        sendData = new byte[2];
        sendData[0] = (byte)(getAddr() & 0xff);
        sendData[1] = (byte)(active ? 1 : 0);
        if ((dev.sendPacket((byte) -100, sendData, 0)) != null) {
            return true;
        }

        return false;
    }
}
