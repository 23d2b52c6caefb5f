/*
 * Runs a decoder scan on a LoDi CV programmer. The scan button fills the shared decoder list with
 * either one MFX identity request or DCC reads of CVs 1, 17, 18 and 29. startScanTask then walks
 * that list on a daemon thread, sending each read and waiting for its reply. Replies arrive as
 * EventModel messages on the event bus, and eventReceived matches them to list entries, stores the
 * value or MFX address and UID in each entry's task, and refreshes the task table. setObject must
 * run before any scan, and close undoes its bus registration.
 */
package org.openjfx.programmerfx.controller;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleButton;

import org.openjfx.devices.UCon.LoDiCVProgrammer;
import org.openjfx.programmerfx.enums.LokType;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.TaskType;
import org.openjfx.programmerfx.models.DecoderModel;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiCVProgScanController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(LoDiCVProgScanController.class);

    @FXML
    private CheckBox progdcccheckbox;

    @FXML
    private ToggleButton longaddr;

    @FXML
    private CheckBox progmfxcheckbox;

    @FXML
    private JFXButton scanbutton;

    private LoDiCVProgrammer device;
    private LoDiCVProgScanController instance;
    private EventBus eventBus;
    /**
     * Set just before the worker thread starts and cleared by the task's succeeded and failed
     * handlers. While it is true, both the scan button and startScanTask refuse to start again.
     * While it is false, eventReceived drops every event.
     */
    private BooleanProperty isRunningProperty = new SimpleBooleanProperty(false);
    /**
     * Shared by three parties: the scan button clears and fills it on the FX thread, the worker
     * iterates it, and eventReceived looks up entries in it to record replies.
     */
    private ObservableList<DecoderModel> decoder = FXCollections.observableArrayList();
    /**
     * Holds the most recently started scan so close can cancel it; it stays null until the first
     * scan.
     */
    private Task task = null;

    /**
     * Logs every event's type, command and data bytes in hex before looking at the command, so
     * unhandled commands are still traced. Each handled branch first checks the data length and
     * returns early on short data.
     */
    @Subscribe
    public void eventReceived(EventModel e) {
        if (!isRunningProperty.get()) return;
        String logMsg = String.format("<< %s (%02X)", e.getType(), e.getCmd());
        for (int i = 0; i < e.getEventData().length; i++) {
            logMsg = logMsg + String.format(" %02X", e.getEventData()[i]);
        }
        log.info(logMsg);
        // Loco and accessory CV replies are only logged, and only when there are at least 7 bytes
        // and byte 3 equals 2. The address is built from byte 2 (high) and byte 1 (low), and the
        // CV from byte 5 (high) and byte 4 (low). For example, bytes 4 and 5 of 0x10 and 0x00 give
        // raw CV 16, reported as CV 17.
        if ((e.getCmd() & 0xff) == Reference.LODI_CMD_LOCO_CV || (e.getCmd() & 0xff) == Reference.LODI_CMD_ACCESSORY_CV) {
            if (e.getEventData().length < 7) return;
            if (e.getEventData()[3] != 2) return;
            int addr = e.getEventData()[2] << 8 | (e.getEventData()[1] & 0xff);
            int cv = e.getEventData()[5] << 8  | (e.getEventData()[4] & 0xff);
            int value = e.getEventData()[6] & 0xff;
            cv++; // correct CV+1
            log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d ...", e.getCmd() & 0xff, addr, cv, value));
        }
        // Programming-track replies carry the address in byte 0, the CV in bytes 2 (high) and 3
        // (low), and the value in byte 4.
        if ((e.getCmd() & 0xff) == Reference.LODI_CMD_PROG_TRACK_CV) {
            if (e.getEventData().length < 5) return;
            int addr = e.getEventData()[0] & 0xff;
            int cv = e.getEventData()[2] << 8  | (e.getEventData()[3] & 0xff);
            int value = e.getEventData()[4] & 0xff;
            // Byte 2 is a signed byte, so with its top bit set the shift would give a negative CV.
            // For example, 0x80 and 0x10 would give -32752. Masking gives 0x0010 = 16, which
            // becomes CV 17 after the increment below.
            if ((e.getEventData()[2] & 0x80) != 0) {
                cv = (byte) (e.getEventData()[2] & ~0x80) << 8  | (e.getEventData()[3] & 0xff); // clear the high bit of the CV high byte
            }
            cv++; // correct CV+1
            log.info(String.format("Command: %02X, Addr: %d, CV: %d, Value: %d ...", e.getCmd() & 0xff, addr, cv, value));
            // Entries are matched by CV number only, and the loop stops at the first match. The
            // scan's CV numbers are distinct, so each reply completes one entry.
            for (DecoderModel m : decoder) {
                if (m.getCv().equals(cv)) {
                    m.setStatus(DecoderModel.Status.Completed);
                    m.getTask().setStatus(TaskModel.Status.Completed); // mark task completed
                    m.setNewValue(value); // save read value
                    // For the CV 1 entry, created with TASK_NEW_DCC, the value read becomes the
                    // task's address. Every other entry stores its value and CV, and
                    // device.createCVresponse builds its message.
                    if (m.getTask().getType() == TaskType.TASK_NEW_DCC.getType()) {
                        m.getTask().setAddr(value);
                        m.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.dcc.response"), Reference.formatter.format(LocalDateTime.now()), m.getTask().getAddr())); // set status message
                    } else {
                        m.getTask().setValue(value);
                        m.getTask().setCV(m.getCv());
                        m.getTask().setMessage(device.createCVresponse(m));
                    }
                    device.getTasks().getTableView().refresh();
                    break;
                }
            }
        }
        // Loco info and ID replies hold the address in bytes 2 and 1, and a 32-bit UID in bytes 6
        // down to 3 with the least significant byte first. A zero address or zero UID is ignored.
        if ((e.getCmd() & 0xff) == Reference.LODI_CMD_LOCO_INFO || (e.getCmd() & 0xff) == Reference.LODI_CMD_LOCO_ID) {
            if (e.getEventData().length < 7) return;
            int addr = (e.getEventData()[2] & 0xff) << 8  | (e.getEventData()[1] & 0xff);
            int uid = (e.getEventData()[6] & 0xff) << 24 | (e.getEventData()[5] & 0xff) << 16 | (e.getEventData()[4] & 0xff) << 8  | (e.getEventData()[3] & 0xff);
            uid = uid & 0x00000000FFFFFFFF;
            if (addr == 0 || uid == 0) return;
            // Only events whose byte 0 equals the MFX loco type are applied. They go to the first
            // MFX entry, and the return ends handling of this event.
            if (e.getEventData()[0] == LokType.LOK_MFX.getType()) { // MFX protocol for MFX SID (uid) and address
                log.info(String.format("Command: %02X, Addr: %d, UID: 0x%08X ...", e.getCmd() & 0xff, addr, uid));
                for (DecoderModel m : decoder) {
                    if (m.getProtocol().equals(DecoderModel.Protocol.MFX)) {
                        m.getTask().setAddr(addr);
                        m.getTask().setUid(uid);
                        m.setStatus(DecoderModel.Status.Completed); // set status to completed
                        m.getTask().setStatus(TaskModel.Status.Completed); // mark task completed
                        String mes = m.getTask().getAddr() == -1 ? ResourceBundleUtil.getString("event.loco.no.mfx.response") : ResourceBundleUtil.getString("event.loco.new.mfx.response");
                        m.getTask().setMessage(String.format(mes, Reference.formatter.format(LocalDateTime.now()), m.getTask().getAddr(), m.getTask().getUid())); // set status message
                        device.getTasks().getTableView().refresh();
                        return; // end of task
                    }
                }
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Expects setObject to have run, since it reads device unconditionally. The device's task
     * window reference is cleared after closing, and the bus reference is nulled so a second close
     * skips unregistering.
     */
    public void close() {
        if (device.getTasks() != null) {
            device.getTasks().close(); // close already open task window
            device.setTasks(null);
        }
        if (task != null) {
            task.cancel();
        }
        if (eventBus != null) {
            eventBus.unregister(this);
            eventBus = null;
        }
    }

    /**
     * Registering on the root layout's bus is what routes posted EventModel messages to
     * eventReceived.
     */
    public void setObject(LoDiCVProgrammer device) {
        this.device = device;
        this.instance = this;
        eventBus = device.getLoDiRektor().getRootLayoutController().getEventBus();
        eventBus.register(this);
        // The DCC and MFX checkboxes are kept mutually exclusive. Checking MFX sets DCC to false,
        // and DCC's listener then sets MFX to true, which is already its value, so the two
        // listeners stop there.
        progdcccheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                progmfxcheckbox.setSelected(!newValue);
                longaddr.setSelected(false);
                longaddr.setVisible(false);
            }
        });
        progmfxcheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                progdcccheckbox.setSelected(!newValue);
                longaddr.setVisible(false);
            }
        });
        // Selects DCC by default. If the box starts unchecked, this also fires the listener above,
        // which unchecks MFX and hides the long-address toggle.
        progdcccheckbox.setSelected(true);
        scanbutton.setOnAction((event) -> {
            if (isRunningProperty.get()) return;
            device.createNotificationsController(); // create notification controller
            decoder.clear();
            if (progmfxcheckbox.isSelected()) {
                // MFX scans use a task built by hand around CV 33 and added to the task table. DCC
                // entries come from device.createCVtask instead.
                TaskModel task = new TaskModel();
                task.setCV(33);
                task.setDedup(false);
                task.setType(TaskType.TASK_NEW_MFX);
                task.setProtocol(ProtocolName.MFX.getId());
                task.setStatus(TaskModel.Status.Running);
                task.setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.scan"), Reference.formatter.format(LocalDateTime.now()), ProtocolName.MFX.name()));
                DecoderModel m = new DecoderModel();
                m.setProtocol(DecoderModel.Protocol.MFX); // MFX decoder information (UID)
                m.setCv(task.getCV());
                m.setTask(device.getTasks().add(task)); // add to task table
                decoder.add(m);
                startScanTask();
            }
            if (progdcccheckbox.isSelected()) {
                // Reads are queued in this order. The CV 1 entry is the one that succeeded() later
                // rewrites with a long address.
                decoder.add(device.createCVtask(-1, 1, TaskType.TASK_NEW_DCC, 0)); // DCC: short address
                decoder.add(device.createCVtask(-1, 17, TaskType.TASK_CV, 0));
                decoder.add(device.createCVtask(-1, 18, TaskType.TASK_CV, 0));
                decoder.add(device.createCVtask(-1, 29, TaskType.TASK_CV, 0));
                startScanTask();
            }
        });
    }

    /**
     * Returns at once while a scan runs, so a second call from the scan handler cannot start a
     * parallel worker.
     */
    public void startScanTask() {
        if (isRunningProperty.get()) return;
        task = new Task<Object>() {
            @Override
            protected Integer call() throws Exception {
                // Entries are handled one at a time: each read is sent and device.waitForResponse
                // is called before the next entry starts.
                for (DecoderModel m : decoder) {
                    m.setStatus(DecoderModel.Status.Running);
                    if (m.getProtocol().equals(DecoderModel.Protocol.DCC)) {
                        device.getLoDiRektor().getCvProgInstance().cvProgTrackRead(m.getCv());
                    } else {
                        // Non-DCC entries are sent as an MFX loco scan with CV 33 instead of a
                        // programming-track read.
                        device.getLoDiRektor().getCvProgInstance().scanLok(null, 33);
                    }
                    device.waitForResponse(m, null);
                }
                return 0;
            }

            @Override
            protected void failed() {
                log.info("SCAN task failed ...");
                scanbutton.setGraphic(null);
                scanbutton.setText(ResourceBundleUtil.getString("prompt.loco.scan"));
                // reset default button
                isRunningProperty.set(false);
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // When getLongAddr returns more than 127, the CV 1 entry keeps its short address
                // as baseAddr and takes the long one as its address. For example, short 3 and long
                // 1234 give a message showing both.
                int addr = device.getLoDiRektor().getCvProgInstance().getLongAddr(decoder);
                if (addr > 127) {
                    for (DecoderModel m : decoder) {
                        if (m.getCv().equals(1)) {
                            m.getTask().setBaseAddr(m.getTask().getAddr());
                            m.getTask().setAddr(addr); // long address
                            m.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.dcc.long.response"), Reference.formatter.format(LocalDateTime.now()), m.getTask().getBaseAddr(), addr));
                            break;
                        }
                    }
                }
                log.info("SCAN task finished successfully ...");
                scanbutton.setGraphic(null);
                scanbutton.setText(ResourceBundleUtil.getString("prompt.loco.scan"));
                // reset default button
                isRunningProperty.set(false);
            }
        };
        // The running flag is set before the thread starts, so replies to the first read are not
        // dropped. The daemon thread does not keep the JVM alive on exit.
        try {
            scanbutton.setGraphic(Utils.newProcessIndicator(16));
            isRunningProperty.set(true);
            scanbutton.setText(ResourceBundleUtil.getString("prompt.loco.scan.running")); // switch button description text
            Thread thread = new Thread((Runnable) task);
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            log.error(String.format("SCAN Thread finished with error. Exception is (%s).", e.getMessage()));
        }
    }
}
