package org.openjfx.devices.UCon;

import com.google.common.eventbus.Subscribe;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LoDiTrainspeedController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * LoDi-Trainspeed Object
 */

public class LoDiTrainspeed extends UConModulObject {

    private ImageView icon;
    private AnchorPane trainspeedView;
    private LoDiTrainspeedController trainspeed;
    private Task<Integer> task;

    private int scale = 10;
    private int language = 0;
    private int clipboarddelay = 0;
    private boolean lenActive = false;
    private boolean tolActive = false;

    private BooleanProperty eventsActive = new SimpleBooleanProperty();

    private BooleanProperty sensorLeft = new SimpleBooleanProperty();

    private BooleanProperty sensorRight = new SimpleBooleanProperty();

    private BooleanProperty measurementInProgress = new SimpleBooleanProperty();

    private DoubleProperty speed = new SimpleDoubleProperty();

    private IntegerProperty length = new SimpleIntegerProperty();

    private IntegerProperty speedTolerance = new SimpleIntegerProperty();

    private IntegerProperty direction = new SimpleIntegerProperty();

    private BooleanProperty validSpeed = new SimpleBooleanProperty();

    private BooleanProperty validLength = new SimpleBooleanProperty();

    private BooleanProperty validTolerance = new SimpleBooleanProperty();

    private Logger logger = Logger.getLogger(getClass().getName());
    private String logMsg;

