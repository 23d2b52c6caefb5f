/*
 * Shows the backups of one device in a list and restores the one the user picks. setObject must
 * run after FXML has injected vbox and ribbon. It wires the list, builds the ribbon through
 * createRibbonTabs and then calls loadItems. loadItems scans the backup folder on the calling
 * thread and hands the found names to a background Task, which marks the installed version before
 * the list is filled. Selecting an item rebinds the restore button to actionRestoreBackup with
 * that item's text. For a LoDiCon device a restore copies database files into the working
 * directory; for any other device it copies an application backup over the program files and asks
 * for a restart.
 */
package org.openjfx.programmerfx.controller;

import by.dalbera.util.DesktopUtil;
import by.dalbera.util.OSInfo;

import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.Column;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonItem;
import com.pixelduke.control.ribbon.RibbonTab;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.io.FilenameUtils;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.FileUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every branch on device type compares the exact class with LoDiCon.class, so a subclass of
 * LoDiCon is handled like any other device.
 */
public class RestoreWindowController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(RestoreWindowController.class);
    private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "derive(-fx-base,80%)";
    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "derive(palegreen, 50%)";
    private static final String NO_BACKUPS_CONTROL_INNER_BACKGROUND = "derive(red, 50%)";
    /**
     * The list and its backing items are shared by the loader, the cell factory, the Escape filter
     * and the selection listener; listItems becomes the list's items in setObject.
     */
    private final ListView<String> listView = new ListView<>();
    private final ObservableList<String> listItems = FXCollections.observableArrayList();
    /**
     * Besides showing progress, the indicator's visibility marks a running load: loadItems refuses
     * to start while it is visible, and the loader hides it on success.
     */
    private final ProgressIndicator loadingIndicator = Utils.newProcessIndicator(null);
    /**
     * Created only for a LoDiCon device in createRibbonTabs and null otherwise; every read of it
     * sits inside a LoDiCon branch.
     */
    private CheckBox filtercheckbox = null;
    /**
     * Set by a LoDiCon restore: filename is the backup base name without extension, and target is
     * the working-directory base name, lok_ followed by the MAC address.
     */
    private String filename = null;
    private String target = null;
    /**
     * Restart command built by a non-LoDiCon restore and passed to the restart window on every
     * system except Linux.
     */
    private ProcessBuilder pb = null;
    // Base Pane
    @FXML
    private VBox vbox;
    @FXML
    private BorderPane borderpane;
    // Ribbon
    @FXML
    private Ribbon ribbon;
    /**
     * Supplies the status bar and the application configuration whose file repository lists what a
     * restore copies.
     */
    private RootLayoutController root;
    /**
     * Either a LoDiCon or another device; its exact class picks the listing, naming and restore
     * path throughout this class.
     */
    private Object device;
    private String fileName = null;
    private String versionInfo;
    /**
     * Stored with every "v" removed, so "v1.2.0" becomes "1.2.0". A backup folder must have that
     * exact name to be marked as installed.
     */
    private String currentVersion;
    private String productName;
    // Buttons
    private Button ribbonGroupCloseButton;
    /**
     * Starts wired to loadItems. The selection listener rebinds it to restore the chosen item, and
     * the Escape filter binds it back to loadItems.
     */
    private Button ribbonGroupRestoreVersionButton;
    /**
     * Refilled by DirUtil.walk on each load; dirs are the candidate application backup folders,
     * and files are scanned for .db backups.
     */
    private List<String> dirs = new ArrayList<>();
    private List<String> files = new ArrayList<>();
    private Preferences preferences = Preferences.userRoot()
            .node("LoDi_Programmer");
    /**
     * Converts between the filename stamp (input) and the list text (output). Both patterns use
     * HH, and each conversion goes through both of them.
     */
    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd.HHmmss");
    /**
     * The listing parses a file stamp with inputFormat and prints it with outputFormat; a restore
     * parses the list text with outputFormat and formats it back with inputFormat. Both keep year
     * down to seconds, so the rebuilt stamp matches the file's.
     */
    private SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Needs vbox and ribbon already injected and currentVersion non-null. createRibbonTabs creates
     * the restore button, so it must run before loadItems, which sets that button's text and
     * state.
     */
    public void setObject(Object device, Stage stage, RootLayoutController root, String fileName, String productName, String versionInfo, String currentVersion) {
        this.device = device;
        this.root = root;
        this.productName = productName;
        this.fileName = fileName;
        this.versionInfo = versionInfo;
        this.currentVersion = currentVersion.replace("v", "");

        if (!device.getClass()
                .equals(LoDiCon.class)) {
            // Logged only for non-LoDiCon devices, whose backup folder names are compared with
            // this version.
            log.info(String.format("Current version is (%s) ...", this.currentVersion));
        }

        // Size of the list view
        listView.setPrefSize(200, 250);

        // Load Backups into Listview
        listView.setItems(listItems);
        listView.getSelectionModel()
                .selectedItemProperty()
                .addListener((o, ov, nv) -> {
                    // nv is null when the selection is cleared, as on Escape or after a load; the
                    // button is then left as it is.
                    if (nv != null) {
                        ribbonGroupRestoreVersionButton.setDisable(false);
                        ribbonGroupRestoreVersionButton.setOnAction(event -> {
                            // The installed marker " (text)" added by the loader is stripped, so
                            // the restore receives the bare folder name or date text.
                            actionRestoreBackup(nv.replace(String.format(" (%s)", ResourceBundleUtil.getString("InstalledVersionInfoText")), ""));
                        });
                    }
                });

        // Cells are reused for different items, so each branch sets a style explicitly; otherwise
        // a reused cell would keep its previous item's color.
        listView.setCellFactory(new Callback<>() {
            @Override
            public ListCell<String> call(ListView<String> param) {
                return new ListCell<>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        // Format Listview
                        if ((item == null) || empty) {
                            setText(null);
                            setStyle("-fx-control-inner-background: " + DEFAULT_CONTROL_INNER_BACKGROUND + ";");
                        } else {
                            setText(item);
                            // Only non-LoDiCon items can carry the installed marker, which
                            // contains " (". LoDiCon texts are a date or "name - date - mac" and
                            // are never highlighted.
                            if (item.contains(" (") && (!device.getClass()
                                    .equals(LoDiCon.class))) {
                                setStyle("-fx-control-inner-background: " + HIGHLIGHTED_CONTROL_INNER_BACKGROUND + ";");
                            } else if (item.equals(ResourceBundleUtil.getString("message.restore.no.backups"))) {
                                // The no-backups placeholder gets a red border rather than a
                                // background color.
                                setStyle("-fx-border-color: " + NO_BACKUPS_CONTROL_INNER_BACKGROUND + ";");
                            } else {
                                setStyle("-fx-control-inner-background: " + DEFAULT_CONTROL_INNER_BACKGROUND + ";");
                            }
                        }
                    }
                };
            }
        });

        listView.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                // Only a bare Escape counts; with any modifier held, the event passes on
                // unchanged.
                if (!(keyEvent.isAltDown() || keyEvent.isControlDown() || keyEvent.isMetaDown() ||
                        keyEvent.isShiftDown())) {
                    listView.getSelectionModel()
                            .clearSelection();

                    // Emptying the items and rebinding the button return the window to its
                    // not-loaded state, from which the button reloads the list.
                    listView.getItems()
                            .clear();

                    ribbonGroupRestoreVersionButton.setOnAction(event -> {
                        loadItems(listItems, loadingIndicator);
                    });
                    ribbonGroupRestoreVersionButton.setDisable(false);
                    ribbonGroupRestoreVersionButton.setText(ResourceBundleUtil.getString("prompt.restore.load.backups"));

                    // Consumed so that Escape goes no further once the list has been reset.
                    keyEvent.consume();
                }
            }
        });
        loadingIndicator.setVisible(false);
        // -1 is Region.USE_COMPUTED_SIZE, so the list takes its size from its parent, replacing
        // the 200 by 250 set above.
        listView.setPrefWidth(-1);
        listView.setPrefHeight(-1);
        vbox.setSpacing(10D);
        vbox.setPadding(new Insets(10D, 10D, 10D, 10D));
        // The StackPane draws the loading indicator on top of the list while a load runs.
        vbox.getChildren()
                .add(new StackPane(listView, loadingIndicator));
        createRibbonTabs();

        // The first load starts as soon as the window is set up, so the list fills without a
        // button press.
        loadItems(listItems, loadingIndicator);
    }

    // ***********************************************************************************************************************************************
    // FXML Methods
    // ***********************************************************************************************************************************************
    @FXML
    private void exitButtonOnAction(ActionEvent event) {
        // Close Stage
        Stage stage = (Stage) ribbonGroupCloseButton.getScene()
                .getWindow();

        // Firing the close request first lets close-request handlers on the stage run as if the
        // user had closed the window. The stage is found through the close button's scene, and the
        // event argument is ignored, so callers pass null.
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        stage.close();
    }

    // ***********************************************************************************************************************************************
    // Methods
    // ***********************************************************************************************************************************************
    private void actionRestoreBackup(String version) {
        // Any exception from confirming, parsing, copying or the rethrow inside the resource loop
        // lands in the final catch. Nothing copied before the failure is undone.
        try {
            if (device.getClass()
                    .equals(LoDiCon.class)) {
                LoDiCon obj = (LoDiCon) device;

                // Confirm Restore Window
                if (confirmUpdate(currentVersion, version)) {
                    // Create filename
                    if (filtercheckbox.isSelected()) {
                        // The filtered list text is "name - date - mac": parts[0] is the name,
                        // parts[1] the date text and parts[2] the MAC address, rebuilt into
                        // lok_name_mac_stamp.
                        String[] parts = version.split(" - ");
                        filename = String.format("lok_%s_%s_%s", parts[0], parts[2], inputFormat.format(outputFormat.parse(parts[1])));
                    } else {
                        // The unfiltered list shows only the date, so the name and MAC address are
                        // taken from the device itself; the listing matched the backup by MAC
                        // address.
                        filename = String.format("lok_%s_%s_%s", obj.getName(), obj.getMacAddress(), inputFormat.format(outputFormat.parse(version)));
                    }
                    target = String.format("lok_%s", obj.getMacAddress());
                    new MessageWindow().showConfirm(ResourceBundleUtil.getString("dialog.restore.confirm.title"), ResourceBundleUtil.getString("dialog.restore.confirm.header"), ResourceBundleUtil.getString("dialog.restore.success.db.text"));

                    // Copy all restore files
                    Reference.LODI_CON_FILE_EXTENTIONS.forEach(e1 -> {
                        // For each extension in LODI_CON_FILE_EXTENTIONS, the backup file
                        // DIR_BACKUP/product/filename.ext is copied over target.ext in the working
                        // directory, replacing the live file of that name.
                        FileUtil.copyFile(Reference.DIR_BACKUP + File.separator + productName + File.separator + filename + "." + e1, "." + File.separator + target + "." + e1);
                    });

                    // Refresh database details
                    if (obj.getTargetFile()
                            .exists()) {
                        // The database details are refreshed only when the device's target file
                        // exists after the copy; that existence result is passed for both
                        // arguments.
                        obj.getController()
                                .updateDatabaseDetails(obj.getTargetFile()
                                        .exists(), obj.getTargetFile()
                                        .exists());
                    }

                    // A LoDiCon restore closes the window directly, with no restart.
                    exitButtonOnAction(null);
                }
            } else {
                // Confirm Restore Window
                if (confirmUpdate(currentVersion, version)) {
                    // The location of the running code, URL-decoded as UTF-8 so that an escape
                    // such as %20 in the path becomes a real character.
                    File jarFile = new File(URLDecoder.decode(MainWindow.class.getProtectionDomain()
                            .getCodeSource()
                            .getLocation()
                            .getPath(), StandardCharsets.UTF_8));
                    // A path ending in "classes" means the program runs from a class folder, not a
                    // JAR. There is then no JAR to replace, so the restore stops before anything
                    // is copied.
                    if (jarFile.toString()
                            .endsWith("classes")) {
                        log.warn(String.format("No JAR file found. Unable to restore version (%s).", version));
                        return;
                    }

                    // Create ProcessBuilder
                    pb = DesktopUtil.preparedRestart(jarFile.getAbsolutePath(), Paths.get("").toAbsolutePath().toFile(), null, null, null);

                    // Create backup directory
                    String path = Reference.DIR_BACKUP + File.separator + "ProgrammerFX" + File.separator + version + File.separator;
                    // This backup folder of the chosen version is the source of every copy below.
                    DirUtil.mkdir(path);

                    // The window closes from the event queue, once the restart notice below is up:
                    // closed here, inside its own nested event loop, it would hold back the drawing
                    // of that notice.
                    Platform.runLater(() -> exitButtonOnAction(null));

                    // Each resource in the application's file repository is copied from the backup
                    // folder: binary ones over the running JAR, the rest to the same relative path
                    // under DIR_HOME.
                    root.getConfigApp().getAppFileRepo()
                            .getResources().forEach(m -> {
                                // If extention is binary than copy to jar file
                                if (m.isBinary()) {
                                    // A binary resource replaces the running JAR file by a new
                                    // file, so that the running program keeps its own until the
                                    // restart. Any failure is rethrown, which stops the loop and
                                    // is reported by the outer catch.
                                    try {
                                        Files.copy(Paths.get(path + m.getPath()), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                    } catch (Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                } else {
                                    // A non-binary resource keeps its relative path: path +
                                    // m.getPath() is copied to DIR_HOME + separator + m.getPath().
                                    FileUtil.copyFile(path + m.getPath(), Reference.DIR_HOME + File.separator + m.getPath());
                                }
                            });

                    // The version file is copied last, to a path relative to the working
                    // directory.
                    FileUtil.copyFile(path + Reference.APP_VERSION_FILE, Reference.APP_VERSION_FILE);
                } else {
                    // Cancelled: nothing was copied, so no restart is asked for.
                    return;
                }

                // On Linux the restart window gets no restart command and a ready message;
                // elsewhere it gets pb and the restart-now text. The status bar shows a matching
                // status.
                if (OSInfo.getOSType() == OSInfo.OSType.LINUX) {
                    root.getStatusBar()
                            .setUpdateStatus(ResourceBundleUtil.getString("statusbar.restore.restart"));
                    new MessageWindow().showRestartWindow(ResourceBundleUtil.getString("dialog.update.restart.title"), ResourceBundleUtil.getString("dialog.restore.ready.status.text"), null);
                } else {
                    root.getStatusBar()
                            .setUpdateStatus(ResourceBundleUtil.getString("dialog.restore.restart.now.text"));
                    new MessageWindow().showRestartWindow(ResourceBundleUtil.getString("dialog.update.restart.title"), ResourceBundleUtil.getString("dialog.restore.restart.now.text"), pb);
                }

            }
        } catch (Exception e1) {
            // Only the message is logged; the whole exception is handed to the dialog.
            log.error(String.format("Unable to restore backup files. Exception is (%s).", e1.getMessage()));
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e1);
        }
    }

    /**
     * Returns true only for an OK result, and false for any other button. The LoDiCon text names
     * only the chosen backup; the other text names both the installed and the chosen version.
     */
    private Boolean confirmUpdate(String currentVersion, String newVersion) {
        Optional<ButtonType> option = null;

        // Confirm all restore files
        if (device.getClass()
                .equals(LoDiCon.class)) {
            option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("dialog.restore.confirm.title"), ResourceBundleUtil.getString("dialog.restore.confirm.header"), String.format(ResourceBundleUtil.getString("dialog.restore.confirm.db.text"), newVersion));
        } else {
            option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("dialog.restore.confirm.title"), ResourceBundleUtil.getString("dialog.restore.confirm.header"), String.format(ResourceBundleUtil.getString("dialog.restore.confirm.version.text"), currentVersion, newVersion));
        }
        if (option.get() == ButtonType.OK) {
            return true;
        }
        return false;
    }

    // *************************************************************************************************************************************************
    // Loading Method
    // *************************************************************************************************************************************************
    private boolean loadItems(ObservableList<String> listItems, ProgressIndicator loadingIndicator) {
        // A visible indicator means a load is still running, so a second call from the button, the
        // Escape reset or the filter returns false without touching the list.
        if (loadingIndicator.isVisible()) {
            return false;
        }

        // Clear List
        listItems.clear();

        // versionTab is filled here on the calling thread and only read by the Task afterwards.
        List<String> versionTab = new ArrayList<>();
        dirs.clear();
        files.clear();

        // Fills dirs and files from this product's folder under DIR_BACKUP.
        try {
            // Get all Directories and Files from passed Folder
            DirUtil.walk(Reference.DIR_BACKUP + File.separator + productName, dirs, files);

            // Get backup files of the LoDiCon
            if (device.getClass()
                    .equals(LoDiCon.class)) {
                LoDiCon obj = (LoDiCon) device;

                files.forEach(f -> {
                    // Get only files with DB Extension
                    if (FilenameUtils.getExtension(f)
                            .equals("db")) {
                        // A backup name has the form lok_name_mac_stamp.db. After ".db" is removed
                        // and the rest is split on "_", parts[1] is the name, parts[2] the MAC
                        // address and parts[3] the stamp.
                        String[] parts = Paths.get(f).getFileName()
                                .toString()
                                .replace(".db", "")
                                .split("_");

                        try {
                            // With the filter selected, every .db backup is listed as "name - date
                            // - mac". Otherwise only backups whose MAC address matches this device
                            // are listed, as the date alone.
                            if (filtercheckbox.isSelected()) {
                                versionTab.add(String.format("%s - %s - %s", parts[1], outputFormat.format(inputFormat.parse(parts[3])), parts[2]));
                            } else {
                                // Only backups whose filename MAC Address matches the LoDiCon
                                if (obj.getMacAddress()
                                        .equals(parts[2])) {
                                    versionTab.add(String.format("%s", outputFormat.format(inputFormat.parse(parts[3]))));
                                }
                            }
                        } catch (Exception e1) {
                            // A name with too few parts or a stamp that does not parse is logged
                            // and skipped, and the remaining files still load.
                            log.error(String.format("Unable to convert filename (%s). Exception is (%s).", f, e1.getMessage()));
                        }
                    }
                });
            } else {
                // Get backup folders that contain the application files
                dirs.forEach(d -> {
                    // A folder counts as a backup when FileUtil.checkFilesExists accepts it
                    // against APP_FILE_LIST; the folder's own name becomes the list text.
                    if (FileUtil.checkFilesExists(Reference.APP_FILE_LIST, root.getConfigApp(), d)) {
                        versionTab.add(Paths.get(d).getFileName()
                                .toString());
                    }
                });
            }
        } catch (Exception e1) {
            // A failed scan keeps whatever was collected. The loader still runs and, with no
            // entries, shows the no-backups placeholder.
            log.error(String.format("Unable to find Backups. Exception is (%s)", e1.getMessage()));
        }

        // These undo the unclickable state of an earlier empty result, and the button stays
        // disabled while the load runs.
        listView.setMouseTransparent(false);
        listView.setFocusTraversable(true);
        ribbonGroupRestoreVersionButton.setText(ResourceBundleUtil.getString("prompt.restore.version"));
        ribbonGroupRestoreVersionButton.setDisable(true);
        root.getStatusBar()
                .setStatus(ResourceBundleUtil.getString("statusbar.restore.loading.updates"));
        loadingIndicator.setVisible(true);

        // The initializer block registers the handlers. Task runs onSucceeded and onFailed on the
        // JavaFX application thread, so they may change the list and controls, while call() runs
        // on the loader thread.
        Task<List<String>> listLoader = new Task<>() {
            {
                setOnSucceeded(workerStateEvent -> {
                    // No backups found
                    if (getValue().isEmpty()) {
                        // The placeholder is made unclickable and unfocusable, so it cannot be
                        // selected and sent to a restore.
                        listItems.add(ResourceBundleUtil.getString("message.restore.no.backups"));
                        listView.setMouseTransparent(true);
                        listView.setFocusTraversable(false);
                    } else {
                        // Backups found
                        listItems.setAll(getValue());
                        SortedList<String> sortedlist = new SortedList<>(listItems);

                        listItems.setAll(sortedlist);
                        ribbonGroupRestoreVersionButton.setDisable(false);
                        ribbonGroupRestoreVersionButton.setText(ResourceBundleUtil.getString("prompt.restore.version"));
                        listView.setMouseTransparent(false);
                        listView.setFocusTraversable(true);
                    }

                    // In both cases the selection is cleared and the button disabled; it becomes
                    // active only when the selection listener sees a chosen item and rebinds it.
                    listView.getSelectionModel()
                            .clearSelection();
                    loadingIndicator.setVisible(false);
                    ribbonGroupRestoreVersionButton.setDisable(true);
                });
                // A failure only prints the stack trace.
                setOnFailed(workerStateEvent -> {
                    // Error during calculation
                    getException().printStackTrace();
                });
            }

            @Override
            protected List<String> call() throws Exception {
                List<String> loadedItems = new LinkedList<>();
                String ver = null;

                // Copies versionTab in order and appends the installed marker to the entry equal
                // to currentVersion, so "1.2.0" becomes "1.2.0 (text)".
                for (int i = 0; i < versionTab.size(); i++) {

                    log.info(String.format("%s: Backup Version %s available ...", productName, versionTab.get(i)));
                    ver = versionTab.get(i);

                    // Mark the current version as installed
                    if (versionTab.get(i)
                            .equals(currentVersion)) {
                        ver = ver + String.format(" (%s)", ResourceBundleUtil.getString("InstalledVersionInfoText"));
                    }
                    loadedItems.add(ver);
                }
                return loadedItems;
            }
        };

        // Run Task on Thread
        Thread loadingThread = new Thread(listLoader, "list-loader");
        // A daemon thread, so a running load does not keep the JVM alive once the windows are
        // closed.
        loadingThread.setDaemon(true);
        loadingThread.start();

        // true tells the caller that a load was started.
        return true;
    }

    // ***********************************************************************************************************************************************
    // Ribbon Methods
    // ***********************************************************************************************************************************************
    private void createRibbonTabs() {
        // **** Home Ribbon Tab ************************************
        RibbonTab homeTab = new RibbonTab();
        homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));

        // Restore Ribbon Group
        RibbonGroup restoreRibbonGroup = new RibbonGroup();
        // The restore group is titled with the product name.
        restoreRibbonGroup.setTitle(productName);

        // Restore Button
        ribbonGroupRestoreVersionButton = new Button();
        ribbonGroupRestoreVersionButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-restore-32px.png")));
        ribbonGroupRestoreVersionButton.setText(ResourceBundleUtil.getString("prompt.restore.load.backups"));
        ribbonGroupRestoreVersionButton.setWrapText(true);
        ribbonGroupRestoreVersionButton.setContentDisplay(ContentDisplay.TOP);
        // This initial binding to loadItems is replaced by the selection listener once an item is
        // picked.
        ribbonGroupRestoreVersionButton.setOnAction(event -> {
            loadItems(listItems, loadingIndicator);
        });
        ribbonGroupRestoreVersionButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("tooltip.restore.load")));
        restoreRibbonGroup.getNodes()
                .add(ribbonGroupRestoreVersionButton);

        // Add Ribbon Group
        homeTab.getRibbonGroups()
                .add(restoreRibbonGroup);

        // Filter Ribbon Group
        if (device.getClass()
                .equals(LoDiCon.class)) {
            // The filter group is built only for LoDiCon devices, which is why filtercheckbox
            // stays null for any other device.
            RibbonGroup filterRibbonGroup = new RibbonGroup();
            filterRibbonGroup.setTitle(ResourceBundleUtil.getString("FilterText"));

            // Filter Checkbox
            Column filterColumn = new Column();
            RibbonItem filterRibbonItem = new RibbonItem();
            filterRibbonItem.setLabel(ResourceBundleUtil.getString("FileFilterAll"));
            filtercheckbox = new CheckBox();
            filtercheckbox.setSelected(false);
            // Every toggle reloads the list; a toggle made while a load is running is ignored by
            // loadItems.
            filtercheckbox.selectedProperty()
                    .addListener((observableValue, oldValue, newValue) -> {
                        loadItems(listItems, loadingIndicator);
                    });
            filterRibbonItem.setItem(filtercheckbox);
            filterColumn.getChildren()
                    .add(filterRibbonItem);
            filterRibbonGroup.getNodes()
                    .add(filterColumn);
            // Add Ribbon Group
            homeTab.getRibbonGroups()
                    .add(filterRibbonGroup);
        }

        // Close Ribbon Group
        RibbonGroup closeRibbonGroup = new RibbonGroup();
        closeRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));

        // Close Button
        ribbonGroupCloseButton = new Button();
        ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
        ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("CloseButtonText"));
        ribbonGroupCloseButton.setWrapText(true);
        ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
        // exitButtonOnAction finds the stage through this button's scene.
        ribbonGroupCloseButton.setOnAction(event -> exitButtonOnAction(event));
        ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));
        closeRibbonGroup.getNodes()
                .add(ribbonGroupCloseButton);

        // Add Ribbon Group
        homeTab.getRibbonGroups()
                .add(closeRibbonGroup);

        // Add Ribbon Tabs
        ribbon.getTabs()
                .add(homeTab);
    }
}
