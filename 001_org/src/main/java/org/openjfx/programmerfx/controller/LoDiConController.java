/*
 * Drives the database panel of a LoDiCon device. It reads the database from the device, sends it
 * back, offers a restore from backup, and shows the local database file's date, size and pending
 * update counts. setObject wires all handlers once the device is known. Read and send run on new
 * threads as JavaFX Tasks whose succeeded and failed handlers reset buttons and labels. Pending
 * update counts come from a JSON log named after the device's MAC address. Button availability
 * follows the device's network status property.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.DBUtil;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiConController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(LoDiConController.class);

    private LoDiCon device;
    /**
     * Passed in by the owner and handed to device.setController; the settings screen passes this
     * same controller.
     */
    private LoDiConController settings;

    /**
     * One DBUtil is created per setObject call and shared with the device.
     */
    private DBUtil db;

    /**
     * Reused by checkBackupStatus, which clears both lists before each walk.
     */
    private List<String> dirs = new ArrayList<>();
    private List<String> files = new ArrayList<>();

    @FXML
    private JFXButton readbutton;

    @FXML
    private JFXButton sendbutton;

    @FXML
    private JFXButton restorebutton;

    @FXML
    private Label databasedatelabel;

    @FXML
    private Label databaseupdatelabel;

    @FXML
    private Label databasedate;

    @FXML
    private Label databasesizelabel;

    @FXML
    private Label databasesize;

    @FXML
    private Label currentfirmware;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Expects the FXML fields to be injected already, since every line here configures them.
     */
    public void setObject(LoDiCon device, LoDiConController settings) {
        this.device = device;
        this.db = new DBUtil();
        this.settings = settings;
        device.setController(settings);
        device.setDBUtil(db);
        this.readbutton.setDisable(!device.isOperational());
        this.restorebutton.setDisable(!device.isOperational());
        this.restorebutton.setOnAction(event -> {
            device.getRootController().actionRestore(null, device, ResourceBundleUtil.getString("dialog.restore.db.title"), device.getProductName(), "", "", device.getVersion());
        });
        // Any change of the update-running flag refreshes the firmware label. The label is set
        // through Platform.runLater because the Task runs on its own thread. A version of "v1.2"
        // shows as "1.2".
        device.isUpdateRunning().addListener((o, ov, nv) -> {
            Task task = new Task() {
                @Override
                protected Object call() throws Exception {
                    Platform.runLater(() -> currentfirmware.setText(device.getVersion().replace("v", "")));
                    return null;
                }
            };
            Thread thread = new Thread((Runnable) task);
            thread.start();
        });
        currentfirmware.setText(device.getVersion().replace("v", ""));
        // The update log lives at ./lok_<mac>.json. If it records pending updates, the user must
        // confirm the reload. Any answer other than OK aborts, and OK deletes the update records
        // before reading.
        readbutton.setOnAction((e) -> {
            DatabaseLogFileUtil dblog = new DatabaseLogFileUtil(String.format("." + File.separator + "lok_%s.json", device.getMacAddress()));
            if (dblog.getNoOfDatabaseUpdates() > 0) {
                Optional<ButtonType> option = new MessageWindow().showConfirm(
                        ResourceBundleUtil.getString("ConfirmText"),
                        ResourceBundleUtil.getString("LokGetDBText"),
                        String.format(ResourceBundleUtil.getString("DatabaseUpdateConfirmText"), dblog.getNoOfDatabaseUpdates(), dblog.getNoOfFileUpdates()));
                if (option.get() != ButtonType.OK) {
                    return;
                }
                dblog.deleteUpdateRecords();
            }
            // Hides the details while reading. With exists false, the call also runs
            // device.expandDatabase(false) and sets the read button to ReadKey. The next line then
            // replaces that text with LoadingText.
            updateDatabaseDetails(false, false);
            readbutton.setText(ResourceBundleUtil.getString("LoadingText"));
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    device.readDatabase();
                    return 0;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    // A read counts as successful only if the target file exists afterwards;
                    // otherwise the same error dialog as failed() is shown.
                    if (device.getTargetFile().exists()) {
                        updateDatabaseDetails(device.getTargetFile().exists(), device.getTargetFile().exists());
                    } else {
                        new MessageWindow().showInformation(String.format(ResourceBundleUtil.getString("FileLoadDialogHeader"), device.getTargetFile().getName()), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("FileLoadDialogReadErrorText"), Alert.AlertType.ERROR);
                        readbutton.setText(ResourceBundleUtil.getString("ReadKey"));
                    }
                }

                @Override
                protected void failed() {
                    super.failed();
                    log.error("Unable to read database", getException());
                    new MessageWindow().showInformation(String.format(ResourceBundleUtil.getString("FileLoadDialogHeader"), device.getTargetFile().getName()), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("FileLoadDialogReadErrorText"), Alert.AlertType.ERROR);
                    readbutton.setText(ResourceBundleUtil.getString("ReadKey"));
                }
            };
            Thread thread = new Thread((Runnable) task);
            thread.start();
        });
        sendbutton.setOnAction((e) -> {
            sendbutton.setText(ResourceBundleUtil.getString("SendingText"));
            Task<Integer> task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    // A false result from sendDatabase becomes an IOException, so failed() shows
                    // that message in its dialog.
                    if (!device.sendDatabase()) {
                        throw new IOException(ResourceBundleUtil.getString("DownloadFailedStatus"));
                    }
                    return 0;
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    // After a successful send, the pending update text is cleared and the status
                    // bar progress is set to 100.
                    databaseupdatelabel.setText("");
                    sendbutton.setText(ResourceBundleUtil.getString("SendKey"));
                    device.getStatusBar().setProgress(100);
                }

                @Override
                protected void failed() {
                    super.failed();
                    log.error("Unable to send database", getException());
                    new MessageWindow().showInformation(ResourceBundleUtil.getString("SendKey"), MainWindow.class.getPackage().getImplementationTitle(), String.valueOf(getException().getMessage()), Alert.AlertType.ERROR);
                    sendbutton.setText(ResourceBundleUtil.getString("SendKey"));
                }
            };
            Thread thread = new Thread((Runnable) task);
            thread.start();
        });
        // These lines override the isOperational-based disabling above, and the listener keeps all
        // three buttons tied to the network status from now on.
        readbutton.setDisable(!device.getNetworkStatus().get());
        sendbutton.setDisable(!device.getNetworkStatus().get());
        restorebutton.setDisable(!device.getNetworkStatus().get());
        device.getNetworkStatus().addListener((obs, wasSelected, isNowSelected) -> {
            readbutton.setDisable(!isNowSelected);
            sendbutton.setDisable(!isNowSelected);
            restorebutton.setDisable(!isNowSelected);
        });
        // The target file must be set before the database path and the details are taken from it.
        device.setTargetFile(); // set new database filename first
        DBUtil.setDatabasePath(device.getTargetFile().getPath());
        updateDatabaseDetails(device.getTargetFile().exists(), device.getTargetFile().exists());
    }

    /**
     * Formats the modification time as day/month/year, then hours:minutes:seconds in 24-hour form.
     */
    private String printFileTime(FileTime fileTime) {
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
        return dateFormat.format(fileTime.toMillis()).toString();
    }
    /**
     * Picks the unit from the base-1024 logarithm. For example, 1536 gives digitGroups 1, and
     * 1536/1024 = 1.5, shown as "1.5 kB". 500 gives "500 B", and zero or negative sizes give "0".
     */
    private String formatBytes(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    /**
     * exists controls whether the date, size and send button are visible. refresh rebuilds the
     * device's tree children through expandDatabase; edits pass false and keep them.
     */
    public void updateDatabaseDetails(boolean exists, boolean refresh) {
        DatabaseLogFileUtil dblog = new DatabaseLogFileUtil(String.format("." + File.separator + "lok_%s.json", device.getMacAddress()));
        databasedatelabel.setVisible(exists);
        databasedate.setVisible(exists);
        databasesizelabel.setVisible(exists);
        databasesize.setVisible(exists);
        sendbutton.setVisible(exists);
        // The restore button is shown only when checkBackupStatus returns false, meaning expert
        // mode with at least one backup file.
        restorebutton.setVisible(!checkBackupStatus());
        if (exists) {
            readbutton.setText(ResourceBundleUtil.getString("ReloadText"));
            databasesize.setText(formatBytes(device.getTargetFile().length()));
            try {
                String dbUpdateLabelText = "";
                // The update label stays empty unless the log holds pending database updates.
                if (dblog.getNoOfDatabaseUpdates() > 0) {
                    dbUpdateLabelText = String.format(ResourceBundleUtil.getString("DatabaseUpdateLabelText"), dblog.getNoOfDatabaseUpdates(), dblog.getNoOfFileUpdates());
                }
                databaseupdatelabel.setMaxWidth(300);
                databaseupdatelabel.setAlignment(Pos.TOP_CENTER);
                databaseupdatelabel.setText(dbUpdateLabelText);
                // If reading the modification time fails, the error is logged and the date label
                // keeps its previous text.
                databasedate.setText(this.printFileTime(Files.getLastModifiedTime(device.getTargetFile().toPath())));
            } catch (IOException e) {
                log.error(String.format("Unable to get file time of (%s)", device.getTargetFile().getPath()));
            }
            if (refresh) {
                device.expandDatabase(refresh);
            }
        } else {
            device.expandDatabase(false);
            readbutton.setText(ResourceBundleUtil.getString("ReadKey"));
            databaseupdatelabel.setText("");
        }
    }
    /**
     * Returns true when no backup is available. Outside expert mode it always returns true without
     * walking the directory, so restore stays hidden.
     */
    private Boolean checkBackupStatus() {
        if (device.getRootController().isExpertProperty()) {
            dirs.clear();
            files.clear();
            DirUtil.walk(Reference.DIR_BACKUP + File.separator + device.getProductName(), dirs, files); // walk backup directory (only in expert mode)
            return files.isEmpty();
        }
        return true;
    }
}
