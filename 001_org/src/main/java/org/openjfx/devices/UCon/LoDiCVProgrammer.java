/*
 * Drives a LoDi CV programmer on the bus: it reads and writes decoder CVs on the programming
 * track, by POM for locomotive decoders and by POM for accessory decoders. It also polls booster
 * measurements, sends booster settings and fills the settings, scan and chart views. A CV read
 * sends a request packet, sets isRunning and blocks on a worker thread that polls once a second.
 * The EventBus handler eventReceived stores the reply value in cvvalue and clears isRunning, which
 * ends the wait. Results become notification tasks in the NotificationsController, which
 * createNotificationsController must create before tasks are added.
 */
package org.openjfx.devices.UCon;

import com.google.common.eventbus.Subscribe;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.DashboardController;
import org.openjfx.programmerfx.controller.LoDiCVProgScanController;
import org.openjfx.programmerfx.controller.LoDiCVProgrammerController;
import org.openjfx.programmerfx.controller.NotificationsController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.UConBoosterChartController;
import org.openjfx.programmerfx.enums.LokType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.TaskType;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.DecoderModel;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.models.scanModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiCVProgrammer extends UConBooster {

    private final static Logger log = LoggerFactory.getLogger(LoDiCVProgrammer.class);

    /**
     * Backs temperatureProperty. setTemperature only changes it inside Platform.runLater.
     */
    private final FloatProperty temperature = new SimpleFloatProperty();

    private boolean railcom;
    private AnchorPane boosterView;
    private LoDiCVProgrammerController booster;
    private NotificationsController tasks = null;
    private DashboardController dashboardController;
    private LoDiCVProgScanController decoder;
    /**
     * The config fields from here to protOptions are filled by recvUConBoosterConfig and
     * overwritten by sendUConBoosterSettings only after all three of its packets succeed.
     */
    private int maxcurrent;
    private int powerVoltage;
    private int activeProts;
    private int protOptions;
    private int powerConfig;
    /**
     * Holds the last CV read result, or -1 when no reply arrived. It is volatile because
     * eventReceived writes it and the cvReadTask caller reads it after the worker thread joins.
     */
    private volatile int cvvalue = -1;
    private int addr = -1;
    private int uid = -1;

    /**
     * Set to true just before a CV read request is sent. Cleared by eventReceived when a matching
     * reply arrives, or by the poll loop after ten unanswered polls.
     */
    private BooleanProperty isRunning = new SimpleBooleanProperty(false);
    private boolean maxCurrentBoolean;
    private RibbonGroup ribbonGroup;

    /**
     * Worker that waits for the current CV read. cvReadTask replaces it on each call.
     */
    private Task<Integer> task = null;

    /**
     * Queue of pending CV writes that putAddr builds for an address change. Each address change
     * adds three entries: CV 29, CV 17 and CV 18.
     */
    private ObservableList<scanModel> scanItems = FXCollections.observableArrayList();

    /**
     * Cancelled and cleared by stop, so a running scan ends before the superclass stops the
     * device.
     */
    private Task<Integer> scanTask = null;
    private String name;

    /**
     * Registers this instance on the root controller's EventBus, so eventReceived gets every bus
     * event posted there from construction on.
     */
    public LoDiCVProgrammer(String name, int addr, LoDiRektor dev) {

        super(name, addr, dev);
        this.name = name;
        dev.getRootController().getEventBus().register(this);
    }

    @Override
    public void stop() {

        // Stop Scan Task
        if (scanTask != null) {
            // Cancel only asks the task to stop. Setting the field to null afterwards lets a later
            // scan start from a clean state.
            scanTask.cancel();
            log.info("Stop SCAN Task ...");
        }
        scanTask = null;
        super.stop();
    }

    @Override
    public final Node getGfx() {
        return new ImageView(Reference.LODI_BOOSTER_ICON);
    }

    @Override
    public final ImageView getIcon() {
        return new ImageView(Reference.LODI_BOOSTER_ICON);
    }

    @Override
    public int getId() {
        return ProductName.LODI_CV_PROGRAMMER.getValue();
    }

    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.name.lodi.booster");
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

        if (dev == null) {
            return null;
        }

        return dev.getRootController();
    }

    @Override
    public String getProductName() {
        return "LoDi-CV-Programmer";
    }

    @Override
    public byte getTypeIdentifier() {
        // Narrows the product id to a byte, so only its low 8 bits are kept.
        return (byte) getId();
    }

    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Booster.png";
    }

    @Override
    public List<SidebarModel> routes() {

        // The three chart entries share UConBoosterChart.fxml. changeView tells them apart by the
        // bar id passed to the chart controller.
        final List<SidebarModel> list = List.of(new SidebarModel(SidebarModel.bar.SETTINGS, ResourceBundleUtil.getString("device.settings.text"), "LoDiCVProgrammer_n.fxml", getDeviceImageUrl()),
                new SidebarModel(SidebarModel.bar.SCAN, ResourceBundleUtil.getString("prompt.loco.scan"), "LoDiCVProgrammerScan.fxml", "icons8-binoculars-32px.png"),
                new SidebarModel(SidebarModel.bar.CURRENT, ResourceBundleUtil.getString("UConBoosterChannelABMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png"),
                new SidebarModel(SidebarModel.bar.VOLTAGE, ResourceBundleUtil.getString("UConBoosterVoltageMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png"),
                new SidebarModel(SidebarModel.bar.TEMPERATURE, ResourceBundleUtil.getString("UConBoosterTempMeasurementText"), "UConBoosterChart.fxml", "icons8-graph-32px.png")
        );

        return list;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {

        // Only the scan controller is kept, in decoder, so that closeTab can close it. The
        // settings controller created here is not stored in the booster field.
        switch (sidebarModel.getId()) {
            case SETTINGS -> {
                LoDiCVProgrammerController loDiCVProgrammerController = loader.getController();
                loDiCVProgrammerController.setObject(this);
            }
            case SCAN -> {
                decoder = loader.getController();
                decoder.setObject(this);
            }
            default -> {
                UConBoosterChartController uConBoosterChartController = loader.getController();
                uConBoosterChartController.setObject(this, sidebarModel.getId(), sidebarModel.getName());
            }
        }
    }

    @Override
    protected void createMenu() {

        final MenuItem item = new MenuItem(ResourceBundleUtil.getString("RenameMenu"));

        item.setOnAction(e -> treeCell.startEdit());

        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item);
    }

    public LoDiCVProgrammerController getController() {
        return booster;
    }

    public LoDiCVProgScanController getScanController() {
        return decoder;
    }

    @Override
    public int getStartAddr() {
        return 0x3000;
    }

    @Override
    public int getEndAddr() {
        return 0x3F800;
    }

    /**
     * Guava EventBus handler. It logs the event type, the command and the data bytes in hex, and
     * hands a CV read reply to a waiting cvReadTask.
     */
    @Subscribe
    public void eventReceived(EventModel e) {

        // Builds a hex trace: for example, a command 0x21 with data {01, 02} logs as "<< type (21)
        // 01 02".
        String logMsg = String.format("<< %s (%02X)",e.getType(), e.getCmd());

        for (int i = 0; i < e.getEventData().length; i++) {
            logMsg += String.format(" %02X", e.getEventData()[i]);
        }

        log.info(logMsg);

        // Programming-track replies carry the value in byte 4 (a write sets the top bit of byte
        // 2), POM read replies carry type 2 in byte 3 and the value in byte 6.
        int cmd = e.getCmd() & 0xff;
        // A programming-track echo with bit 7 set in byte 2 is a write, which cvProgTrackWrite
        // sets. It is ignored, so only read replies end a pending read. Replies that arrive while
        // isRunning is false are only logged.
        if (isRunning.get() && cmd == Reference.LODI_CMD_PROG_TRACK_CV && e.getEventData().length > 4 && (e.getEventData()[2] & 0x80) == 0) {
            // Masking with 0xff turns the signed byte into 0..255, so a raw byte of -1 is stored
            // as 255, not as the -1 "no value" marker.
            cvvalue = e.getEventData()[4] & 0xff;
            isRunning.set(false);
        } else if (isRunning.get() && (cmd == Reference.LODI_CMD_LOCO_CV || cmd == Reference.LODI_CMD_ACCESSORY_CV) && e.getEventData().length > 6 && e.getEventData()[3] == 2) {
            cvvalue = e.getEventData()[6] & 0xff;
            isRunning.set(false);
        }
    }

    public int getActiveProts() {
        return activeProts;
    }

    public int getProtOptions() {
        return protOptions;
    }

    public NotificationsController createNotificationsController() {

        // Created lazily once and reused. createCVtask and addCvTask depend on this field being
        // non-null.
        if (tasks == null) {
            tasks = new NotificationsController(dev, dev.getRootController());
        }

        return tasks;
    }

    public NotificationsController getTasks() {
        return tasks;
    }

    public void setTasks(NotificationsController tasks) {
        this.tasks = tasks;
    }

    public boolean getRailcom() {
        return railcom;
    }

    public int getMaxCurrent() {
        return maxcurrent;
    }

    public final boolean getMaxCurrentBoolean() {
        return maxCurrentBoolean;
    }

    public int getPowerVoltage() {
        return powerVoltage;
    }

    @Override
    public void setChannelA(boolean booster) {

        // The channel B status is read before the switch so its current state is kept unless the
        // switch changes it.
        boolean prog = getStatusB() != 0;

        // The argument is inverted before sending. false requests channel A on, and also turns
        // channel B off when its status is exactly 1. true requests channel A off and leaves
        // channel B as it is. Example: called with false while status B is 1, it sends (1, 0).
        switch (booster ? 1 : 0) {
            case 0:
                booster = true;
                if (getStatusB() == 1) {
                    prog = false;
                }
                break;
            case 1:
                booster = false;
                break;
            default:
                break;
        }

        sendBoosterOn(booster ? 1 : 0, prog ? 1 : 0);
    }

    @Override
    public void setChannelB(boolean prog) {

        // Mirrors setChannelA with the channels swapped. false turns the programming channel on
        // and drops channel A when its status is 1; true turns the programming channel off.
        boolean booster = getStatusA() != 0;

        switch (prog ? 1 : 0) {
            case 0:
                prog = true;
                if (getStatusA() == 1) {
                    booster = false;
                }
                break;
            case 1:
                prog = false;
                break;
            default:
                break;
        }

        sendBoosterOn(booster ? 1 : 0, prog ? 1 : 0);
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    public ObservableList<scanModel> getScanItems() {
        return scanItems;
    }

    /**
     * Reads one CV and blocks the caller until a reply arrives or the wait gives up. addr -1
     * selects the programming track. Any other addr uses POM, with offset -1 for locomotive
     * decoders; otherwise offset selects the accessory form, where a non-zero offset shifts the
     * address. Returns the byte value, or -1 if nothing arrived.
     */
    public int cvReadTask(final int addr, final int cv, final int offset) {

        task = new Task<>() {

            @Override
            protected Integer call() throws Exception {

                int repeat = 0;

                log.info(String.format("Progmode is (%b) ...", getProgMode()));

                // The request is sent from the worker thread after isRunning was set below, so a
                // fast reply cannot arrive before the flag is raised.
                if (addr == -1) {
                    cvProgTrackRead(cv);   // Use Programmer Track
                } else {
                    if (offset == -1) {	  // Use POM Read
                        cvPomRead(addr, cv);
                    } else {	// Use Accessory Decoder POM Read
                        cvPomAccRead((short) addr, cv, offset != 0);
                    }
                }

                while (isRunning.get()) {

                    // After ten one-second polls (about ten seconds), the read gives up. Throwing
                    // makes the Task fail, which runs failed(); cvvalue stays -1.
                    if (repeat > 9) {
                        log.warn(String.format("Reading CV (%d). No answer after (%d) attemps!", cv, repeat));
                        isRunning.set(false);
                        throw new InterruptedException();
                    }
                    log.info(String.format("Reading CV (%d). %d attempts ...", cv, ++repeat));
                    Thread.sleep(1000);	// Wait 1 second for answer
                }

                return 0;
            }

            @Override
            protected void failed() {
                log.info("Task failed ...");
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                log.info("Task finished successfully ...");
            }
        };

        // Resetting cvvalue and raising isRunning must happen before the thread starts; otherwise
        // a stale value from a previous read could be returned.
        cvvalue = -1;
        isRunning.set(true);

        // Run task and wait for finish
        try {
            final Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
            // join makes the call synchronous. The caller's thread is held for up to about ten
            // seconds.
            thread.join();
            // The result is recorded even when no reply came; addCvTask then formats the
            // read-failed text for value -1.
            addCvTask(0, addr, cv, cvvalue);
        } catch (Exception e) {
            log.warn(String.format("Reading CV (%d). Thread finished with error. Exception is (%s).", cv, e.getMessage()));
        }

        return cvvalue;
    }

    /**
     * Reads through the programmer instance returned by dev.getCvProgInstance(), not directly
     * through this object.
     */
    public int getCV(final int addr, final int cv, final int offset) {

        log.info(String.format("Reading Addr (%d), CV (%d), offset (%d) ...", addr, cv, offset));

        int value = dev.getCvProgInstance().cvReadTask(addr, cv, offset);

        if (value == -1) {
            log.warn(String.format("Unable to read CV (%d)!", cv));
        } else {
            // Pads the binary form to eight digits: value 6 becomes "00000110".
            String binaryString = String.format("%8s", Integer.toBinaryString(value)).replace(" ", "0");
            log.info(String.format("CV (%d) value is %d (0b%s) ...", cv, value, binaryString));
        }

        return value;
    }

    /**
     * Builds a CV notification and adds it to tasks. action 0 formats a read result; any other
     * value formats a write. addr -1 selects the programming-track wording, and any other address
     * selects the POM wording with the address included.
     */
    public void addCvTask(int action, int addr, int cv, int value) {

        final LocalDateTime now = LocalDateTime.now();

        TaskModel task = new TaskModel();
        task.setAddr(addr);
        task.setCV(cv);
        task.setValue(value);
        task.setType(TaskType.TASK_CV);
        task.setDedup(false);

        if (action == 0) {  // CV Read

            // CV 29 values are shown in decimal and in binary. For example, 38 gives "38
            // (0b00100110)".
            if (cv == 29 && value != -1) {  // Special access: decoder config

                String binaryString = String.format("%8s", Integer.toBinaryString(value)).replace(" ", "0");

                task.setMessage(addr == -1
                        ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.read.response"), Reference.formatter.format(now), cv,
                                value == -1 ? String.format("(%s)", ResourceBundleUtil.getString("message.cv.read.failed")) : String.format("%s (0b%8s)", value, binaryString))
                        : String.format(ResourceBundleUtil.getString("event.cv.pom.read.response"), Reference.formatter.format(now), addr, cv,
                                value == -1 ? String.format("(%s)", ResourceBundleUtil.getString("message.cv.read.failed")) : String.format("%s (0b%8s)", value, binaryString))
                );

            } else if (cv == 1 && value > 127) {  // Special access: long DCC address

                // This message uses the task's address and value. getAddr passes a computed long
                // address here as the value, for example 1000.
                task.setMessage(String.format(ResourceBundleUtil.getString("event.cv.read.dcc.long.response"), Reference.formatter.format(now), task.getAddr(), task.getValue()));

            } else {

                task.setMessage(addr == -1
                        ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.read.response"), Reference.formatter.format(now), cv,
                                value == -1 ? String.format("(%s)", ResourceBundleUtil.getString("message.cv.read.failed")) : String.format("(%s)", value))
                        : String.format(ResourceBundleUtil.getString("event.cv.pom.read.response"), Reference.formatter.format(now), addr, cv,
                                value == -1 ? String.format("(%s)", ResourceBundleUtil.getString("message.cv.read.failed")) : String.format("(%s)", value))
                );
            }
        } else { // CV Write

            if (cv == 29 && value != -1) { // Special access: decoder config

                String binaryString = String.format("%8s", Integer.toBinaryString(value)).replace(" ", "0");

                task.setMessage(addr == -1
                        ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.write.response"), Reference.formatter.format(now), cv, String.format("%s (0b%8s)", value, binaryString))
                        : String.format(ResourceBundleUtil.getString("event.cv.pom.write.response"), Reference.formatter.format(now), addr, cv, String.format("%s (0b%8s)", value, binaryString))
                );

            } else {

                task.setMessage(addr == -1
                        ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.write.response"), Reference.formatter.format(now), cv, String.valueOf(value))
                        : String.format(ResourceBundleUtil.getString("event.cv.pom.write.response"), Reference.formatter.format(now), addr, cv, String.valueOf(value))
                );
            }
        }

        // If tasks is still null, the NullPointerException is caught here and the message is shown
        // in the status bar instead.
        try {
            tasks.add(task);
        } catch (Exception e) {
            log.warn(String.format("Unable to create CV notification task. Exception is (%s).", e.getMessage()));
            dev.getRootLayoutController().getStatusBar().setStatus(task.getMessage());
        }
    }

    /**
     * Polls every 500 ms until m stops reporting running, for at most ten polls (about five
     * seconds). On timeout it marks the decoder model and its task Failed and refreshes the table
     * on the FX thread. Every exception, including an interrupted sleep, is rethrown as
     * IllegalStateException, so callers must catch it.
     */
    public void waitForResponse(DecoderModel m, TableView<DecoderModel> cvtable) {

        try {
            int repeat = 0;

            while (m.isRunning()) {
                if (repeat > 9) {
                    log.warn(String.format("Sending CV (%d). No answer after (%d) attemps!", m.getCv(), repeat));
                    m.setMessage(ResourceBundleUtil.getString("message.cv.read.failed"));
                    m.setStatus(DecoderModel.Status.Failed);
                    m.getTask().setStatus(TaskModel.Status.Failed);
                    if (cvtable != null) {
                        Platform.runLater(cvtable::refresh);
                    }
                    // Thrown only to leave the loop through the catch block below, which turns it
                    // into the IllegalStateException callers see.
                    throw new RuntimeException();
                }
                ++repeat;
                Thread.sleep(500);
            }
        } catch (Exception e) {
            log.warn(String.format("Unable to wait for response. Exception is (%s).", e.getMessage()));
            throw new IllegalStateException("Unable to wait for response.");
        }
    }

    /**
     * Creates a running DCC task for a POM read (action 0) or write. The task is not added to any
     * list; that is left to the caller.
     */
    public TaskModel createNotificationTask(Integer addr, DecoderModel m) {

        TaskModel task = new TaskModel();
        task.setAddr(addr);
        task.setCV(m.getCv());
        task.setValue(m.getNewValue());
        task.setDedup(false);
        task.setType(TaskType.TASK_CV);
        task.setProtocol(ProtocolName.DCC.getId());
        task.setStatus(TaskModel.Status.Running);

        if (m.getAction().equals(0)) {
            task.setMessage(String.format(
                    ResourceBundleUtil.getString("message.cv.pom.read"),
                    Reference.formatter.format(LocalDateTime.now()),
                    task.getAddr(),
                    task.getCV()));
        } else {
            task.setMessage(String.format(
                    ResourceBundleUtil.getString("event.cv.pom.write.response"),
                    Reference.formatter.format(LocalDateTime.now()),
                    task.getAddr(),
                    task.getCV(),
                    task.getValue()));
        }

        return task;
    }

    /**
     * Read form of createCVtask: the value is -1 because no value is written.
     */
    public DecoderModel createCVtask(Integer addr, Integer cv, TaskType type, Integer action) {

        return createCVtask(addr, cv, -1, type, action);
    }

    /**
     * Creates a running DCC task, registers it with the notifications list and wraps it in a
     * DecoderModel tied to that task. getTasks() must already be non-null, for example after
     * createNotificationsController. Types other than TASK_NEW_DCC and TASK_CV get no message.
     */
    public DecoderModel createCVtask(Integer addr, Integer cv, int value, TaskType type, Integer action) {

        TaskModel task = new TaskModel();
        task.setAddr(addr);
        task.setCV(cv);
        task.setValue(value);
        task.setDedup(false);
        task.setType(type);
        task.setProtocol(ProtocolName.DCC.getId());
        task.setStatus(TaskModel.Status.Running);

        switch (type) {
            case TASK_NEW_DCC -> task.setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.scan"), Reference.formatter.format(LocalDateTime.now()), ProtocolName.DCC.name()));
            case TASK_CV -> {
                if (action.equals(0)) {
                    task.setMessage(String.format(
                            ResourceBundleUtil.getString("message.cv.read.id"),
                            Reference.formatter.format(LocalDateTime.now()),
                            String.valueOf(task.getCV())));
                } else {
                    task.setMessage(String.format(
                            ResourceBundleUtil.getString("message.cv.write.id"),
                            Reference.formatter.format(LocalDateTime.now()),
                            String.valueOf(task.getCV())));
                }
            }
        }

        DecoderModel m = new DecoderModel();
        m.setCv(task.getCV());
        m.setStatus(DecoderModel.Status.Running);
        m.setAction(action);
        m.setProtocol(DecoderModel.Protocol.DCC);
        m.setTask(getTasks().add(task));

        return m;
    }

    /**
     * Builds the final text for a finished DecoderModel from its task's status, address, CV and
     * value. For reads, a Failed status gives the no-response text; other statuses format the
     * value the same way addCvTask does.
     */
    public String createCVresponse(DecoderModel m) {

        final LocalDateTime now = LocalDateTime.now();
        final TaskModel t = m.getTask();

        String message = "";

        if (m.getAction().equals(0)) {

	    // Only the Failed status is handled separately. Every other status, including Running, is
	    // formatted as a successful read.
	    switch (t.getStatus()) {
                case Failed:
                    if (t.getAddr() == -1) {
                        message = String.format(ResourceBundleUtil.getString("event.cv.prog.track.read.no.response"), Reference.formatter.format(now), t.getCV());
                    } else {
                        message = String.format(ResourceBundleUtil.getString("event.cv.pom.read.no.response"), Reference.formatter.format(now), t.getAddr(), t.getCV());
                    }
                    break;
                default:
                    if (t.getCV() == 29 && t.getValue() != -1) {
                        String binaryString = String.format("%8s", Integer.toBinaryString(t.getValue())).replace(" ", "0");

                        message = m.getTask().getAddr() == -1
                                ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.read.response"), Reference.formatter.format(now), t.getCV(), String.format("%s (0b%8s)", t.getValue(), binaryString))
                                : String.format(ResourceBundleUtil.getString("event.cv.pom.read.response"), Reference.formatter.format(now), t.getAddr(), t.getCV(), String.format("%s (0b%8s)", t.getValue(), binaryString));

                    } else if (t.getCV() == 1 && t.getValue() > 127) {

                        message = String.format(ResourceBundleUtil.getString("event.cv.read.dcc.long.response"), Reference.formatter.format(now), t.getAddr(), t.getValue());

                    } else {

                        message = t.getAddr() == -1
                                ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.read.response"), Reference.formatter.format(now), t.getCV(), String.format("(%s)", t.getValue()))
                                : String.format(ResourceBundleUtil.getString("event.cv.pom.read.response"), Reference.formatter.format(now), t.getAddr(), t.getCV(), String.format("(%s)", t.getValue()));
                    }
                    break;
            }

        } else {

            if (t.getCV() == 29 && t.getValue() != -1) {

                String binaryString = String.format("%8s", Integer.toBinaryString(t.getValue())).replace(" ", "0");

                message = m.getTask().getAddr() == -1
                        ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.write.response"), Reference.formatter.format(now), t.getCV(), String.format("%s (0b%8s)", t.getValue(), binaryString))
                        : String.format(ResourceBundleUtil.getString("event.cv.pom.write.response"), Reference.formatter.format(now), t.getAddr(), t.getCV(), String.format("%s (0b%8s)", t.getValue(), binaryString)
                );

            } else {

                message = t.getAddr() == -1
                        ? String.format(ResourceBundleUtil.getString("event.cv.prog.track.write.response"), Reference.formatter.format(now), t.getCV(), t.getValue())
                        : String.format(ResourceBundleUtil.getString("event.cv.pom.write.response"), Reference.formatter.format(now), t.getAddr(), t.getCV(), String.valueOf(t.getValue())
                );
            }
        }

        return message;
    }

    /**
     * Derives the decoder address from the CV values in the list. CV 1 is the default; the long
     * form is used when CV 29 bit 0x20 is set and CV 17 is at least 192. Example: CV 17 = 195 and
     * CV 18 = 232 give ((195 − 192) << 8) + 232 = 1000. CVs missing from the list count as 0.
     */
    public int getLongAddr(ObservableList<DecoderModel> decoder) {

        boolean long_addr = false;
        int cv1 = 0, cv17 = 0, cv18 = 0;

        int new_addr = 0;

        for (DecoderModel m : decoder) {
            switch (m.getCv()) {
                case 1 -> {
                    cv1 = m.getNewValue();
                    new_addr = cv1;
                }
                case 17 -> cv17 = m.getNewValue();
                case 18 -> cv18 = m.getNewValue();
                // byteValue keeps the low 8 bits before testing the long-address bit 0x20.
                case 29 -> long_addr = (m.getNewValue().byteValue() & 0x20) != 0;
            }
        }

        if (long_addr && cv17 >= 192) {

            new_addr = (cv17 - 192) << 8;

            if (cv18 != -1) {

                new_addr += cv18;

                if (new_addr > 127) {
                    log.info(String.format("Short addr: (%d), long Addr is (%d) ...", cv1, new_addr));
                }
            }
        }

        return new_addr;
    }

    /**
     * Same calculation as getLongAddr, but it reads CVs 29, 17 and 18 from the decoder through
     * getCV, one blocking read each. pom true reads by POM at addr; false reads on the programming
     * track. When no long address applies, the given addr is returned unchanged.
     */
    public int getAddr(boolean pom, int addr, int offset) {

        int new_addr = addr;
        boolean long_addr = (((byte) getCV(pom ? addr : -1, 29, offset) & 0x20) != 0);

        if (long_addr) {
            int value = getCV(pom ? addr : -1, 17, offset);
            if (value >= 192) {
                new_addr = (value - 192) << 8;
                value = getCV(pom ? addr : -1, 18, offset);
                if (value != -1) {
                    new_addr += value;
                    if (new_addr > 127) {
                        log.info(String.format("Short addr: (%d), long Addr is (%d) ...", addr, new_addr));
                        // Records the long address as a CV 1 notification, so addCvTask's
                        // long-address branch formats it.
                        addCvTask(0, addr, 1, new_addr);
                    }
                }
            }
        }

        return new_addr;
    }

    /**
     * Does not write anything itself. It reads CV 29 so the other bits survive, then queues the
     * writes for an address change in scanItems. It stops without queuing if CV 29 cannot be read.
     */
    public void putAddr(String name, boolean pom, int addr, int value, int offset, boolean longaddr) {

        int cv29Value = getCV(pom ? addr : -1, 29, offset);

        if (cv29Value == -1) {
            log.warn("Unable to read CV (29), address not changed!");
            return;
        }

        byte cv29 = (byte) cv29Value;

        // Example for value 1000: CV 29 gets bit 0x20 set, CV 17 = (1000 >> 8) + 192 = 195 and CV
        // 18 = 1000 % 256 = 232.
        if (value > 127) {  // Decoder with long address

            getScanItems().add(new scanModel(name, pom, addr, 29, ProtocolName.DCC.getId(), (byte) (cv29 | 0x20), offset, longaddr, true));
            getScanItems().add(new scanModel(name, pom, addr, 17, ProtocolName.DCC.getId(), (value >> 8) + 192, offset, longaddr, true));
            getScanItems().add(new scanModel(name, pom, addr, 18, ProtocolName.DCC.getId(), value % 256, offset, longaddr, false));

        } else { // Decoder with short address

            // Short addresses clear bit 0x20 in CV 29 and zero CV 17 and CV 18. The short address
            // itself is not queued here.
            getScanItems().add(new scanModel(name, pom, addr, 29, ProtocolName.DCC.getId(), (byte) (cv29 & ~0x20), offset, longaddr, true));
            getScanItems().add(new scanModel(name, pom, addr, 17, ProtocolName.DCC.getId(), 0, offset, longaddr, true));
            getScanItems().add(new scanModel(name, pom, addr, 18, ProtocolName.DCC.getId(), 0, offset, longaddr, false));
        }
    }

    /**
     * Sends a locomotive-info request with this programmer's bus address, the MFX type, a zero
     * locomotive address and the given command byte in the low 8 bits. No reply is awaited here.
     */
    public void scanLok(DccItem lok, Integer cmd) {

        byte[] sendData = new byte[5];
        sendData[0] = getAddr().byteValue();
        sendData[1] = (byte) (LokType.LOK_MFX.getType() & 0xff);
        sendData[2] = (byte) 0; // Addr low Byte
        sendData[3] = 0; // Addr high byte
        sendData[4] = (byte) (cmd & 0xff); // Command

        dev.sendPacket(Reference.LODI_CMD_LOCO_INFO.byteValue(), sendData, 0);

        log.info(String.format("New MFX locomotive scan running for cvprog with addr (%d) ...", getAddr()));
    }

    /**
     * Sends a POM read request and returns false when the CV is 0, there is no device or
     * sendPacket returns null. The reply arrives later through eventReceived. Example: address
     * 1000 and CV 29 are sent as address bytes E8 03 and CV bytes 1C 00.
     */
    public boolean cvPomRead(int addr, int cv) {

        if (cv == 0 || dev == null) {
            return false;
        }

        // CVs are numbered from 1 for the user but sent zero-based.
        cv -= 1;    // Start with 0

        log.info(String.format("Command: %02X, Addr: %d, CV: %d", Reference.LODI_CMD_LOCO_CV, addr, cv + 1));

        final byte[] sendData = new byte[7];
        sendData[0] = 1;    // Type: LOCO CV
        sendData[1] = (byte) (addr & 0xff);  // Addr Byte 1
        sendData[2] = (byte) (addr >> 8);    // Addr Byte 2
        sendData[3] = 2;    // Mode: POM (Decoder)
        sendData[4] = (byte) (cv & 0xff);    // CV Byte 1
        sendData[5] = (byte) (cv >> 8);      // CV Byte 2
        sendData[6] = 0;    // Read

        if (dev.sendPacket(Reference.LODI_CMD_LOCO_CV.byteValue(), sendData, 0) == null) {
            return false;
        }

        return true;
    }

    /**
     * POM write for locomotive decoders. Unlike cvPomRead, it also rejects address 0. The value is
     * sent as its low 8 bits.
     */
    public boolean cvPomWrite(int addr, int cv, int value) {

        if (addr == 0 || cv == 0 || dev == null) {
            return false;
        }

        log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d", Reference.LODI_CMD_LOCO_CV, addr, cv, value));

        cv -= 1;

        final byte[] sendData = new byte[7];
        sendData[0] = 1;    // Type: LOCO CV
        sendData[1] = (byte) (addr & 0xff);  // Addr Byte 1
        sendData[2] = (byte) (addr >> 8);    // Addr Byte 2
        sendData[3] = 0;    //	Mode: POM (Decoder)
        sendData[4] = (byte) (cv & 0xff);    //	CV Byte 1
        sendData[5] = (byte) (cv >> 8);      //	CV Byte 2
        sendData[6] = (byte) value;

        if (dev.sendPacket(Reference.LODI_CMD_LOCO_CV.byteValue(), sendData, 0) == null) {
            return false;
        }

        return true;
    }

    /**
     * Programming-track read. Unlike the POM packets, the CV is sent high byte first. The reply is
     * matched in eventReceived by LODI_CMD_PROG_TRACK_CV with bit 7 of byte 2 clear.
     */
    public void cvProgTrackRead(int cv) {

        if (cv == 0 || dev == null) {
            return;
        }

        cv -= 1;

        final byte[] sendData = new byte[4];
        sendData[0] = getAddr().byteValue();    // Addr
        sendData[1] = 1;
        sendData[2] = (byte) (cv >> 8);
        sendData[3] = (byte) (cv & 0xff);

        dev.sendPacket(Reference.LODI_CMD_PROG_TRACK_CV.byteValue(), sendData, 0);

        log.info(String.format("Command: %02X, Addr: %d, CV: %d", Byte.valueOf(Reference.LODI_CMD_PROG_TRACK_CV.byteValue()), getAddr(), cv + 1));
    }

    public void cvProgTrackWrite(int cv, int value) {

        cv -= 1;

        final byte[] sendData = new byte[5];
        sendData[0] = getAddr().byteValue();     // Addr
        sendData[1] = 1;
        // The 0x80 flag marks the packet as a write. eventReceived checks the same bit in replies
        // so that write echoes do not complete a pending read.
        sendData[2] = (byte) (0x80 | cv >> 8);  // Write flag and CV high bits
        sendData[3] = (byte) (cv & 0xff);
        sendData[4] = (byte) value;

        dev.sendPacket(Reference.LODI_CMD_PROG_TRACK_CV.byteValue(), sendData, 0);

        log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d", Byte.valueOf(Reference.LODI_CMD_PROG_TRACK_CV.byteValue()), getAddr(), cv + 1, value));

    }

    /**
     * Accessory POM read. addr is the 1-based accessory address; offset true moves it up by 4. For
     * example, address 1 with offset becomes 4.
     */
    public boolean cvPomAccRead(short addr, int cv, boolean offset) {

        if (cv == 0 || dev == null) {
            return false;
        }

        cv -= 1;

        log.info(String.format("Command: %02X, Addr: %d, CV: %d, Offset: %b", Reference.LODI_CMD_ACCESSORY_CV, addr, cv + 1, offset));

        addr -= 1;

        if (offset) {
            addr += 4;
        }

        // Keeps 10 address bits, so an address of 1025 wraps to 0.
        addr &= 0x3FF;

        final byte[] sendData = new byte[7];

        sendData[0] = 1;    // Type: Accessory CV

        sendData[1] = (byte) (addr & 0xff);      // Addr Byte 1
        sendData[2] = (byte) ((addr & 0x3FFF) >> 8); // Addr Byte 2
        // addr is already masked to 10 bits here, so bit 15 is clear and the mode byte sent is
        // 0x82.
        sendData[3] = (byte) (2 | ((addr & 0x8000) == 0 ? 0x80 : 0x00)); // Mode: POM (accessory)
        sendData[4] = (byte) (cv & 0xff);    // CV Byte 1
        sendData[5] = (byte) (cv >> 8);      // CV Byte 2
        sendData[6] = 0;    // Read

        if (dev.sendPacket(Reference.LODI_CMD_ACCESSORY_CV.byteValue(), sendData, 0) == null) {
            return false;
        }

        return true;
    }

    /**
     * Accessory POM write, with the same address handling as cvPomAccRead.
     */
    public boolean cvPomAccWrite(int addr, int cv, int value, boolean offset) {

        if (cv == 0 || dev == null) {
            return false;
        }

        log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d, Offset: %b", Reference.LODI_CMD_ACCESSORY_CV, addr, cv, value, offset));

        cv -= 1;
        addr -= 1;

        if (offset) {
            addr += 4;
        }

        addr &= 0x3FF;

        final byte[] sendData = new byte[7];
        sendData[0] = 1;    // Type: Accessory CV
        sendData[1] = (byte) (addr & 0xff);      // Addr Byte 1
        sendData[2] = (byte) ((addr & 0x3FFF) >> 8); // Addr Byte 2
        // Bits 8 and 9 of the zero-based CV go into bits 4 and 5 of the mode byte. Example: CV 513
        // becomes 512, giving 0x80 | 0x20 = 0xA0.
        sendData[3] = (byte) (0x80 | ((cv >> 4) & 0x30)); // Mode: POM (accessory), Bank, WRITE
        sendData[4] = (byte) (cv & 0xff);    // CV Byte 1
        sendData[5] = (byte) (cv >> 8);      // CV Byte 2
        sendData[6] = (byte) value;            // Value

        if (dev.sendPacket(Reference.LODI_CMD_ACCESSORY_CV.byteValue(), sendData, 0) == null) {
            return false;
        }

        return true;
    }

    @Override
    public void populateView(Tab view) {

        try {

            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

            // The interface-mode flag chooses between the dashboard layout and the classic
            // LoDiCVProgrammer layout. Only the classic branch sets booster and adds the uconbus
            // stylesheet.
            if (dev.getRootController().isNewInterfaceModeProperty()) {

                loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
                AnchorPane root = loader.load();

                dashboardController = loader.getController();
                view.setContent(root);
                dashboardController.setObject(this, String.format("%s (%s)", getProductName(), getAddr()));

            } else {

                loader.setLocation(MainWindow.class.getResource("LoDiCVProgrammer.fxml"));

                boosterView = loader.load();

                booster = loader.getController();

                String css = MainWindow.class.getResource("uconbus.css").toExternalForm();
                boosterView.getStylesheets().add(css);

                view.setContent(boosterView);
                booster.setObject(this);
            }

            view.setClosable(true);

        } catch (IOException e) {
            // A load failure only prints the stack trace. The tab keeps whatever content it had,
            // and logging is still activated below.
            e.printStackTrace();
        }

        activateLogging(true);
    }

    @Override
    public DashboardController getDashboardController() {
        return dashboardController;
    }

    /**
     * Closes and clears every controller and the notifications list so that reopening the tab
     * creates them again. It does this before the superclass closes the tab.
     */
    @Override
    protected void closeTab() {

        if (booster != null) {
            booster.close();
            booster = null;
        }

        if (decoder != null) {
            decoder.close();
            decoder = null;
        }

        if (tasks != null) {
            tasks.close();
            tasks = null;
        }

        super.closeTab();

    }

    @Override
    public final FloatProperty temperatureProperty() {
        return temperature;
    }

    @Override
    public final Float getTemperature() {
        return temperatureProperty().get();
    }

    public final void setTemperature(Float value) {

        // Defers the update so the property only changes on the JavaFX application thread, where
        // UI bindings read it.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                temperatureProperty().set(value);
            }
        });

    }

    /**
     * Reads the booster config with three requests. Only the first decides the return value; a
     * failed second or third request leaves those fields unchanged.
     */
    @Override
    protected boolean recvUConBoosterConfig() {

        if (dev == null) {
            return false;
        }

        byte[] recvData;
        byte[] sendData = new byte[1];
        sendData[0] = (byte) (getAddr() & 0xff);
        if ((recvData = dev.sendPacket((byte) -109, sendData, 0)) != null) {

            ticks = recvData[1] & 0xff;
            offTime = recvData[2] & 0xff;
            startMode = recvData[3] != 0;
            railcom = recvData[4] != 0;

            // Replies without byte 5 carry no max current. maxcurrent is then 0 and
            // maxCurrentBoolean is true.
            if (recvData.length > 5) {
                maxcurrent = recvData[5] & 0xff;
                maxCurrentBoolean = false;
            } else {
                maxcurrent = 0;
                maxCurrentBoolean = true;
            }

            sendData[0] = (byte) (getAddr() & 0xff);
            if ((recvData = dev.sendPacket((byte) -104, sendData, 0)) != null) {
                powerConfig = recvData[1] & 0xff;
                powerVoltage = recvData[2] & 0xff;
            }

            sendData[0] = (byte) (getAddr() & 0xff);
            if ((recvData = dev.sendPacket(Reference.LODI_CMD_BOOSTER_TRACK_PROT_CONFIG.byteValue(), sendData, 0)) != null) {
                activeProts = recvData[1] & 0xff;
                protOptions = recvData[2] & 0xff;
            }

            return true;
        }

        return false;
    }

    @Override
    protected boolean recvUConPollCurrent() {
        if (dev == null) {
            return false;
        }

        byte[] recvData;
        byte[] sendData = new byte[1];
        sendData[0] = (byte) (getAddr() & 0xff);
        if ((recvData = dev.sendPacket((byte) -110, sendData, 0)) != null) {
            // Values are only taken when byte 0 is 1. Examples: voltage raw 146 gives 146 × 17 /
            // 146 = 17.0; current raw 40 gives 40 × 0.05 = 2.0; temperature raw 107 gives 107 − 82
            // = 25.0. The poll still returns true when byte 0 is not 1.
            if (recvData[0] == 1) {
                setVoltage((float) ((((recvData[2] & 0xff) * 17.0) / 146.0)));  // Main Voltage
                setCurrentA((float) ((recvData[3] & 0xff) * 0.05)); // Main Current A
                setTemperature((float) ((recvData[5] & 0xff) - 82.0)); // Internal Temperature
            }

            return true;
        }
        return false;
    }

    /**
     * Sends three packets: the booster config (prefixed 0x55 0xAA), the power config and the
     * protocol config. It stops at the first one that sendPacket answers with null, so earlier
     * packets may already have taken effect. The local fields are updated only when all three
     * succeed.
     */
    public boolean sendUConBoosterSettings(int ticks, int offTime, boolean startMode, boolean railcom, int maxcurrent, int powervoltage, int activeProts, int protOptions) {
        if (dev == null) {
            return false;
        }

        int len = 8;
        // maxcurrent −1 drops the last byte, giving a 7-byte packet without a max current.
        if (maxcurrent == -1) {
            len = 7;
        }

        byte[] sendData = new byte[len];
        sendData[0] = 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) (getAddr() & 0xff);
        sendData[3] = (byte) ticks;
        sendData[4] = (byte) offTime;
        sendData[5] = (byte) (startMode ? 1 : 0);
        sendData[6] = (byte) (railcom ? 1 : 0);
        if (len == 8) {
            sendData[7] = (byte) (maxcurrent & 0xff);
        }

        if (dev.sendPacket((byte) -108, sendData, 0) == null) {
            log.warn("Unable to update booster config ...");
            return false;
        }

        sendData = new byte[3];
        sendData[0] = (byte) (getAddr() & 0xff);

        // Maps the voltage setting to an index: 90→0, 120→1, 150→2 and 200→3. Any other value
        // leaves index 0 from the zeroed array, while byte 2 still carries the raw value.
        switch (powervoltage) {
            case 90 -> sendData[1] = (byte) 0;
            case 120 -> sendData[1] = (byte) 1;
            case 150 -> sendData[1] = (byte) 2;
            case 200 -> sendData[1] = (byte) 3;
        }
        sendData[2] = (byte) (powervoltage & 0xff);

        if (dev.sendPacket((byte) -104, sendData, 0) == null) {
            log.warn("Unable to update powervoltage settings ...");
            return false;
        }

        sendData = new byte[3];
        sendData[0] = (byte) (getAddr() & 0xff);
        sendData[1] = (byte) (activeProts & 0xff);
        sendData[2] = (byte) (protOptions & 0xff);

        if (dev.sendPacket(Reference.LODI_CMD_BOOSTER_TRACK_PROT_CONFIG.byteValue(), sendData, 0) == null) {
            log.warn("Unable to update protocol settings ...");
            return false;
        }

        this.offTime = offTime;
        this.ticks = ticks;
        this.startMode = startMode;
        this.railcom = railcom;
        this.maxcurrent = maxcurrent;
        this.powerVoltage = powervoltage;
        this.activeProts = activeProts;
        this.protOptions = protOptions;

        log.info("Settings have been successully updated ...");
        return true;
    }

    /**
     * Sends a calibration request with the 0x55 0xAA prefix. It returns true whenever a device
     * exists, whatever sendPacket returns.
     */
    public boolean sendUConBoosterTempCalibrationRequest() {
        if (dev == null) {
            return false;
        }

        byte[] sendData = new byte[3];
        sendData[0] = 0x55;
        sendData[1] = (byte) 0xAA;
        sendData[2] = (byte) (getAddr() & 0xff);

        dev.sendPacket((byte) -114, sendData, 0);

        return true;
    }

    public void handleEvent(byte[] data) {

        // Builds and logs the hex trace on the FX thread. For example, data {01, FF} logs as "<<
        // EVT  01 FF".
        Platform.runLater(() -> {
		String logMsg = String.format("<< EVT ");
		for (byte date : data) {
			logMsg += String.format(" %02X", date);
		}

		log.info(logMsg);
        });
    }
}
