/*
 * Models one booster module on the bus, reached through a LoDiRektor device that exchanges command
 * packets, and exposes its two channel states, two currents, voltage and temperature as JavaFX
 * properties. The constructor registers on the root event bus, wires the status listeners and then
 * reads the stored configuration (ticks, off time, start mode) synchronously. Setters push values
 * onto the FX thread with Platform.runLater and refresh the statusText and powerText strings that
 * views read. An optional one-second Timer polls measurements, and stop cancels the timer and the
 * task and clears dev so every later packet method returns false.
 */
package org.openjfx.devices.UCon;

import com.google.common.eventbus.EventBus;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.UConBoosterChartController;
import org.openjfx.programmerfx.controller.UConBoosterController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class UConBooster extends UConModulObject {

    /**
     * Channel status codes: 0 is shown as off, 1 as on, 2 as short circuit, and any other value is
     * printed as its number.
     */
    private final IntegerProperty statusA = new SimpleIntegerProperty();
    private final IntegerProperty statusB = new SimpleIntegerProperty();
    /**
     * Filled by recvUConPollCurrent from a raw byte scaled by 2.5/127, so raw 127 gives 2.5 and
     * raw 64 gives about 1.26.
     */
    private final FloatProperty currentA = new SimpleFloatProperty();
    private final FloatProperty currentB = new SimpleFloatProperty();
    /**
     * Raw byte scaled by 17/146, so raw 146 gives 17.0 and raw 73 gives 8.5.
     */
    private final FloatProperty voltage = new SimpleFloatProperty();
    private final FloatProperty temperature = new SimpleFloatProperty();

    /**
     * Cached configuration, read from the device by recvUConBoosterConfig and overwritten after a
     * settings write succeeds.
     */
    int ticks;
    int offTime;
    boolean startMode;

    int tempCalibrationValue;

    private AnchorPane boosterView;
    private UConBoosterController booster;
    private DashboardController dashboardController;
    private EventBus eventBus;
    /**
     * Non-null only while logging is active; it is nulled after cancel so activateLogging can
     * create a fresh Timer later.
     */
    private Timer pollTask;
    private Task<Integer> task;
    private RibbonGroup ribbonGroup;

    public UConBooster(String name, int addr, LoDiRektor dev) {
        super(name, addr, dev);

        // The device's root controller must already exist here, because the event bus is fetched
        // from it before anything else runs.
        eventBus = dev.getRootController().getEventBus();
        eventBus.register(this);

        // The listeners rebuild the text only when a status changes, so the explicit calls below
        // are needed to seed the initial text.
        statusAProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());
        statusBProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());

        updateStatusText();
        updatePowerText();

        // The status becomes LOADED only if the config read finishes without throwing; a false
        // return from a missing reply still counts as loaded.
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                try {
                    recvUConBoosterConfig();
                    setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return 0;
            }
        };
        // run() executes call() on the current thread, so the constructor blocks for the device
        // round trip instead of loading in the background.
        task.run();
    }

    @Override
    public Node getGfx() {
        return new ImageView(Reference.UCON_BOOSTER_ICON);
    }

    @Override
    public ImageView getIcon() {
        return new ImageView(Reference.UCON_BOOSTER_ICON);
    }

    @Override
    public int getId() {
        return ProductName.LODI_BOOSTER.getValue();
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * The id is narrowed to a byte, so an id above 127 would become negative.
     */
    @Override
    public byte getTypeIdentifier() {
        return (byte) getId();
    }

    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.name.ucon.booster");
    }

    @Override
    public String getProductName() {
        return null;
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
    public int getStartAddr() {
        // Together with getEndAddr this covers the full 16-bit range 0x0000 to 0xFFFF.
        return 0x0000;
    }

    @Override
    public int getEndAddr() {
        return 0xFFFF;
    }

    @Override
    public List<SidebarModel> routes() {
        // The CURRENT and VOLTAGE entries load the same chart FXML and differ only by the id that
        // changeView passes on.
        List<SidebarModel> list = List.of(
                new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "uConBooster_n.fxml", getDeviceImageUrl()),
                new SidebarModel(SidebarModel.bar.CURRENT, ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png"),
                new SidebarModel(SidebarModel.bar.VOLTAGE, ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png")
        );
        return list;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {
        // Only SETTINGS gets the settings controller; every other id is treated as a chart and
        // receives its id and name to choose what to plot.
        switch (sidebarModel.getId()) {
            case SETTINGS:
                UConBoosterController uConBoosterController = loader.getController();
                uConBoosterController.setObject(this);
                break;
            default:
                // Chart
                UConBoosterChartController uConBoosterChartController = loader.getController();
                uConBoosterChartController.setObject(this, sidebarModel.getId(), sidebarModel.getName());
                break;
        }
    }

    public final IntegerProperty statusAProperty() {
        return this.statusA;
    }

    public final Integer getStatusA() {
        if (statusAProperty() != null) {
            return statusAProperty().get();
        }
        return 0;
    }

    /**
     * The value is set later on the FX thread, so getStatusA called right afterwards can still
     * return the old value, and the listener fires on the FX thread.
     */
    public final void setStatusA(final Integer status) {
        Platform.runLater(() -> {
            if (statusAProperty() != null) {
                statusAProperty().set(status);
            }
        });
    }

    public final IntegerProperty statusBProperty() {
        return this.statusB;
    }

    public final Integer getStatusB() {
        if (statusBProperty() != null) {
            return statusBProperty().get();
        }
        return 0;
    }

    public final void setStatusB(final Integer status) {
        Platform.runLater(() -> {
            if (statusBProperty() != null) {
                statusBProperty().set(status);
            }
        });
    }

    @Override
    protected void updateStatusText() {
        String status = new String();

        if (dev == null) {
            return;
        }

        switch (getStatusA()) {
            case 0x00:
                status += ResourceBundleUtil.getString("uConBoosterStatusOffText");
                break;
            case 0x01:
                status += ResourceBundleUtil.getString("uConBoosterStatusOnText");
                break;
            case 0x02:
                status += ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
                break;
            default:
                status += getStatusA();
                break;
        }

        status += ":";

        switch (getStatusB()) {
            case 0x00:
                status += ResourceBundleUtil.getString("uConBoosterStatusOffText");
                break;
            case 0x01:
                status += ResourceBundleUtil.getString("uConBoosterStatusOnText");
                break;
            case 0x02:
                status += ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
                break;
            default:
                status += getStatusB();
                break;
        }

        status += ":";

        // Appends 1 or 0 according to getProgMode.
        status += getProgMode() ? 1 : 0;

        statusText.set(status);
    }

    public final FloatProperty currentAProperty() {
        return this.currentA;
    }

    public final Float getCurrentA() {
        return currentAProperty().get();
    }

    /**
     * The property and the power text are updated in the same FX-thread step so the text never
     * lags the value.
     */
    public final void setCurrentA(final Float value) {
        Platform.runLater(() -> {
            currentAProperty().set(value);
            updatePowerText();
        });
    }

    public final FloatProperty currentBProperty() {
        return this.currentB;
    }

    public final Float getCurrentB() {
        return currentBProperty().get();
    }

    public final void setCurrentB(final Float value) {
        Platform.runLater(() -> {
            currentBProperty().set(value);
            updatePowerText();
        });
    }

    public final FloatProperty voltageProperty() {
        return this.voltage;
    }

    public final Float getVoltage() {
        return voltageProperty().get();
    }

    public final void setVoltage(final Float value) {
        // The power text does not include voltage, so only the property is updated here.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                voltageProperty().set(value);
            }
        });
    }

    public FloatProperty temperatureProperty() {
        return this.temperature;
    }

    public Float getTemperature() {
        return temperatureProperty().get();
    }

    public int getTicks() {
        return ticks;
    }

    public int getOffTime() {
        return offTime;
    }

    public boolean getStartMode() {
        return startMode;
    }

    void updatePowerText() {
        // Produces "A:B:max" using Float.toString, for example "1.25:0.0:2.5"; the maximum is
        // always the fixed 2.5 from getMaxCurrentOld.
        powerText.set(getCurrentA().toString() + ":" + getCurrentB().toString() + ":" + getMaxCurrentOld().toString());
    }

    public void toggleChannelA() {
        // Only status 1 toggles to 0; off, short circuit or any other code sends 1. The local
        // status is not changed here, and the other channel's current code is resent as it stands.
        sendBoosterOn(getStatusA() == 1 ? 0 : 1, getStatusB());
    }

    public void toggleChannelB() {
        sendBoosterOn(getStatusA(), getStatusB() == 1 ? 0 : 1);
    }

    public void setChannelA(boolean on) {
        // The other channel keeps its present code, so a channel in state 2 would be sent as 2.
        sendBoosterOn(on ? 1 : 0, getStatusB());
    }

    public void setChannelB(boolean on) {
        sendBoosterOn(getStatusA(), on ? 1 : 0);
    }

    public DashboardController getDashboardController() {
        return dashboardController;
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

            if (dev.getRootController().isNewInterfaceModeProperty()) {
                loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
                AnchorPane root = loader.load();
                dashboardController = loader.getController();
                view.setContent(root);
                dashboardController.setObject(this, String.format("%s (%s)", ResourceBundleUtil.getString("product.name.ucon.booster"), getAddr()));
            } else {
                loader.setLocation(MainWindow.class.getResource("UConBooster.fxml"));
                boosterView = (AnchorPane) loader.load();
                booster = loader.getController();
                String css = MainWindow.class.getResource("uconbus.css").toExternalForm();
                boosterView.getStylesheets().add(css);
                view.setContent(boosterView);
                booster.setObject(this);
            }

            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void closeTab() {
        // Only the classic controller is closed here; the dashboard controller is left as it is.
        if (booster != null) {
            booster.close();
        }
        super.closeTab();
    }

    public Float getMaxCurrentOld() {
        return 2.5f;
    }

    @Override
    public void stop() {
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        dev = null;
        super.stop();
    }

    /**
     * Starts polling with no delay and a 1000 ms period on a Timer thread; the setters hand
     * results to the FX thread. A repeated true call keeps the existing timer instead of starting
     * a second one.
     */
    void activateLogging(boolean selected) {
        if (selected) {
            if (pollTask == null ) {
                pollTask = new Timer();
                pollTask.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            recvUConPollCurrent();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }, 0, 1000);
            }
        } else {
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
        }
    }

    /**
     * Sends command 0x90 with the address and both channel codes masked to one byte each. Success
     * only means sendPacket returned a reply; its contents are ignored.
     */
    protected boolean sendBoosterOn(int channelA, int channelB) {
        if (dev == null) {
            return false;
        }
        byte[] recvData = null;
        byte[] sendData = new byte[3];

        sendData[0] = (byte) (getAddr() & 0xFF);
        sendData[1] = (byte) (channelA & 0xFF);
        sendData[2] = (byte) (channelB & 0xFF);

        recvData = dev.sendPacket((byte) 0x90, sendData, 0);
        if (recvData != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends command 0x93 with the address and reads ticks and off time as unsigned bytes 1 and 2,
     * and start mode as byte 3 being non-zero. The reply must be at least 4 bytes long, and byte 0
     * is not read.
     */
    protected boolean recvUConBoosterConfig() {
        if (dev == null) {
            return false;
        }
        byte[] recvData = null;
        byte[] sendData = new byte[1];

        sendData[0] = (byte) (getAddr() & 0xFF);

        recvData = dev.sendPacket((byte) 0x93, sendData, 0);
        if (recvData != null) {
            ticks = recvData[1] & 0xFF;
            offTime = recvData[2] & 0xFF;
            startMode = recvData[3] != 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends command 0x92 and decodes the values only when reply byte 0 is 1; otherwise it still
     * returns true without changing anything. Byte 1 is skipped, byte 2 is voltage and bytes 3 and
     * 4 are the channel A and B currents, each read unsigned.
     */
    protected boolean recvUConPollCurrent() {
        if (dev == null) {
            return false;
        }
        byte[] recvData = null;
        byte[] sendData = new byte[1];

        sendData[0] = (byte) (getAddr() & 0xFF);

        recvData = dev.sendPacket((byte) 0x92, sendData, 0);
        if (recvData != null) {
            if (recvData[0] == 1) {
                setVoltage((float) ((recvData[2] & 0xFF) * 17.0 / 146.0));
                setCurrentA((float) ((recvData[3] & 0xFF) * 2.5 / 127.0));
                setCurrentB((float) ((recvData[4] & 0xFF) * 2.5 / 127.0));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends command 0x94 with seven bytes: 0x55, 0xAA, the address, then ticks, off time, start
     * mode and railcom. Ticks and off time are cut to their low byte, so 300 goes out as 44.
     */
    public boolean sendUConBoosterSettings(int ticks, int offTime, boolean startMode, boolean railcom, int maxcurrent, int powervoltage) {
        if (dev == null) {
            return false;
        }
        byte[] recvData = null;
        byte[] sendData = new byte[7];

        sendData[0] = (byte) 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) (getAddr() & 0xFF);
        sendData[3] = (byte) ticks;
        sendData[4] = (byte) offTime;
        sendData[5] = (byte) (startMode ? 1 : 0);
        sendData[6] = (byte) (railcom ? 1 : 0);

        recvData = dev.sendPacket((byte) 0x94, sendData, 0);
        // The cache is updated only when a reply arrives, storing the caller's uncut ints; railcom
        // is not cached.
        if (recvData != null) {
            this.offTime = offTime;
            this.ticks = ticks;
            this.startMode = startMode;
            return true;
        } else {
            return false;
        }
    }
}