    public LoDiTrainspeed(String name, int addr, LoDiRektor dev) {
        super(name, addr, dev);
        icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiTrainspeed.png")));
        dev.getRootController().getEventBus().register(this); // register this class for the EventBus

        task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                try {
                    recvUConTrainspeedConfig();
                    LoDiTrainspeed.this.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return 0;
            }
        };
        // Task.run executes call on the constructing thread, so the constructor blocks until the
        // 0x9e request completes. An exception skips LOADED, but a plain false result still sets
        // it.
        task.run();
        // Set before the listener is added, so construction sends no 0x9c; every later change
        // does.
        eventsActive.set(false);
        eventsActive.addListener((o,ov,nv) -> sendMeasurementActive(nv));
    }


    public final Node getGfx() {
        return icon;
    }

    @Override
    public final ImageView getIcon() {
        // Replaces the field, so getGfx afterwards returns this newest view.
        icon = new ImageView(new Image(getClass().getResourceAsStream("/org/openjfx/gfx/LoDiTrainspeed.png")));
        return icon;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getObjectType() {
        return "LoDi Trainspeed";
    }

    @Override
    public int getId() {
        return ProductName.LODI_TRAINSPEED.getValue();
    }

    @Override
    public byte getTypeIdentifier() {
        return (byte) getId();
    }

    /**
     * Folder and file name of its firmware on the update server.
     */
    @Override
    public String getProductName() {
        return "LoDi-Trainspeed";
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

    /**
     * Flash range of the firmware image, as on the other LoDi modules.
     */
    @Override
    public int getStartAddr() {
        return 0;
    }

    @Override
    public int getEndAddr() {
        return 0x3800;
    }

    @Override
    public List<SidebarModel> routes() {
        return List.of(new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "LoDiTrainspeed.fxml", "LoDiTrainspeed.png"));
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        if (sidebarModel.getId() == SidebarModel.bar.SETTINGS) {
            ((LoDiTrainspeedController) loader.getController()).setObject(this);
        }
    }

    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LoDiTrainspeed.fxml"));
            trainspeedView = (AnchorPane) loader.load();
            trainspeed = loader.getController();

            // add external .css file
            String css = MainWindow.class.getResource("uconbus.css").toExternalForm();
            trainspeedView.getStylesheets().add(css);

            view.setContent(trainspeedView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        trainspeed.setObject(this);
    }


    /**
     * Gets the scale setting of this LoDi-Trainspeed Object.
     *
     * @return scale
     */
    public int getScale() {
        return scale;
    }

    /**
     * Gets the language setting of this LoDi-Trainspeed Object.
     *
     * @return language
     */
    public int getLanguage() {
        return language;
    }

    /**
     * Gets the delay of this LoDi-Trainspeed Object.
     *
     */
    public int getClipboardDelay() { return clipboarddelay; }

    /**
     * Set the delay of this LoDi-Trainspeed Object.
     *
     */
    public void setClipboardDelay(int value) { clipboarddelay = value; }

    /**
     * Indicates if length measurement is active or not.
     *
     * @return lenActive
     */
    public boolean getLenActive() {
        return lenActive;
    }

    /**
     * Indicates if Events are active or not.
     *
     * @return
     */
    public BooleanProperty eventsActiveProperty() {
        return eventsActive;
    }

    public BooleanProperty senserLeftProperty() {
        return sensorLeft;
    }

    public BooleanProperty senserRightProperty() {
        return sensorRight;
    }

    /**
     * Property of the measured speed of a passing train.
     *
     * @return
     */
    public DoubleProperty speedProperty() {
        return speed;
    }

    /**
     * Property of the measured length of a passing train.
     *
     * @return
     */
    public IntegerProperty lengthProperty() {
        return length;
    }

    /**
     * Property of the measured speed-tolerance of a passing train.
     *
     * @return
     */
    public IntegerProperty lengthToleranceProperty() {
        return speedTolerance;
    }

    /**
     * Property of the measured direction of a passing train.
     *
     * @return
     */
    public IntegerProperty directionProperty() {
        return direction;
    }


    public BooleanProperty validSpeedProperty() {
        return validSpeed;
    }

    public BooleanProperty validLengthProperty() {
        return validLength;
    }

    public BooleanProperty validToleranceProperty() {
        return validTolerance;
    }


    /*
     * Gets if tolerance is activated or not.
     */
    public boolean getTolActive() {
        return tolActive;
    }

    /**
     * Toggles the flag for sending of events.
     *
     * @return current state for events (enabled, disabled)
     */
    public boolean toggleEventsActive() {
        // The change fires the listener, which sends 0x9c on the calling thread.
        eventsActive.set(!eventsActive.get());
        return eventsActive.get();
    }


    @Subscribe
    public void eventReceived(EventModel e) {
        // Only measurement events of this module's address are handled.
        if ((e.getCmd() & 0xff) == Reference.LODI_CMD_TRAINSPEED_EVENT && getAddr().equals(e.getEventData()[0] & 0xff)) {
            handleEvent(e.getEventData());
        }
    }

    /**
     * Handles and interprets the EVT.
     *
     * @param data
     */
    public void handleEvent(byte[] data) {
        // The array is read when the runnable runs, not when this is called. It needs at least
        // eight bytes: [1] kind, [2..3] big-endian value, [4] measuring, [6] right sensor, [7]
        // left sensor.
        Platform.runLater(() -> {
            // Signed compare: bytes 0x80..0xff count as false.
            sensorLeft.set(data[7] > 0);
            sensorRight.set(data[6] > 0);
            measurementInProgress.set(data[4] > 0);

            switch (data[1]) {
                case 0x01:
                    // A raw value of zero is ignored and leaves the previous speed.
                    if (data[2] != 0 || data[3] != 0) {
                        // scale holds ten times the ratio. Raw 400 (0x01, 0x90) with scale 870
                        // gives 0.04 * 870 * 3.6 = 125.28, and the clipboard shows 1:87.0.
                        speed.set(((((data[2] & 0xff) << 8) | (data[3] & 0xff)) / 10000d) * scale * 3.6d);
                        validSpeed.set(true);
                        logMsg = String.format("TrainSpeed: Speed (%02x, %02x) = %f", (data[2] & 0xff), (data[3] & 0xff), speed.get());
                        logger.log(Level.INFO, logMsg);

                        String clipboardString = String.format("%.1f km/h" + "  Railspeedadresse: %d" +
                                "  Maßstab: 1:%.1f", speed.get(), getAddr(), scale / 10d);
                        final Clipboard clipboard = Clipboard.getSystemClipboard();
                        final ClipboardContent content = new ClipboardContent();
                        content.putString(clipboardString);

                        // The delay is in steps of 100 ms, so 5 waits 500 ms; it sleeps on the
                        // JavaFX thread, which blocks the UI for that time.
                        if (clipboarddelay > 0) {
                            try {
                                logMsg = String.format("TrainSpeed: Clipboard delay (%d ms) enabled", clipboarddelay * 100);
                                logger.log(Level.INFO, logMsg);
                                Thread.currentThread().sleep(clipboarddelay * 100);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        clipboard.setContent(content);
                    }
                    break;

                case 0x02:
                    // With lenActive false, only a nonzero low byte counts, so 0x01, 0x00 is
                    // ignored.
                    if ((lenActive && (data[2] != 0)) || data[3] != 0) {
                        length.set(((data[2] & 0xff) << 8) | (data[3] & 0xff));
                        validLength.set(true);
                        logMsg = String.format("TrainSpeed: Length (%02x, %02x) = %f", (data[2] & 0xff), (data[3] & 0xff), (double) length.get());
                        logger.log(Level.INFO, logMsg);
                    }
                    break;

                case 0x03:
                    // The same rule as for length, gated by tolActive.
                    if ((tolActive && (data[2] != 0)) || data[3] != 0) {
                        speedTolerance.set(((data[2] & 0xff) << 8) | (data[3] & 0xff));
                        validTolerance.set(true);
                    }
                    break;
            }

            // This runs after the switch, so a result arriving with exactly one sensor set is
            // marked invalid again at once. When both sensors or neither are set, direction is
            // left unchanged.
            if (sensorLeft.get() && !sensorRight.get()) {
                // train entered on sensor A, so it's coming from left and going to the right
                validSpeed.set(false);                  // get fresh data when data[1] = 1 comes in after a valid speed measurement
                validLength.set(false);                 // get fresh data when data[1] = 2 comes in after a valid length measurement
                validTolerance.set(false);              // get fresh data when data[1] = 3 comes in after a valid tolerance measurement
                direction.set(0x01);
            }

            if (!sensorLeft.get() && sensorRight.get()) {
                // train entered on sensor B, so it's coming from right and going to the left
                validSpeed.set(false);                  // get fresh data when data[1] = 1 comes in after a valid speed measurement
                validLength.set(false);                 // get fresh data when data[1] = 2 comes in after a valid length measurement
                validTolerance.set(false);              // get fresh data when data[1] = 3 comes in after a valid tolerance measurement
                direction.set(0x02);
            }
        });
    }


    /*
     *
     * @return true if when returned without error, false otherwise
     */
    protected boolean recvUConTrainspeedConfig() {
        byte[] sendData, recvData;

        if (dev == null)
            return false;

        Preferences preferences = Preferences.userRoot().node("LoDi_Programmer");
        // Loaded before the request, so it is set even when the device does not answer. The
        // default 5 means 500 ms.
        this.clipboarddelay = preferences.getInt("clipboardDelay", 5);

        sendData = new byte[1];
        sendData[0] = (byte) (getAddr().intValue() & 0xFF);

        if ((recvData = dev.sendPacket((byte) 0x9e, sendData, 0)) != null) {
            // Any other reply length keeps the current values, with scale 10 by default.
            if (recvData.length == 6) {
                // Big-endian 16 bits: 0x03, 0x66 gives 870.
                scale = ((recvData[1] & 0xff) << 8) | (recvData[2] & 0xff);
                language = (recvData[3] & 0xff);
                lenActive = ((recvData[4] & 0xff) > 0);
                tolActive = ((recvData[5] & 0xff) > 0);
                return true;
            }
        }
        return false;
    }


    public boolean sendUConTrainspeedSettings(int scale, int language, boolean lenActive, boolean tolActive) {
        byte[] sendData;

        if (dev == null)
            return false;

        Preferences preferences = Preferences.userRoot().node("LoDi_Programmer");
        // Saved before sending, so it persists even when the device rejects the settings.
        preferences.putInt("clipboardDelay", clipboarddelay);

        sendData = new byte[6];
        sendData[0] = (byte) (this.getAddr().intValue() & 0xFF);
        // The reverse of the read: 870 is sent as 0x03, 0x66. language is cut to its low byte.
        sendData[1] = (byte) ((scale >> 8) & 0xFF);
        sendData[2] = (byte) (scale & 0xFF);
        sendData[3] = (byte) (language & 0xFF);
        sendData[4] = (byte) (lenActive ? 0x01 : 0x00);
        sendData[5] = (byte) (tolActive ? 0x01 : 0x00);

        // Local fields change only when the device answers.
        if (dev.sendPacket((byte) 0x9b, sendData, 0) != null) {
            this.scale = scale;
            this.language = language;
            this.lenActive = lenActive;
            this.tolActive = tolActive;
            return true;
        }
        return false;
    }

    public boolean sendMeasurementActive(boolean active) {
        byte[] sendData;

        if (dev == null) return false;

        sendData = new byte[2];
        sendData[0] = (byte) (this.getAddr().intValue() & 0xFF);
        sendData[1] = (byte) (active ? 0x01 : 0x00);

        // The eventsActive listener ignores this result, so the property can differ from the
        // device after a failed send.
        if (dev.sendPacket((byte) 0x9c, sendData, 0) != null) {
            return true;
        }

        return false;
    }

}
