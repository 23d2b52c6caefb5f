/*
 * Drives the main window of a JavaFX desktop program that finds devices on the local network,
 * lists them in a tree and opens per-device tabs, tool windows and update dialogs. initialize
 * builds the HTTP, cache and JSON services and reads the local version file into configApp. It
 * then defers the server test and update check to the FX thread. setStatusBar and setObject must
 * have run before those deferred steps and the menu actions, since these read statusbar, main and
 * configApp. A UDP broadcast scan feeds replies through addDevice, which adds tree nodes and fills
 * the keyboard, throttle, CV and DMX menus that createMainRibbonTabs places in the ribbon, while
 * childWindows tracks the open tool windows so scans and quitting can close them.
 */
package org.openjfx.programmerfx.controller;

import by.dalbera.http.download.config.HttpClientConfig;
import by.dalbera.http.download.impl.DownloaderImpl;
import by.dalbera.http.download.impl.FileCacheServiceImpl;
import by.dalbera.http.download.impl.GsonServiceImpl;
import by.dalbera.http.download.impl.HttpServiceImpl;
import by.dalbera.http.download.service.Downloader;
import by.dalbera.http.download.service.FileCacheService;
import by.dalbera.http.download.service.GsonService;
import by.dalbera.http.download.service.HttpService;
import by.dalbera.http.upload.download.downloader.DownloaderStatus;
import by.dalbera.util.DesktopUtil;
import by.dalbera.util.OSInfo;
import by.dalbera.util.model.InternetServerMap;
import by.dalbera.utils.service.FileMapperService;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.QuickAccessBar;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonTab;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.Jsoup;
import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.DummyDevice;
import org.openjfx.devices.FwDevice;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.devices.S88.S88CarIR8;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88SCModule16;
import org.openjfx.devices.S88.S88SCModule8;
import org.openjfx.devices.S88.S88SCModule8P;
import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.Tree;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.UCon.LoDi10ABooster;
import org.openjfx.devices.UCon.LoDi10ABoosterPlus;
import org.openjfx.devices.UCon.LoDiBooster;
import org.openjfx.devices.UCon.LoDiCVProgrammer;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.devices.UCon.LoDiTrainspeed;
import org.openjfx.devices.UCon.UConModulObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.handler.UpdateCore;
import org.openjfx.programmerfx.logReader.controllers.LogReaderController;
import org.openjfx.programmerfx.models.ConfigApp;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.FileUtil;
import org.openjfx.programmerfx.util.HtmlToTextUtils;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of the main window.
 * <p>
 * Sets up the ribbon, the device tree and the tab pane, scans the network for devices
 * and handles updates of the application.
 * </p>
 */
public class RootLayoutController implements Initializable {
    /**
     * The logger instance for logging messages related to the RootLayoutController class.
     */
    private static final Logger log = LoggerFactory.getLogger(RootLayoutController.class);

    /**
     * A boolean property indicating whether expert mode is enabled.
     */
    private final BooleanProperty expertModeBoolean = new SimpleBooleanProperty();

    /**
     * Boolean property that indicates whether an online update button is shown.
     */
    private final BooleanProperty onlineUpdateBoolean = new SimpleBooleanProperty();

    /**
     * List of language indexes.
     */
    private final ObservableList<Integer> lngList = FXCollections.observableArrayList(0, 1, 2);

    /**
     * Default version information shown when no version file is available.
     */
    private final String currentVersionInfo = "24xx";
    /**
     * Second version string handed to the About window; unlike currentVersionInfo it is never
     * replaced by data from the version file.
     */
    private final String currentStartVersionInfo = "2207";

    /**
     * Tool windows opened from here (throttle, keyboard, CV, DMX, WS28 control, log reader) are
     * added to this list so a scan or quit can send close requests to all of them; entries are
     * found and removed by comparing window titles.
     */
    private final ArrayList<Stage> childWindows = new ArrayList<>();

    /**
     * Single-thread scheduler; stopProgramm shuts it down when the program ends.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    /**
     * Pretty-printing Gson shared by the cache, mapper and JSON services built in initialize, and
     * used there to parse the version file into ConfigApp.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Setting this to true shows the restart notice registered in initialize. The listener fires
     * only on a change of value, so setting true twice in a row shows the notice once.
     */
    private final BooleanProperty restartRequired = new SimpleBooleanProperty(false);
    /**
     * Per-user preference node holding betaVersion, newInterfaceMode, automaticUpdates,
     * showReadmeOnStart and defaultLanguage; the values survive restarts.
     */
    private final Preferences preferences = Preferences.userRoot().node("LoDi_Programmer");

    /**
     * Represents the ribbon UI component.
     */
    @FXML
    private Ribbon ribbon;
    /**
     * The container of the tree view component.
     */
    @FXML
    private VBox treeviewvbox;
    /**
     * This variable represents the parent StackPane of the treeview in the root layout controller.
     */
    @FXML
    private StackPane treeviewparent;
    /**
     * Tab pane holding the device views.
     */
    @FXML
    private TabPane folder;
    /**
     * The split pane of the main window.
     */
    @FXML
    private SplitPane splitpane;

    /**
     * Represents the ribbon tab for the Home category.
     *
     */
    private RibbonTab homeTab = null;

    /**
     * A MenuButton that displays a list of options to the user.
     */
    private MenuButton showMenu;
    /**
     * Menu holding the keyboard items.
     */
    private Menu keyboardmenu = null;

    /**
     * Created by addDevice for the first LoDi-Rektor found and reset to null at each scan.
     * createNewThrottleMenuItem writes the open-window count into its text, so it must exist
     * before a throttle window opens.
     */
    private Menu throttlemenu = null;

    /**
     * DMX menu, created by addDevice for the first DMX interface, then detached from showMenu and
     * set to null at the start of each scan.
     */
    private Menu dmxmenu = null;

    /**
     * CV programming menu, created with the first LoDi-Rektor and reset to null at each scan so
     * the next scan builds it again.
     */
    private Menu cvmenu = null;

    /**
     * Last throttle item built by addDevice; each LoDi-Rektor overwrites it, so it refers only to
     * the most recently added one.
     */
    private MenuItem throttlemenuitem = null;

    /**
     * Bundle passed to initialize and handed to ResourceBundleUtil; string lookups elsewhere go
     * through ResourceBundleUtil instead of this field.
     */
    private ResourceBundle bundle;
    /**
     * Reference to this controller.
     */
    private RootLayoutController root;
    /**
     * Represents the main window of the JavaFX application.
     */
    private MainWindow main;
    /**
     * The EventBus used for dispatching and handling events.
     */
    private EventBus eventBus;

    /**
     * Represents a service that provides HTTP functionality.
     */
    private HttpService httpService = null;
    /**
     * The Gson service used for reading JSON data.
     */
    private GsonService gsonService = null;

    /**
     * Represents the Downloader implementation for downloading files.
     */
    private DownloaderImpl downloader;

    /**
     * The file mapper service working on the cache directory.
     */
    private FileMapperService fileMapperService = null;
    /**
     * The domainAvailability variable is used to store the availability status of internet servers.
     */
    private InternetServerMap domainAvailability = null;
    /**
     * Represents a file caching service.
     */
    private FileCacheService fileService = null;
    /**
     * Represents the TreeView used for displaying hierarchical data in the JavaFX application.
     */
    private TreeView<TreeObject<?>> treeview;
    /**
     * Represents a tree data structure.
     */
    private Tree tree;
    /**
     * Controller class for the status bar.
     */
    private StatusBarController statusbar = null;
    /**
     * Represents a dummy device in the root layout controller.
     */
    private DummyDevice dummyDevice = null;
    /**
     * Device used for firmware generation.
     */
    private FwDevice fwDevice = null;
    /**
     * Help tab.
     */
    private Tab helpView = null;
    /**
     * Test tab (only WIP!)
     */
    private Tab testView = null;
    /**
     * ReadMe tab.
     */
    private Tab showReadmeView = null;
    /**
     * Represents the log message.
     */
    private String logMsg;
    /**
     * Represents the mode.
     */
    private ConfigApp.Mode configMode = ConfigApp.Mode.STABLE;
    /**
     * is overwritten only if the version file is read out successfully
     */
    private Boolean isJsonVersionFile = false;
    /**
     * Represents a boolean variable indicating whether an update is available or not.
     */
    private Boolean isUpdateAvailable = false;
    /**
     * Represents whether the system is in beta mode.
     */
    private Boolean isBetaVersion = false;
    /**
     * Represents the mode of the controller to determine whether it operates in the new interface mode or not.
     */
    private Boolean isNewInterfaceMode = true;
    /**
     * Whether the log reader window is open.
     */
    private Boolean LogReader = false;
    /**
     * Represents the counter for the throttle menu.
     */
    private int throttleMenuCounter = 0;
    /**
     * The ribbonGroup variable represents a group of nodes in a ribbon.
     * It is of type RibbonGroup.
     */
    private RibbonGroup ribbonGroup;
    /**
     * Represents the Help Ribbon Group in the RootLayoutController class.
     */
    private RibbonGroup helpRibbonGroup = null;

    /**
     * Represents a menu button for preferences.
     */
    private MenuButton preferencesMenu = null;
    /**
     * Represents a QuickAccessBar component.
     */
    private QuickAccessBar quickAccessBar;
    /**
     * The ribbonGroupScanbutton variable represents a button used for
     * scanning the network in the ribbon group.
     */
    private Button ribbonGroupScanButton;
    /**
     * Replaced on each ribbon rebuild that offers an online firmware update for the passed device;
     * between such rebuilds it still refers to the last button made, which may no longer be in the
     * ribbon.
     */
    private Button ribbonGroupOnlineUpdatesButton;
    /**
     * Scan button in the quick access bar.
     */
    private Button quickAccessBarScanButton;
    /**
     * Controller of the open WS28 control window.
     */
    private WS28Controller ws28Controller = null;

    /**
     * Represents the configuration for the application.
     */
    private ConfigApp configApp = null;

    /**
     * Represents the configuration of the application that can be updated.
     */
    private ConfigApp updateApp = null;
    /**
     * Represents the core functionality for updating the application.
     */
    private UpdateCore updateCore = null;

    /**
     * Represents a download path.
     */
    private String downloadPath = null;

    /**
     * Initializes the RootLayoutController class.
     *
     * @param url    The location of the FXML file that defines the layout.
     * @param rb The ResourceBundle that contains the localized strings.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Lambdas and anonymous handlers below need this controller, and inside an anonymous class
        // this means the handler, so root is used instead; it is set first so everything built
        // afterwards sees it.
        root = this;
        bundle = rb;
        // Every tab, device tabs included, gets a close button.
        folder.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);

        // The tree starts with an empty list; its TreeView is placed into treeviewparent below,
        // and addDevice later adds devices under its root item.
        tree = new Tree(FXCollections.observableArrayList());
        treeview = tree.getTreeView();
        // A fresh bus that is also given to the DownloaderImpl, so its DownloaderStatus posts
        // reach updateUploadProgressBar through the registration below.
        eventBus = new EventBus();
        // Register the subscriber with the event bus
        eventBus.register(this);

        treeviewparent.getChildren().add(treeview);
        // Must run before any ResourceBundleUtil.getString call; the quick access bar and ribbon
        // built further down already use it.
        ResourceBundleUtil.Initialize(bundle);
        // Sixty-second connect and read timeouts, used only by the DownloaderImpl created in the
        // deferred block below.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(60 * 1000) // 60 seconds to establish a connection
                .setSocketTimeout(60 * 1000)  // 60 seconds to wait for data
                .build();
        // Shared HTTP client
        final CloseableHttpClient client = HttpClientConfig.getInstanceHttpClient();

        // Each service gets its own empty InternetServerMap; the map from the real server test is
        // only produced later and goes to DownloaderImpl and UpdateCore.
        httpService = new HttpServiceImpl(null, client, new InternetServerMap());
        fileService = new FileCacheServiceImpl(httpService, gson, StandardCharsets.UTF_8, Paths.get(Reference.DIR_CACHE), 600_000, new InternetServerMap());
        fileMapperService = new FileMapperService(gson, StandardCharsets.UTF_8, Reference.DIR_CACHE);
        gsonService = new GsonServiceImpl(gson, fileService, httpService, new InternetServerMap());

        // If the version file is missing or unreadable, configApp stays null and isJsonVersionFile
        // stays false. The deferred server test then throws on the null config, its catch logs it,
        // and domainAvailability and downloader stay null.
        try {
            if (Paths.get(Reference.APP_VERSION_FILE).toFile().exists()) {
                configApp = gson.fromJson(new String(Files.readAllBytes(Paths.get(Reference.APP_VERSION_FILE))), ConfigApp.class);
                log.info("Version: {} (Build: {})", configApp.getVersion(), configApp.getBuild_time());
                // The download base is the first configured server URL with the download path
                // appended directly, no separator added: URL U and path P give U followed by P.
                downloadPath = configApp.getUrls().get(0) + configApp.getDownloadPath();
                log.info("Download path: {}", downloadPath);
                isJsonVersionFile = true;
            }
        } catch (Exception e) {

            log.warn(String.format("Unable to get version info. Exception is (%s).", e.getMessage()));

        }

        // Show a notice once a restart is required
        restartRequired.addListener((obs, oldStatus, newStatus) -> {
            // The caller of setRestartRequired may be on any thread, so the dialog is pushed to
            // the FX thread; it reads updateApp, which must already be set.
            if(newStatus) {
                Platform.runLater(() -> new MessageWindow().showInformation(String.format(ResourceBundleUtil.getString(
                        "dialog.update.restart.title"), updateApp.getVersion()), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("NewVersionReadyStatusText"), Alert.AlertType.INFORMATION));

            }
        });
        // Deferred so it runs after initialize returns: statusbar, used here, is null until
        // setStatusBar is called. testServers decides which configured servers answer, and its
        // result drives the downloader, the internet checks in the ribbon and readme download, and
        // the update check.
        Platform.runLater(() -> {
            try {
                domainAvailability = DesktopUtil.testServers(configApp.getUrls(), client);
                downloader = new DownloaderImpl(eventBus, client, requestConfig, domainAvailability, false);
                statusbar.setSettingsStatus(this);
                // Getting a new version file
                checkForUpdates();
            } catch (Exception e) {
                log.info(String.format("Unable to check internet status. Exception is (%s).", e.getMessage()));
            }
        });
        // Add Quick Access Bar
        createQuickAccessBar();

        createMainRibbonTabs(null);
        log.info(String.format("OS: %s", OSInfo.getOSType().toString()));
        log.info("Home: {}", Reference.DIR_HOME);
        // A tab switch pauses update processing of the tree object behind the old tab and starts
        // it for the new one, then rebuilds the ribbon with that object's group. Tabs without user
        // data, such as the readme or test tab, leave the ribbon unchanged.
        folder.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            if (ov != null && ov.getUserData() != null) {
                TreeObject obj = (TreeObject) ov.getUserData();
                if (obj != null)
                    obj.stopProcessUpdate();
            }
            if (nv != null && nv.getUserData() != null) {
                TreeObject obj = (TreeObject) nv.getUserData();
                if (obj != null) {
                    obj.startProcessUpdate();
                    // The match is on the exact simple class name, so a subclass with another name
                    // goes to the default branch. Names passed with obj as device get the online
                    // update check in createMainRibbonTabs; the others only add their ribbon
                    // group.
                    switch (obj.getClass().getSimpleName()) {
                        case "CentralsListObject":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "ExplorerViewObject":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDiRektor":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "UConBooster":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDiBooster":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDi10ABooster":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDi10ABoosterPlus":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDiTrainspeed":
                            // No ribbon group for this device, but it is passed so an online
                            // update button can still be offered.
                            createMainRibbonTabs(null, obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoksListObject":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "S88Commander":
                            // The versions file URL is built from the product name, so without one
                            // the device is not passed and no update button is considered.
                            if (((S88Commander) obj).getProductName() == null) {
                                createMainRibbonTabs(obj.getRibbonGroup());
                            } else
                                createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "S88CarIR8":
                            if (((S88CarIR8) obj).getProductName() == null) {
                                createMainRibbonTabs(obj.getRibbonGroup());
                            } else
                                createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "SCOperator":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "ShiftCommander":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDiWS28Interface":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDiDMXInterface":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LCBusObject":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "S88BusObject":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "UConBusObject":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "S88SCModule8":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "S88SCModule8P":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "S88SCModule16":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "LoDiCVProgrammer":
                            createMainRibbonTabs(obj.getRibbonGroup(), obj);
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "DCC":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        case "FwDevice":
                            createMainRibbonTabs(obj.getRibbonGroup());
                            log.debug(String.format("Found (%s) ...", obj.getClass().getSimpleName()));
                            break;
                        default:
                            // Unknown tree objects still get a freshly built ribbon, just without
                            // a device group.
                            createMainRibbonTabs(null);
                            log.info(String.format("%s without ribbon config ...", obj.getClass().getSimpleName()));
                            break;
                    }
                }
            }
        });

        // Ctrl+B toggles beta mode and Ctrl+E expert mode while the tree has focus; getChar gives
        // the key's character, for example "B" for the B key.
        tree.getTreeView().setOnKeyPressed(e -> {
            if (e.isControlDown()) {
                switch (e.getCode().getChar()) {
                    case "B":
                        actionBetaMode();
                        break;
                    case "E":
                        actionExpertMode();
                        break;
                    default:
                        break;
                }
            }
        });
        // A mouse press with Ctrl held anywhere on the tree opens the firmware generator tab.
        tree.getTreeView().setOnMousePressed(e -> {
            if (e.isControlDown()) {
                actionGenerateFW();
            }
        });
        // Selecting a tree node opens or focuses its tab; that tab switch then updates the ribbon
        // through the folder listener above.
        tree.selectedObjectProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                nv.showTab(folder);
            }
        });
    }

    public void setObject(MainWindow mainWindow, EventBus eventBus) {
        // Needed before actionShowReadme and actionBetaMode run, since both read main's stage.
        main = mainWindow;

        // The beta title reads configApp, so the version file must have been read. TEST is chosen
        // over BETA when a file or folder named test exists in the working directory. configMode
        // is assigned only here, so a mode change takes effect at the next start.
        if (preferences.getBoolean("betaVersion", false)) {
            main.getStage().setTitle(String.format(ResourceBundleUtil.getString("MainBetaTitle"), configApp.getVersion()));
            configMode = new File("." + File.separator + "test").exists() ? ConfigApp.Mode.TEST : ConfigApp.Mode.BETA;
            isBetaVersion = true;
            log.info("BETA mode is enabled ..." );
            if(new File("." + File.separator + "test").exists())
                log.info("Test mode enabled!");
        } else {
            main.getStage().setTitle(ResourceBundleUtil.getString("MainTitle"));
            isBetaVersion = false;
        }
        // Defaults to true when no preference has been stored.
        if (preferences.getBoolean("newInterfaceMode", true)) {
            isNewInterfaceMode = true;
            log.info("New interface mode is enabled ..." );
        } else {
            isNewInterfaceMode = false;
        }
    }

    /**
     * Returns the main MainWindow instance.
     *
     * @return The main window.
     */
    public MainWindow getMain() {
        return main;
    }

    /**
     * Returns the HTTP service.
     *
     * @return The HttpService instance.
     */
    public HttpService getHttpService() {
        return httpService;
    }

    /**
     * Gets the Gson service.
     *
     * @return The GsonService instance.
     */
    public GsonService getGsonService() {
        return gsonService;
    }

    /**
     * Gets the downloader for downloading files.
     *
     * @return The Downloader instance.
     */
    public Downloader getDownLoader() {
        // Null until the deferred server test in initialize has succeeded.
        return downloader;
    }

    /**
     * Gets the event bus used for event handling.
     *
     * @return The EventBus object.
     */
    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Returns the configuration for the app.
     *
     * @return The ConfigApp object representing the app configuration.
     */
    public ConfigApp getConfigApp() {
        // Null when no version file could be read.
        return configApp;
    }

    /**
     * Returns the download path.
     *
     * @return The download path as a String.
     */
    public String getDownloadPath() {
        // Null when no version file could be read.
        return downloadPath;
    }

    /**
     * Sets the restartRequired flag to the given status.
     *
     * @param status The status to set the restartRequired flag to. True indicates that a restart is required, false indicates otherwise.
     */
    public void setRestartRequired(boolean status) {
        restartRequired.set(status);
    }

    /**
     * Returns the status bar controller instance.
     *
     * @return The StatusBarController instance associated with the root layout.
     */
    public StatusBarController getStatusBar() {
        // Null until setStatusBar has been called.
        return statusbar;
    }
    /**
     * Sets the status bar controller instance.
     *
     * @param statusbar The status bar controller to set.
     */
    public void setStatusBar(StatusBarController statusbar) {
        this.statusbar = statusbar;
    }
    /**
     * Returns the SplitPane associated with the RootLayoutController.
     *
     * @return The SplitPane associated with the RootLayoutController.
     */
    public SplitPane getSplitPane() {
        return splitpane;
    }
    /**
     * Stops the programm by performing the following actions:
     * 1. Stops all children in the tree view root.
     * 2. Shuts down the executor.
     *
     */
    public void stopProgramm() {
        // Stops each top-level device before the scheduler is shut down; shutdown lets tasks
        // already submitted finish rather than interrupting them.
        treeview.getRoot().getChildren().forEach((d) -> {
            d.getValue().stop();
        });
        executor.shutdown();
    }

    /**
     * Returns the value of the update available property.
     *
     * @return the update available property
     */
    public final boolean isUpdateAvailableProperty() {
        // Unboxes the Boolean field, which checkForUpdates sets.
        return isUpdateAvailable;
    }

    /**
     * Returns whether the log reader is active.
     *
     * @return {@code true} if the log reader is active, {@code false} otherwise.
     */
    public final boolean isDebugProperty() {
        // Reports the flag actionLogReader holds true while its window is open.
        return LogReader;
    }

    /**
     * Returns the property value indicating whether the expert mode is enabled.
     *
     * @return true if the expert mode is enabled, false otherwise.
     */
    public final boolean isExpertProperty() {
        return expertModeBoolean.get();
    }

    /**
     * Sets the expertProperty to the specified expertBoolean value.
     *
     * @param expertBoolean the value to set for the expertProperty
     */
    public final void setExpertProperty(boolean expertBoolean) {
        expertModeBoolean.set(expertBoolean);
    }

    /**
     * Returns the configuration mode of the root layout controller.
     *
     * @return The configuration mode.
     */
    public final ConfigApp.Mode getConfigMode() {
        return configMode;
    }

    /**
     * Returns the value of isNewInterfaceMode property.
     *
     * @return The value of isNewInterfaceMode property.
     */
    public final boolean isNewInterfaceModeProperty() {
        return isNewInterfaceMode;
    }

    /**
     * Retrieves the VBox used for the tree view.
     *
     * @return The VBox used for the tree view.
     */
    public VBox getTreeviewVbox() {
        return treeviewvbox;
    }

    /**
     * Opens a tab for an unknown device in the first found network.
     *
     * @param event The ActionEvent object representing the button click event.
     */
    @FXML
    private void actionSetIp(ActionEvent event) {

        // Get the broadcast address of the first available network
        InetAddress MyBroadcast = null;
        try {
            // Looks for the first interface that is up, not loopback, and has an address with a
            // broadcast; IPv6 addresses report no broadcast and are passed over.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        MyBroadcast = interfaceAddress.getBroadcast();
                        if (MyBroadcast == null) {
                            continue;
                        }
                        log.info(String.format("Found new device (%s)", MyBroadcast));
                        // Leaves the address loop; the check below then leaves the interface loop,
                        // so the first match wins.
                        break;
                    }
                    if (MyBroadcast != null) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            log.error(String.format("No response. Exception is (%s).", e.getMessage()));
        }
        // No usable network was found, so nothing is opened.
        if (MyBroadcast == null) {
            return;
        }
        byte[] ip = MyBroadcast.getAddress();
        // Use host address .88 of the found network
        ip[3] = 88;
        InetAddress ipAddress;
        try {
            ipAddress = InetAddress.getByAddress(ip);
            // The dummy device gets the derived host address plus the broadcast, and shows its own
            // tab in folder below.
            dummyDevice = new DummyDevice(ResourceBundleUtil.getString("UnknownDeviceText"), ipAddress, MyBroadcast, statusbar, root);
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
        // Stops when the address could not be built and no device has been created yet.
        if (dummyDevice == null) {
            return;
        }
        dummyDevice.showTab(folder);
    }

    /**
     * Returns the WS28Controller instance associated with this RootLayoutController.
     *
     * @return The WS28Controller instance associated with this RootLayoutController.
     */
    public WS28Controller getWs28Controller() {
        return ws28Controller;
    }

    /**
     * Handles the actionScanNetwork event.
     * <p>
     * It performs the following tasks:
     * 1. Stop all objects in the device tree.
     * 2. Clear the device tree and folder.
     * 3. Show a progress indicator while scanning the network.
     * 4. Disable the treeview, scan network button, and quick access bar scan button.
     * 5. Create main ribbon tabs.
     * 6. Display a status message indicating the scanning operation.
     * 7. Perform the network scanning task in a separate thread.
     * 8. Remove the progress indicator, enable the treeview, scan network button, and quick access bar scan button.
     *
     * @param event The ActionEvent object representing the button click event.
     * @param delay The delay time in milliseconds before starting the scanning task.
     */
    @FXML
    public void actionScanNetwork(ActionEvent event, int delay) {

        // Stop processing all objects
        treeview.getRoot().getChildren().forEach((d1) -> {
            // Top-level devices are stopped before their tree items and all tabs are removed, so
            // nothing keeps polling a device whose tab is gone.
            d1.getValue().stop();
        });
        treeview.getRoot().getChildren().clear();
        folder.getTabs().clear();

        double rowHeight = Math.rint(new Text("").getLayoutBounds().getHeight());

        // A spinner is stacked over the disabled tree during the scan; the succeeded handler
        // removes it again.
        VBox box = new VBox(Utils.newProcessIndicator(null));
        box.setAlignment(Pos.CENTER);
        treeview.setDisable(true);
        treeviewparent.getChildren().add(box);

        // Rebuilding the ribbon creates a new ribbonGroupScanButton, so the button must be
        // disabled after this call, or the old, discarded button would be disabled instead.
        createMainRibbonTabs(null);
        ribbonGroupScanButton.setDisable(true);
        quickAccessBarScanButton.setDisable(true);
        // delay is in milliseconds and appears in the status text only when non-zero.
        if (delay == 0)
            statusbar.setStatus(ResourceBundleUtil.getString("ScanNetworkItem"));
        else
            statusbar.setStatus(String.format(ResourceBundleUtil.getString("ScanNetworkItemWithDelay"), delay));

        Task<Integer> scanTask = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                // Every Throwable is caught and 0 returned, so the task always succeeds and the
                // handler below always re-enables the tree and both scan buttons.
                try {
                    log.info(String.format("scanTask: Delay is (%d) ...", delay));
                    Thread.sleep(delay);
                    scanNetworkTask();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return 0;
            }
        };

        // Runs on the FX thread and re-enables the ribbonGroupScanButton field as it is at that
        // moment; if the ribbon was rebuilt during the scan, that is the newest button.
        scanTask.setOnSucceeded((tc_event) -> {
            treeviewparent.getChildren().remove(box);
            treeview.setDisable(false);
            ribbonGroupScanButton.setDisable(false);
            quickAccessBarScanButton.setDisable(false);
        });

        // A plain background thread, so sleeping and waiting for replies does not block the FX
        // thread.
        new Thread(scanTask).start();

    }

    /**
     * This method is responsible for scanning the network for devices.
     * It sends a request packet to all broadcast addresses and listens for responses.
     * It then adds the found devices to the device list.
     */
    private void scanNetworkTask() {
        // Addresses that have already answered; later replies from the same address are logged but
        // not added again, across all four rounds.
        List<InetAddress> devices = new ArrayList<>();
        // Broadcast address per request number
        InetAddress[] broadcasts = new InetAddress[256];
        // 1500-byte buffers: only the first 3 bytes are sent, and replies are read up to this
        // size.
        byte[] sendData = new byte[1500];
        byte[] receiveData = new byte[1500];
        DatagramSocket serverSocket = null;

        // Window and menu changes run on the FX thread, queued ahead of the devices added below.
        Platform.runLater(() -> {
        // The list is copied because the close handlers fired below call childWindows.remove on
        // the live list, which would break the iteration.
        try {
            // A close request is fired first so that the windows' own close handlers run, and the
            // list is also pruned by title below. Any exception is ignored so
            // that the scan still goes ahead.
            new ArrayList<>(childWindows).forEach((n) -> {
                n.getScene().getWindow().fireEvent(new WindowEvent(quickAccessBarScanButton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
                n.close();
            });
            // Titles are lower-cased and compared with the filter strings as stored in the bundle,
            // so a filter only matches when it is stored in lower case.
            childWindows.removeIf((n) -> n.getTitle().toLowerCase().equals(ResourceBundleUtil.getString("ThrottleDialogFilter")));
            childWindows.removeIf((n) -> n.getTitle().toLowerCase().equals(ResourceBundleUtil.getString("KeyboardDialogFilter")));
        } catch (Exception e) {
        }

        // Menus from the previous scan are detached from showMenu and dropped, so addDevice
        // creates new ones for the devices found this time.
        if (keyboardmenu != null) {
            showMenu.getItems().remove(keyboardmenu);
            keyboardmenu = null;
        }
        if (throttlemenu != null) {
            showMenu.getItems().remove(throttlemenu);
            throttlemenu = null;
        }
        if (cvmenu != null) {
            showMenu.getItems().remove(cvmenu);
            cvmenu = null;
        }
        if (dmxmenu != null) {
            showMenu.getItems().remove(dmxmenu);
            dmxmenu = null;
        }
        // The count of open throttle windows restarts at zero, since those windows were closed
        // above.
        throttleMenuCounter = 0;
        });

        // Open the port for the server
        try {
            // Binds any free local port, and replies come back to it; the 400 ms timeout is what
            // ends each receive loop below.
            serverSocket = new DatagramSocket();
            serverSocket.setSoTimeout(400);
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Send request packet
        sendData[0] = 0x20;
        // Together with byte 0 set just above, these form the 3-byte request; byte 2 is
        // overwritten in each round and before each send.
        sendData[1] = 0x0F;
        sendData[2] = 0;
        // Four rounds. In round l the counter starts at l and is raised before each send, so with
        // two broadcast networks round 0 sends numbers 1 and 2 and round 1 sends 2 and 3;
        // broadcasts[n] remembers which network got number n.
        for (int l = 0; l < 4; l++) {
            sendData[2] = (byte) l;
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                // First we make a list of all networks  (broadcasts)
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.isLoopback()) {
                        log.debug(String.format("Interface name (%s) - is Loopback", networkInterface.getDisplayName()));
                        continue;    // Don't want to broadcast to the loopback interface
                    }
                    if (!networkInterface.isUp()) {
                        log.debug(String.format("Interface name (%s) - is not up", networkInterface.getDisplayName()));
                        continue;    // Don't want to send broadcast to interface whose not operationnal
                    }
                    log.debug(String.format("Interface name (%s)", networkInterface.getDisplayName()));
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress broadcast = interfaceAddress.getBroadcast();

                        if (broadcast == null) {
                            continue;
                        }
                        log.debug(String.format("Network (%s)", interfaceAddress.getAddress().getHostAddress()));

                        try {
                            statusbar.setComm();
                            // The counter is a byte used as the index into broadcasts, which holds
                            // 256 entries.
                            sendData[2] ++;
                            broadcasts[sendData[2]] = broadcast;
                            // Only the 3-byte header is sent, to the broadcast address of this
                            // network.
                            DatagramPacket sendPacket = new DatagramPacket(sendData, 3, broadcast, 11090);
                            serverSocket.send(sendPacket);
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }
                        log.info(String.format("Request packet sent to (%s), Interface (%s)", broadcast.getHostAddress(), networkInterface.getDisplayName()));
                    }
                }
                // Wait for broadcast answers until the socket times out
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                String tmpMsg;
                // Loops until receive throws: the 400 ms timeout raises SocketTimeoutException, an
                // IOException, which ends this round through the catch below.
                while (true) {
                    serverSocket.receive(receivePacket);
                    // Log RAW data
                    logMsg = "BC: ";
                    // logMsg is a field and collects the reply as hex: bytes 0x21 and 0x05 give
                    // "BC: 21 05 ".
                    for (int i = 0; i < receivePacket.getLength(); i++) {
                        logMsg += String.format("%02X ", receivePacket.getData()[i]);
                    }
                    // Replies starting with 0x21 are logged as Ack and produce a device. Byte 3 is
                    // taken as the device type, and byte 2 is used as the request number that
                    // indexes broadcasts to find the network the request went to.
                    if (receivePacket.getData()[0] == (byte) 0x21) {
                        logMsg = logMsg + "[Ack]";
                        if (!devices.contains(receivePacket.getAddress())) {
                            devices.add(receivePacket.getAddress());

                            tmpMsg = String.format("Found (%s), Type (%s), Broadcast (%s)", receivePacket.getAddress().toString(), receivePacket.getData()[3],
                                    broadcasts[receiveData[2]].getHostAddress());
                            log.info(tmpMsg);

                            //Create the device and add it to deviceList
                            final InetAddress deviceAddress = receivePacket.getAddress();
                            // Values are copied into finals now because receiveData is reused by
                            // the next receive before the queued runLater runs.
                            final InetAddress deviceBroadcast = broadcasts[receiveData[2]];
                            final byte deviceType = receivePacket.getData()[3];
                            // An 8-byte reply also carries a subtype in byte 7; shorter replies
                            // get subtype 0. addDevice uses the subtype to split type 9 into two
                            // device classes.
                            if (receivePacket.getLength() == 8) {
                                final byte deviceSubType = receivePacket.getData()[7];
                                Platform.runLater(() -> addDevice(deviceAddress, deviceBroadcast, deviceType, deviceSubType, null));
                            } else {
                                Platform.runLater(() -> addDevice(deviceAddress, deviceBroadcast, deviceType, (byte) 0, null));
                            }
                        }
                    }
                    // Replies starting with 0x3F are only tagged Nack in the log.
                    if (receivePacket.getData()[0] == (byte) 0x3F) {
                        logMsg = logMsg + "[Nack]";
                    }
                    log.info(logMsg);
                }
            } catch (IOException e1) {
                log.debug(String.format("BC: No response. Exception is (%s).", e1.getMessage()));
            }
        }
        // Closed once, after all four rounds.
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    /**
     * Retrieves the ribbon group online update button.
     *
     * @return the ribbon group online update button
     */
    public Button getRibbonGroupOnlineUpdatesButton() {
        return ribbonGroupOnlineUpdatesButton;
    }

    /**
     * Opens a new throttle window for a specified LoDiRektor device and updates the throttle menu counter.
     *
     * @param device the LoDiRektor device for which to open the throttle
     * @param dccItem The DCCItem associated with the throttle
     */
    public void createNewThrottleMenuItem(LoDiRektor device, DccItem dccItem) {
        // Throttle
        FXMLLoader loader = new FXMLLoader();
        // Uses the default-locale translation bundle so the text keys in the FXML resolve.
        Locale locale = Locale.getDefault();
        loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
        loader.setLocation(MainWindow.class.getResource("Throttle.fxml"));
        try {
            // Load the FXML
            BorderPane view = loader.load();
            ThrottleController controller = loader.getController();
            Scene scene = new Scene(view);
            scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                    MainWindow.class.getResource("style.css").toExternalForm(),
                    MainWindow.class.getResource("dcc.css").toExternalForm());
            Stage stage = new Stage();
            // The controller receives device, scene, stage and the optional DCC item before the
            // stage is shown.
            controller.setObject(device, scene, stage, dccItem);
            stage.setScene(scene);
            // Registered so scans and quitting close it; any number of throttle windows may be
            // open for the same device.
            childWindows.add(stage);
            stage.setTitle(String.format(ResourceBundleUtil.getString("ThrottleDialogTitle"), device.getDisplayName()));
            stage.initModality(Modality.WINDOW_MODAL);
            stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
            // Closing lowers the count; the menu shows "(n)" only while n is above zero, so two
            // windows read like "Throttle (2)" and closing both leaves the plain menu text.
            stage.setOnCloseRequest(ev -> {
                childWindows.remove(stage);
                throttleMenuCounter--;
                if (throttleMenuCounter > 0)
                    throttlemenu.setText(String.format("%s (%d)", ResourceBundleUtil.getString("ThrottleMenu"), throttleMenuCounter));
                else
                    throttlemenu.setText(String.format("%s", ResourceBundleUtil.getString("ThrottleMenu")));

            });
            stage.setResizable(true);
            stage.show();

            // The count is raised only after the window is shown; throttlemenu must be non-null
            // here, which addDevice arranges for each LoDi-Rektor.
            throttlemenu.setText(String.format("%s (%d)", ResourceBundleUtil.getString("ThrottleMenu"), ++throttleMenuCounter));

        } catch (IOException e) {

            log.warn(String.format("Unable to load 'Throttle (%s)'. Exception is (%s). ...", device.getDisplayName(), e.getMessage()));
            e.printStackTrace();
        }

    }

    /**
     * Adds a device to the device tree and performs additional setup based on the device type.
     *
     * @param ip          the IP address of the device
     * @param broadcastIP the broadcast IP address of the device
     * @param type        the device type
     * @param type2       the subtype of the device
     * @param mac         the MAC address of the device
     */
    private void addDevice(InetAddress ip, InetAddress broadcastIP, byte type, byte type2, byte[] mac) {
        // type comes from byte 3 of the scan reply; unknown types add nothing but still re-sort
        // the tree below.
        switch (type) {
            case 10: //S88-Commander
                // Each new device becomes a child of the tree's root object through
                // createAndAddChild.
                S88Commander s88Dev = new S88Commander("S88-Commander", ip, broadcastIP, statusbar, root);
                ((TreeObject) treeview.getRoot().getValue()).createAndAddChild(s88Dev);
                break;
            case 3: //LoDi-Rektor
                LoDiRektor lodirektor = new LoDiRektor("LoDi-Rektor", ip, broadcastIP, statusbar, root);
                ((TreeObject) treeview.getRoot().getValue()).createAndAddChild(lodirektor);

                // Keyboard
                CheckMenuItem keyboardmenuitem = new CheckMenuItem(lodirektor.getDisplayName());
                // Bound to the device's display name, so a rename shows up in the menu.
                keyboardmenuitem.textProperty().bind(lodirektor.displayNameProperty());
                keyboardmenuitem.setGraphic(new ImageView(ImageUtils.getImage("LoDiRektor.png", true)));
                // Checking opens a keyboard window, unchecking closes windows whose title matches
                // this device's keyboard title; the window's close handler unchecks the item,
                // keeping item and window in step.
                keyboardmenuitem.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        if (keyboardmenuitem.isSelected()) {

                            FXMLLoader loader = new FXMLLoader();
                            Locale locale = Locale.getDefault();
                            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                            loader.setLocation(MainWindow.class.getResource("Keyboard.fxml"));
                            try {
                                // Load the FXML
                                BorderPane view = loader.load();
                                KeyboardController controller = loader.getController();
                                controller.setObject(lodirektor, keyboardmenuitem);
                                Scene scene = new Scene(view, 900, 225);
                                scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                                        MainWindow.class.getResource("style.css").toExternalForm(),
                                        MainWindow.class.getResource("dcc.css").toExternalForm());
                                Stage stage = new Stage();
                                stage.setScene(scene);
                                childWindows.add(stage);
                                stage.setTitle(String.format(ResourceBundleUtil.getString("KeyboardDialogTitle"), lodirektor.getDisplayName()));
                                stage.initModality(Modality.WINDOW_MODAL);
                                stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
                                stage.setOnCloseRequest(ev -> {
                                    keyboardmenuitem.setSelected(false);
                                    childWindows.remove(stage);
                                });
                                stage.show();
                            } catch (IOException e) {
                                log.warn(String.format("Unable to load 'Keyboard (%s)' ...", lodirektor.getDisplayName()));
                                e.printStackTrace();
                            }
                        } else {
                            childWindows.forEach((n) -> {
                                if (n.getTitle().equals(String.format(ResourceBundleUtil.getString("KeyboardDialogTitle"), lodirektor.getDisplayName())))
                                    n.close();
                            });
                            // Stage.close does not fire a close request, so the window's own
                            // handler does not run and the list is pruned here instead.
                            childWindows.removeIf((n) -> n.getTitle().equals(String.format(ResourceBundleUtil.getString("KeyboardDialogTitle"), lodirektor.getDisplayName())));

                        }
                    }
                });
                // The Keyboard menu is created with the first device that needs it and attached to
                // showMenu then; later devices only add items.
                if (keyboardmenu == null) {
                    keyboardmenu = new Menu(ResourceBundleUtil.getString("KeyboardMenu"));
                    keyboardmenu.setGraphic(new ImageView(ImageUtils.getImage("icons8-schalten-16px.png", true)));
                    keyboardmenu.getItems().add(keyboardmenuitem);
                    // add keyboard menu to menu bar
                    showMenu.getItems().add(keyboardmenu);
                } else
                    keyboardmenu.getItems().add(keyboardmenuitem);

                // Throttle
                if (throttlemenu == null) {
                    throttlemenu = new Menu(ResourceBundleUtil.getString("ThrottleMenu"));
                    throttlemenu.setGraphic(new ImageView(ImageUtils.getImage("icons8-tacho-16px.png", true)));
                    showMenu.getItems().add(throttlemenu);
                }
                // One throttle item per LoDi-Rektor; every click opens a further throttle window
                // with no DCC item.
                throttlemenuitem = new MenuItem(lodirektor.getDisplayName());
                throttlemenuitem.textProperty().bind(lodirektor.displayNameProperty());
                throttlemenuitem.setGraphic(new ImageView(ImageUtils.getImage("LoDiRektor.png", true)));
                throttlemenuitem.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        createNewThrottleMenuItem(lodirektor, null);
                    }
                });
                throttlemenu.getItems().add(throttlemenuitem);

                // CV-Programmer
                CheckMenuItem cvmenuitem = new CheckMenuItem(lodirektor.getDisplayName());
                // Same open and close pattern as the keyboard item, using the CV window and its
                // title.
                cvmenuitem.textProperty().bind(lodirektor.displayNameProperty());
                cvmenuitem.setGraphic(new ImageView(ImageUtils.getImage("LoDiRektor.png", true)));
                cvmenuitem.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        if (cvmenuitem.isSelected()) {
                            FXMLLoader loader = new FXMLLoader();
                            Locale locale = Locale.getDefault();
                            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                            loader.setLocation(MainWindow.class.getResource("CVController.fxml"));
                            try {
                                // Load the FXML
                                BorderPane view = loader.load();
                                CVController controller = loader.getController();
                                controller.setObject(lodirektor, cvmenuitem);
                                Scene scene = new Scene(view, 650, 250);
                                scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                                        MainWindow.class.getResource("style.css").toExternalForm(),
                                        MainWindow.class.getResource("dcc.css").toExternalForm());
                                Stage stage = new Stage();
                                stage.setScene(scene);
                                childWindows.add(stage);
                                stage.setTitle(String.format(ResourceBundleUtil.getString("CVDialogTitle"), lodirektor.getDisplayName()));
                                stage.initModality(Modality.WINDOW_MODAL);
                                stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
                                stage.setOnCloseRequest(ev -> {
                                    cvmenuitem.setSelected(false);
                                    childWindows.remove(stage);
                                });
                                stage.show();
                            } catch (IOException e) {
                                log.warn(String.format("Unable to load 'CV (%s)' ...", lodirektor.getDisplayName()));
                                e.printStackTrace();
                            }
                        } else {
                            childWindows.forEach((n) -> {
                                if (n.getTitle().equals(String.format(ResourceBundleUtil.getString("CVDialogTitle"), lodirektor.getDisplayName())))
                                    n.close();
                            });
                            childWindows.removeIf((n) -> n.getTitle().equals(String.format(ResourceBundleUtil.getString("CVDialogTitle"), lodirektor.getDisplayName())));

                        }
                    }
                });
                if (cvmenu == null) {
                    cvmenu = new Menu(ResourceBundleUtil.getString("CVMenu"));
                    cvmenu.setGraphic(new ImageView(ImageUtils.getImage("icons8-settings-16px.png", true)));
                    cvmenu.getItems().add(cvmenuitem);
                    // add CV menu to menu bar
                    showMenu.getItems().add(cvmenu);
                } else
                    cvmenu.getItems().add(cvmenuitem);
                break;

            case 9: //LC-Bus
                // Type 9 with subtype 12 builds a WS28 interface; any other subtype builds a
                // Shift-Commander.
                if (type2 == 12) {
                    LoDiWS28Interface lcDev = new LoDiWS28Interface("LoDi-WS28-Interface", ip, broadcastIP, statusbar, folder, root);
                    ((TreeObject) treeview.getRoot().getValue()).createAndAddChild(lcDev);

                    // add pane to menu bar
                    CheckMenuItem showCommandsItem = new CheckMenuItem(String.format("%s", lcDev.getDisplayName()));
                    showCommandsItem.textProperty().bind(lcDev.displayNameProperty());
                    showCommandsItem.setGraphic(new ImageView(ImageUtils.getImage("LoDiWS28.png", true)));
                    showCommandsItem.setOnAction(e -> lcDev.showCommands(folder));
                    showCommandsItem.setOnAction(new EventHandler<ActionEvent>() {

                        @Override
                        public void handle(ActionEvent event) {
                            if (showCommandsItem.isSelected()) {
                                FXMLLoader loader = new FXMLLoader();
                                Locale locale = Locale.getDefault();
                                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                                loader.setLocation(MainWindow.class.getResource("WS28Control.fxml"));
                                try {
                                    // Load the FXML
                                    BorderPane view = loader.load();
                                    // Kept in ws28Controller so getWs28Controller can reach the
                                    // open window; opening a second WS28 window replaces the
                                    // reference.
                                    ws28Controller = loader.getController();
                                    Scene scene = new Scene(view, 900, 482);
                                    scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                                            MainWindow.class.getResource("style.css").toExternalForm(),
                                            MainWindow.class.getResource("dcc.css").toExternalForm());
                                    Stage stage = new Stage();
                                    stage.setScene(scene);
                                    childWindows.add(stage);
                                    stage.setTitle(String.format(ResourceBundleUtil.getString("WS28ControlDialogTitle"), lcDev.getDisplayName()));
                                    stage.initModality(Modality.WINDOW_MODAL);
                                    stage.setResizable(true);
                                    stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
                                    // Updates are stopped before the reference is dropped and the
                                    // item unchecked, so the controller does not keep processing
                                    // after its window is gone.
                                    stage.setOnCloseRequest(ev -> {
                                        ws28Controller.stopProcessUpdate();
                                        ws28Controller = null;
                                        showCommandsItem.setSelected(false);
                                        childWindows.remove(stage);
                                    });
                                    // Stage and user data are set before setObject and show; the
                                    // uncheck branch reads the controller back from the stage's
                                    // user data.
                                    ws28Controller.setStage(stage);
                                    stage.setUserData(ws28Controller);
                                    ws28Controller.setObject(lcDev, showCommandsItem);
                                    stage.show();
                                } catch (IOException e) {
                                    log.warn(String.format("Unable to load 'Control (%s)' ...", lcDev.getDisplayName()));
                                    e.printStackTrace();
                                }
                            } else {
                                childWindows.forEach((n) -> {
                                    if (n.getTitle().equals(String.format(ResourceBundleUtil.getString("WS28ControlDialogTitle"), lcDev.getDisplayName()))) {
                                        ((WS28Controller) n.getUserData()).stopProcessUpdate();
                                        ws28Controller = null;
                                        n.close();
                                    }
                                });
                                childWindows.removeIf((n) -> n.getTitle().equals(String.format(ResourceBundleUtil.getString("WS28ControlDialogTitle"), lcDev.getDisplayName())));
                            }
                        }
                    });
                    // WS28 items share the Keyboard menu; a menu created here has no icon, unlike
                    // the one made for a LoDi-Rektor.
                    if (keyboardmenu == null) {
                        keyboardmenu = new Menu(ResourceBundleUtil.getString("KeyboardMenu"));
                        keyboardmenu.getItems().add(showCommandsItem);
                        showMenu.getItems().add(keyboardmenu);
                    } else {
                        keyboardmenu.getItems().add(showCommandsItem);

                    }
                } else {

                    // Shift-Commander gets a plain item that opens its command view in folder.
                    ShiftCommander scDev = new ShiftCommander("Shift-Commander", ip, broadcastIP, statusbar, folder, root);
                    ((TreeObject) treeview.getRoot().getValue()).createAndAddChild(scDev);

                    // add pane to menu bar
                    MenuItem showCommandsItem = new MenuItem(String.format("%s", scDev.getDisplayName()));
                    showCommandsItem.textProperty().bind(scDev.displayNameProperty());
                    showCommandsItem.setGraphic(new ImageView(ImageUtils.getImage("LoDiShift.png", true)));
                    showCommandsItem.setOnAction(e -> scDev.showCommands(folder));
                    if (keyboardmenu == null) {
                        keyboardmenu = new Menu(ResourceBundleUtil.getString("KeyboardMenu"));
                        keyboardmenu.getItems().add(showCommandsItem);
                        showMenu.getItems().add(keyboardmenu);
                    } else {
                        keyboardmenu.getItems().add(showCommandsItem);

                    }
                }
                break;
            case 12: //LC-Bus
                // Type 12 builds the same interface class under another display name, without a
                // menu entry.
                LoDiWS28Interface LCDev = new LoDiWS28Interface("LoDi-FastLed-Manager", ip, broadcastIP, statusbar, folder, root);
                ((TreeObject) treeview.getRoot().getValue()).createAndAddChild(LCDev);
                break;

            case 19: //UCon-Bus
                // count is the number of tree entries already carrying this MAC, and a device is
                // added only at zero. scanNetworkTask passes null for mac, so for scan replies the
                // check is skipped and a LoDi-Con is always added.
                int count = 0;
                if (mac != null) {
                    String macString;
                    // %02X prints a negative byte as its unsigned value, so byte -1 becomes FF in
                    // the colon-separated text.
                    macString = String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);

                    for (TreeItem<?> child : treeview.getRoot().getChildren()) {
                        LoDiCon lodicontree = (LoDiCon) child.getValue();
                        if (lodicontree.getMAC().equals(macString))
                            count += 1;
                    }
                }
                if (count == 0) {
                    LoDiCon lodicon = new LoDiCon("LoDi-Con", ip, broadcastIP, statusbar, root);
                    if (mac != null)
                        lodicon.setMac(mac);
                    ((TreeObject) treeview.getRoot().getValue()).createAndAddChild(lodicon);

                }
                break;
            case 11:
                // Type 11 is a DMX interface whose Light-Control item follows the keyboard item's
                // open and close pattern.
                LoDiDMXInterface DMXDev = new LoDiDMXInterface("LoDi-DMX-Interface", ip, broadcastIP, statusbar, root);
                ((TreeObject) treeview.getRoot().getValue()).createAndAddChild(DMXDev);

                // DMX Light-Controls
                CheckMenuItem dmxmenuitem = new CheckMenuItem(DMXDev.getDisplayName());
                dmxmenuitem.textProperty().bind(DMXDev.displayNameProperty());
                dmxmenuitem.setGraphic(new ImageView(ImageUtils.getImage("LoDiDMX.png", true)));
                dmxmenuitem.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        if (dmxmenuitem.isSelected()) {

                            FXMLLoader loader = new FXMLLoader();
                            Locale locale = Locale.getDefault();
                            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                            loader.setLocation(MainWindow.class.getResource("DMXLightControl.fxml"));
                            try {
                                // Load the FXML
                                BorderPane view = loader.load();
                                DMXLightController controller = loader.getController();
                                controller.setObject(DMXDev, dmxmenuitem);
                                Scene scene = new Scene(view, 700, 400);
                                scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                                        MainWindow.class.getResource("style.css").toExternalForm(),
                                        MainWindow.class.getResource("dcc.css").toExternalForm());
                                Stage stage = new Stage();
                                stage.setScene(scene);
                                childWindows.add(stage);
                                stage.setTitle(String.format(ResourceBundleUtil.getString("DMXDialogTitle"), DMXDev.getDisplayName()));
                                stage.initModality(Modality.WINDOW_MODAL);
                                stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
                                stage.setOnCloseRequest(ev -> {
                                    dmxmenuitem.setSelected(false);
                                    childWindows.remove(stage);
                                });
                                stage.show();
                            } catch (IOException e) {
                                log.warn(String.format("Unable to load 'DMX-Light-Control (%s)' ...", DMXDev.getDisplayName()));
                                e.printStackTrace();
                            }
                        } else {
                            childWindows.forEach((n) -> {
                                if (n.getTitle().equals(String.format(ResourceBundleUtil.getString("DMXDialogTitle"), DMXDev.getDisplayName())))
                                    n.close();
                            });
                            childWindows.removeIf((n) -> n.getTitle().equals(String.format(ResourceBundleUtil.getString("DMXDialogTitle"), DMXDev.getDisplayName())));
                        }
                    }
                });
                if (dmxmenu == null) {
                    dmxmenu = new Menu(ResourceBundleUtil.getString("DMXMenu"));
                    dmxmenu.getItems().add(dmxmenuitem);
                    // add DMX menu to menu bar
                    showMenu.getItems().add(dmxmenu);
                } else
                    dmxmenu.getItems().add(dmxmenuitem);
                break;
            default:
                break;
        }
        // Children are re-sorted by object type after each addition, so the tree order does not
        // depend on the order of replies.
        treeview.getRoot().getChildren().sort(Comparator.comparing(t -> t.getValue().getObjectType()));
        // With more than three top-level devices all are collapsed, so adding a fourth collapses
        // the whole list; with three or fewer each keeps its state.
        if (treeview.getRoot().getChildren().size() > 3)
            treeview.getRoot().getChildren().forEach((e) -> e.setExpanded(false));
    }

    /**
     * Opens or closes the log reader window.
     *
     * @param event The ActionEvent object representing the user's action.
     */
    @FXML
    private void actionLogReader(ActionEvent event) {
        // The java.util.logging root logger; closing the reader resets it and its handlers to INFO
        // below.
        java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");

        if (!LogReader) {
            // Set before loading, so isDebugProperty already reports true while the window is
            // being built.
            LogReader = true;

            FXMLLoader loader = new FXMLLoader();
            Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LogReaderWindow.fxml"));

            try {
                // Load the FXML
                BorderPane view = loader.load();
                LogReaderController logReaderController = loader.getController();
                logReaderController.setObject(this);
                Scene scene = new Scene(view, 1200, 700);
                scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                        MainWindow.class.getResource("style.css").toExternalForm());
                Stage stage = new Stage();
                stage.setScene(scene);
                childWindows.add(stage);
                stage.setTitle(ResourceBundleUtil.getString("LogReaderDialogTitle"));
                stage.initModality(Modality.WINDOW_MODAL);
                stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
                // Closing the window by its frame resets the flag and refreshes the settings shown
                // in the status bar.
                stage.setOnCloseRequest(ev -> {
                    LogReader = false;
                    statusbar.setSettingsStatus(this);
                });
                stage.show();
            } catch (IOException e) {
                new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
                log.warn("Unable to load 'Log Reader Tool' ...");
            }
        } else { // Disabling Debug-Log
            try {
                // Sends a close request so the window's own handler runs and clears the flag; the
                // event's source is the main window.
                childWindows.forEach((n) -> {
                    if (n.getTitle().equals(ResourceBundleUtil.getString("LogReaderDialogTitle"))) {
                        n.getScene().getWindow().fireEvent(new WindowEvent(quickAccessBarScanButton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
                    }
                });
                childWindows.removeIf((n) -> n.getTitle().equals(ResourceBundleUtil.getString("LogReaderDialogTitle")));
            } catch (Exception e) {
                new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
                log.warn("Unable to unload 'Log Reader Tool' ...");
            }
            // Level.parse of INFO's name yields INFO; the root logger and each of its handlers are
            // set back to it.
            rootLogger.setLevel(Level.parse(Level.INFO.toString()));
            for (Handler h : rootLogger.getHandlers()) {
                h.setLevel(Level.parse(Level.INFO.toString()));
            }
            LogReader = false;
        }

        // Refreshes the status bar after either branch.
        statusbar.setSettingsStatus(this);
    }

    /**
     * Handles the action of loading an update package.
     *
     * @param event The ActionEvent object representing the button click event.
     */
    @FXML
    private void actionLoadUpdatePackage(ActionEvent event) {
        // Let user choose the package file
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ResourceBundleUtil.getString("SelectLoadPackageDialog"));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterZip"), "*.zip"));
        // Null when the dialog is cancelled.
        File zipFile = fileChooser.showOpenDialog(null);
        if (zipFile == null) {
            return;
        }
        // Location of the running code, URL-decoded so that %20 in the path, for example, becomes
        // a space.
        File jarFile = new File(URLDecoder.decode(MainWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath(), StandardCharsets.UTF_8));

        // Running from an IDE: the path points to a "classes" folder instead of the packed jar, so there is nothing to update.
        if (jarFile.toString().endsWith("classes")) {
            return;
        }
        Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("LoDiProgrammerText"), MainWindow.class.getPackage().getImplementationTitle(),
                ResourceBundleUtil.getString("dialog.update.now.text"));
        // Only CANCEL aborts; any other button goes on with the update.
        if (option.get() == ButtonType.CANCEL) {
            // Do nothing
            return;
        }
        // Else get ready to update the jar
        ProcessBuilder pb = DesktopUtil.preparedRestart(jarFile.getAbsolutePath(), Paths.get("").toAbsolutePath().toFile(), null, null, null);

        // The restart command pb is built above on the FX thread and used after success on
        // non-Linux systems. An IOException inside call ends the task with null; any other
        // exception, including those rethrown by the copy lambdas, fails the task, so the
        // succeeded handler and restart dialog do not run.
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                // Both objects open the same zip; zis drives the extraction loop below.
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile)); ZipFile zip = new ZipFile(zipFile)) {

                    // Create a backup of current version
                    log.info("Create backup of version ({}) ...", root.getConfigApp().getVersion());
                    // Backup folder is DIR_BACKUP/ProgrammerFX/<current version>/, filled before
                    // anything is overwritten; it needs configApp, so a version file must have
                    // been read.
                    String path = Reference.DIR_BACKUP + File.separator + "ProgrammerFX" + File.separator + root.getConfigApp().getVersion() + File.separator;
                    DirUtil.mkdir(path);
                    // Binary resources are copied from the running jar itself, the others from the
                    // home folder; the version file is copied alongside.
                    root.getConfigApp().getAppFileRepo().getResources().forEach((m) -> {
                        if (m.isBinary()) {
                            // Copy jar file into the backup folder.
                            try (OutputStream outputStream = new FileOutputStream(path + m.getPath()); FileInputStream inputStream = new FileInputStream(jarFile)) {
                                IOUtils.copy(inputStream, outputStream);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else
                            FileUtil.copyFile(Reference.DIR_HOME + File.separator + m.getPath(), path + m.getPath());
                    });
                    FileUtil.copyFile(Reference.APP_VERSION_FILE, path + Reference.APP_VERSION_FILE);

                    // Extract the zip file
                    ZipEntry ze = zis.getNextEntry();
                    byte[] buffer = new byte[1024];
                    while (ze != null) {
                        // Entry names are used as paths relative to the working directory.
                        String fileName = ze.getName(); // Use this as target filename

                        File newFile = new File(fileName);

                        // Entries whose path normalises outside the working directory, such as
                        // "../x", are skipped.
                        if (!isInsideWorkingDir(newFile)) {
                            log.warn(String.format("Skipping entry (%s) outside of the application folder.", fileName));
                            ze = zis.getNextEntry();
                            continue;
                        }

                        if (!ze.isDirectory()) {
                            // Update the status so we can let the user know that we are loading specific file
                            statusbar.setStatus(String.format(ResourceBundleUtil.getString("LoadFileStatusText"), fileName));

                            log.info(String.format("Loading file (%s) ...", fileName));

                            // Parent folders are created as needed; directory entries write
                            // nothing themselves.
                            if (newFile.getParent() != null)
                                new File(newFile.getParent()).mkdirs();

                            try (FileOutputStream fos = new FileOutputStream(newFile)) {
                                int len;
                                // Copies the current entry in 1024-byte chunks; read returns -1 at
                                // the end of the entry, which ends the loop.
                                while ((len = zis.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len);
                                }
                            } catch (IOException e) {
                                // A failed file is logged and extraction goes on with the next
                                // entry.
                                log.warn(String.format("Unable to unzip file (%s). Exception is (%s).", newFile.getAbsolutePath(), e.getMessage()));
                            }
                        }
                        ze = zis.getNextEntry();
                    }
                    zis.closeEntry();
                    zis.close();

                    zip.close();

                    // Move the new files into main folder
                    log.info("Copy new files ...");

                    // Replace the application files
                    root.configApp.getAppFileRepo().getResources().forEach((m) -> {
                        // The jar is replaced by a new file from its cached copy, so the running
                        // program keeps reading the old one. Other resources are moved from the
                        // cache into the home folder.
                        if (m.isBinary()) {
                            try {
                                Files.copy(Paths.get(Reference.DIR_CACHE + File.separator + m.getPath()), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else
                            FileUtil.renameFile(Reference.DIR_CACHE + m.getPath(), Reference.DIR_HOME + File.separator + m.getPath());
                    });
                    // The new version file is moved into the home folder after the resources.
                    FileUtil.renameFile(Reference.DIR_CACHE + Reference.APP_VERSION_FILE, Reference.DIR_HOME + File.separator + Reference.APP_VERSION_FILE);
                } catch (IOException e) {
                    log.warn(String.format("Unknown error during loading package (%s). Exception is (%s).", zipFile.getAbsolutePath(), e.getMessage()));
                    return null;
                }
                return 1;
            }

        };

        // When done, show the restart dialog
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // null: the package could not be read, nothing was installed.
                if (task.getValue() == null)
                    return;
                log.info(String.format("Load Update Package (%s) finished sucessfully ...", zipFile.getName()));

                // On Linux the restart window gets no restart command; elsewhere it gets pb.
                if (OSInfo.getOSType() == OSInfo.OSType.LINUX) {
                    root.getStatusBar().setUpdateStatus(ResourceBundleUtil.getString("statusbar.restart"));
                    new MessageWindow().showRestartWindow(ResourceBundleUtil.getString("dialog.update.restart.title"),
                            ResourceBundleUtil.getString("NewVersionReadyStatusText"), null);
                } else {
                    root.getStatusBar().setUpdateStatus(ResourceBundleUtil.getString("dialog.update.restart.now.text"));
                    new MessageWindow().showRestartWindow(ResourceBundleUtil.getString("dialog.update.restart.title"),
                            ResourceBundleUtil.getString("dialog.update.restart.now.text"), pb);
                }
            }
        });
        new Thread(task).start();
    }

    /**
     * Checks whether the given file resolves to a location inside the current working directory.
     *
     * @param file The file to check.
     * @return true if the file lies inside the current working directory.
     */
    private static boolean isInsideWorkingDir(File file) {
        // Both sides are made absolute and normalised so "." and ".." are resolved before the
        // test; Path.startsWith compares whole name elements, so a folder "appX" does not count as
        // inside "app".
        return file.toPath().toAbsolutePath().normalize().startsWith(Paths.get("").toAbsolutePath().normalize());
    }

    /**
     * Shows an alert dialog to notify the user that a new readme file is available.
     * If the user confirms, the readme file will be shown.
     *
     */
    public void actionShowReadmeAlert() {
        // Only OK opens the readme; any other answer does nothing.
        Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("NewsMenu"), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("ShowNewReadmeAvailableText"));
        if (option.get() == ButtonType.OK) actionShowReadme(null, "LoDi-ProgrammerFX");
    }

    /**
     * Enables or disables the expert mode.
     *
     */
    public void actionExpertMode() {
        if (isExpertProperty()) {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("ExpertModeTitle"), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("ExpertModeDisabled"), Alert.AlertType.INFORMATION);
            setExpertProperty(false);
        } else {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("ExpertModeTitle"), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("ExpertModeEnabled"), Alert.AlertType.INFORMATION);
            setExpertProperty(true);
        }
        // The preferences menu and ribbon are rebuilt because expert mode decides which buttons
        // and menu entries exist, such as the log reader and package buttons.
        statusbar.setSettingsStatus(this);
        createPreferenceMenu(false);
        createMainRibbonTabs(null);
    }

    /**
     * Toggles the BETA mode of the application.
     */
    public void actionBetaMode() {
        // Only the title and stored preference change now; configMode is set in setObject, so BETA
        // or TEST applies after a restart. The beta title reads configApp.
        if (isBetaVersion) {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("BetaModeTitle"), null, ResourceBundleUtil.getString("BetaModeDisabledText"), Alert.AlertType.INFORMATION);
            main.getStage().setTitle(ResourceBundleUtil.getString("MainTitle"));
            preferences.putBoolean("betaVersion", false);
        } else {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("BetaModeTitle"), null, ResourceBundleUtil.getString("BetaModeEnabledText"), Alert.AlertType.INFORMATION);
            main.getStage().setTitle(String.format(ResourceBundleUtil.getString("MainBetaTitle"), configApp.getVersion()));
            preferences.putBoolean("betaVersion", true);
        }
        isBetaVersion = !isBetaVersion;
        log.info(String.format("BETA mode is now %b...", isBetaVersion));
    }
    /**
     * Toggles the new interface mode of the application.
     * If the new interface mode is currently enabled, it will be disabled. If it is currently disabled, it will be enabled.
     *
     */
    public void actionNewInterfaceMode() {
        if (isNewInterfaceMode) {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("NewInterfaceModeTitle"), null, ResourceBundleUtil.getString("NewInterfaceDisabledText"), Alert.AlertType.INFORMATION);
            preferences.putBoolean("newInterfaceMode", false);
        } else {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("NewInterfaceModeTitle"), null, ResourceBundleUtil.getString("NewInterfaceEnabledText"), Alert.AlertType.INFORMATION);
            preferences.putBoolean("newInterfaceMode", true);
        }
        // The flag flips after the preference is stored; other code reads it through
        // isNewInterfaceModeProperty.
        isNewInterfaceMode = !isNewInterfaceMode;
        log.info(String.format("New interface mode is now %b...", isNewInterfaceMode));
    }

    /**
     * Shows the README file in a tab.
     *
     * @param event      The ActionEvent representing the event that triggered the method.
     * @param productName The name of the product.
     */
    @FXML
    public void actionShowReadme(ActionEvent event, final String productName) {
        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setSpacing(10);
        // The readme page follows the main stage's size.
        vbox.prefHeightProperty().bind(main.getStage().heightProperty());
        vbox.prefWidthProperty().bind(main.getStage().widthProperty());
        VBox.setVgrow(vbox, Priority.ALWAYS);

        TextArea textArea = new TextArea();
        final double prefWidth = 1.000;
        final double prefHeight = 1_000.000;
        // A VBox stretches its children to its width by default, so the tiny preferred width does
        // not narrow the text area, while the large preferred height lets it take the vertical
        // space.
        textArea.setPrefSize(prefWidth, prefHeight);
        vbox.getChildren().add(textArea);
        // Only a default locale tag of exactly "de" picks Readme.html; any other tag, "de-DE"
        // included, picks Readme_en.html.
        String basename = String.format("Readme%s.html", (Locale.getDefault().toLanguageTag().equals("de") ? "" : "_en"));
        // The program's own readme has no prefix; other products use "<product>_" plus the base
        // name, in the home folder.
        File readmeFile = new File(Reference.DIR_HOME + File.separator + (productName.equals("LoDi-ProgrammerFX") ? "" : productName + "_") + basename);
        // Downloads only when a readme was requested at start or in TEST mode, and only with
        // internet. Until the server test has run, domainAvailability is null: no download.
        if ((preferences.getBoolean("showReadmeOnStart", false) || configMode.equals(ConfigApp.Mode.TEST)) && domainAvailability != null && domainAvailability.hasInternet()) {
            // The URL is downloadPath, the product, a slash and the file name, plus for
            // LoDi-ProgrammerFX a dot and the lower-cased config mode text; product X with an
            // English locale gives downloadPath followed by "X/X_Readme_en.html".
            String in = String.format("%s%s/%s", downloadPath, productName,(productName.equals("LoDi-ProgrammerFX") ? "" : productName + "_") + basename + (productName.equals("LoDi-ProgrammerFX") ? "." + configMode.toString().toLowerCase() : ""));
            try {
                // Saved to readmeFile's path; on failure only a warning is logged and any local
                // file already there is still shown.
                getHttpService().getRequestByUrlAndSave(in, Paths.get(readmeFile.getPath()));
            } catch (Exception e) {
                log.warn(String.format("Unable to download file (%s). Exception is (%s).", in, e.getMessage()));
            }
        }
        if (readmeFile.exists()) { // Read file and show
            try {
                // Read as ISO-8859-1, parsed by Jsoup and turned into plain text that keeps line
                // breaks.
                textArea.setText(HtmlToTextUtils.htmlToTextWhilePreservingNewlines(Jsoup.parse(new String(Files.readAllBytes(readmeFile.toPath()), StandardCharsets.ISO_8859_1)).toString()));
            } catch (Exception e) {
                log.warn("Unable to read file ({}) ...", readmeFile.getAbsolutePath());
            }
            // Once a readme file exists locally the start-up request is cleared, so later calls
            // download only in TEST mode.
            preferences.putBoolean("showReadmeOnStart", false);
        }
        // Empty text means no file or an unreadable one, so a notice is shown instead of a tab.
        if (textArea.getText().isEmpty()) {
            // Show message window.
            new MessageWindow().showInformation(ResourceBundleUtil.getString("ShowReadmeTitle"), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("noReadmeAvailable"),
                    Alert.AlertType.INFORMATION);
        } else {
            // A single readme tab is reused; closing it clears the field and runs closeTab.
            if (showReadmeView == null) {
                showReadmeView = new Tab(ResourceBundleUtil.getString("NewsMenu"));
                folder.getTabs().add(showReadmeView);
                showReadmeView.setOnClosed(e -> {
                    showReadmeView = null;
                    closeTab();
                });
            }
            folder.getSelectionModel().select(showReadmeView);
            showReadmeView.setContent(vbox);

        }
    }

    /**
     * Handles the action event when the update confirmation is triggered.
     *
     * @param event The ActionEvent object representing the action event.
     */
    private void actionConfirmUpdate(ActionEvent event) {
        // Shows the current and the new version, so configApp and updateApp must both be set;
        // checkForUpdates sets updateApp before calling this.
        Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("LoDiProgrammerText"), ResourceBundleUtil.getString("update.label.available.text"),
                String.format(ResourceBundleUtil.getString("update.confirm.text"), configApp.getVersion(), updateApp.getVersion()));
        if (option.get() == ButtonType.CANCEL) {
            // Do nothing
            return;
        }
        try {
            // The update work is handed to updateCore with the OS type text; any exception is
            // rethrown unchecked.
            updateCore.checkUpdates(OSInfo.getOSType().toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the HTML content and removes unnecessary tags and symbols.
     *
     * @param toString The HTML content as a string.
     * @return The parsed HTML content with unnecessary tags and symbols removed.
     */
    private String parseHTMLContent(String toString) {
        // Each tag becomes a newline, matched non-greedily so "<b>x</b>" gives "\nx\n" rather than
        // one newline for the whole string.
        String result = toString.replaceAll("\\<.*?\\>", "\n");
        String previousResult = "";
        // Repeats until no double newline is left: "\na\n\n\nb" becomes "\na\n\nb" and then
        // "\na\nb", and a third pass confirms no change.
        while (!previousResult.equals(result)) {
            previousResult = result;
            result = result.replaceAll("\n\n", "\n");
        }
        // Replaces a fixed list of HTML entities for German letters and the quote sign.
        result = result.replaceAll("&uuml;", "ü").replaceAll("&ouml;", "ö").replaceAll("&auml", "ä").replaceAll("&Uuml;", "Ü").replaceAll("&Ouml", "Ö").replaceAll("&Auml;", "Ä").replaceAll("&szlig;", "ß").replaceAll("&quot;", "\"");
        return result;
    }

    /**
     * Opens the online update window for the specified device.
     *
     * @param event         the action event that triggered the method call
     * @param device        the device on which the online update is performed
     * @param title         the title of the update window
     * @param productName   the name of the product being updated
     * @param fileName      the URL of the versions file
     * @param versionInfo   the version information of the update file
     * @param currentVersion the current version of the product software on the device
     */
    @FXML
    private void actionOnlineUpdate(ActionEvent event, Object device, String title, String productName, String fileName, String versionInfo, String currentVersion) {

        try {
            FXMLLoader loader = new FXMLLoader();
            Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("OnlineUpdateWindow.fxml"));
            // This local root is the loaded pane and hides the controller field of the same name
            // inside this method.
            BorderPane root = loader.load();
            OnlineUpdateWindowController controller = loader.getController();
            Stage stage = new Stage();
            Scene scene = new Scene(root, 600, 550);
            scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                    MainWindow.class.getResource("style.css").toExternalForm());
            stage.setScene(scene);
            stage.setResizable(false);
            stage.setTitle(title);
            stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.DECORATED);
            controller.setObject(device, stage, this, fileName, productName, versionInfo, currentVersion);
            // APPLICATION_MODAL with showAndWait blocks this call until the update window closes;
            // the controller gets this controller plus the versions URL and version text fetched
            // in createMainRibbonTabs.
            stage.showAndWait();
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            log.error(String.format("Unable to open 'Online Update Window'. Exception is (%s).", e.getMessage()));
        }

    }

    /**
     * Opens the window for restoring a previous backup version.
     *
     * @param event the ActionEvent that triggered the restore action
     * @param device the device to restore
     * @param title the title of the restore window
     * @param productName the name of the product to restore
     * @param fileName the name of the file to restore
     * @param versionInfo the version information of the file to restore
     * @param currentVersion the current version of the device
     */
    @FXML
    public void actionRestore(ActionEvent event, Object device, String title, String productName, String fileName, String versionInfo, String currentVersion) {

        try {
            FXMLLoader loader = new FXMLLoader();
            Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("RestoreWindow.fxml"));
            BorderPane root = loader.load();
            RestoreWindowController controller = loader.getController();
            Stage stage = new Stage();
            Scene scene = new Scene(root, 600, 550);
            scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                    MainWindow.class.getResource("style.css").toExternalForm());
            stage.setScene(scene);
            stage.setResizable(false);
            stage.setTitle(title);
            stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.DECORATED);
            // The current version handed to the restore window comes from configApp.
            controller.setObject(device, stage, this, fileName, productName, versionInfo, configApp.getVersion());
            stage.showAndWait();
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            log.error(String.format("Unable to open 'Restore Backup Window'. Exception is (%s).", e.getMessage()));
        }

    }

    /**
     * Action performed when "About" option is selected from the menu.
     *
     */
    @FXML
    private void actionAbout(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader();
            Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("AboutWindow.fxml"));
            StackPane root = loader.load();
            AboutWindowController controller = loader.getController();
            // Starts from the fixed placeholders; with a version file the first text becomes
            // version plus build time, for example "1.2 (Build: T)".
            String versionInfo = currentVersionInfo;
            String airfieldVersionInfo = currentStartVersionInfo;
            if (isJsonVersionFile) {
                versionInfo = String.format("%s (Build: %s)", configApp.getVersion(), configApp.getBuild_time());
            }
            controller.setObject(this, versionInfo, airfieldVersionInfo);
            Stage stage = new Stage();
            Scene scene = new Scene(root);
            scene.getStylesheets().addAll(MainWindow.class.getResource("shadow-styles.css").toExternalForm(),
                    MainWindow.class.getResource("root.css").toExternalForm(),
                    MainWindow.class.getResource("style.css").toExternalForm());
            stage.setScene(scene);
            stage.setResizable(false);
            stage.setTitle(ResourceBundleUtil.getString("AboutTitle"));
            stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.DECORATED);
            stage.showAndWait();
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
            log.error(String.format("Unable to open 'About Window'. Exception is (%s).", e.getMessage()));
        }
    }

    /**
     * Handles opening the manual in the default web browser.
     *
     */
    @FXML
    private void actionManual(ActionEvent event) {
        Desktop desktop = Desktop.getDesktop();
        // The manual URL comes from the bundle, so each language can point to its own page;
        // without browse support a warning is shown instead.
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(new URI(ResourceBundleUtil.getString("ManualURL")));
            } catch (Exception ex) {
                new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), ex);
            }
        } else {
            new MessageWindow().showInformation(ResourceBundleUtil.getString("PlatformText"), ResourceBundleUtil.getString("ConnectionFailureText"), ResourceBundleUtil.getString("UnsupportedText"), Alert.AlertType.WARNING);
        }
    }

    /**
     * Handles the action of generating firmware.
     *
     */
    private void actionGenerateFW() {
        InetAddress ipAddress;
        try {
            ipAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            fwDevice = new FwDevice(ResourceBundleUtil.getString("GenerateFirmware"), ipAddress, ipAddress, statusbar, root);
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
        if (fwDevice == null) {
            return;
        }
        fwDevice.showTab(folder);
    }

    /**
     * Closes the help and readme tabs.
     *
     */
    protected void closeTab() {
        // Queued with runLater so the removal happens after the current event, such as a tab
        // close, has finished; exceptions are ignored and the readme tab is removed only if its
        // pane still lists it.
        Platform.runLater(new Runnable() {
            public void run() {
                try {
                    if (helpView != null) {
                        if (helpView.getTabPane() != null && helpView.getTabPane().getTabs() != null)
                            helpView.getTabPane().getTabs().remove(helpView); // can occur errors
                        helpView = null;
                    }
                    if (showReadmeView != null) {
                        if (showReadmeView.getTabPane() != null && showReadmeView.getTabPane().getTabs() != null && showReadmeView.getTabPane().getTabs().contains(showReadmeView)) {
                            showReadmeView.getTabPane().getTabs().remove(showReadmeView);
                        }
                        showReadmeView = null;
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Removes all nodes of the selected object.
     *
     */
    @FXML
    public void actionClean(ActionEvent event) {
        // Dispatches on the selected tree object's simple class name; other types are ignored.
        TreeObject obj = (TreeObject) tree.selectedObjectProperty().get();
        switch (obj.getClass().getSimpleName()) {
            case "SCOperator":
                SCOperator op = (SCOperator) obj;
                op.removeAllNodes();
                break;
            case "SCBusObject":
                SCBusObject bus = (SCBusObject) obj;
                bus.removeAllNodes(1);
                break;
            case "ShiftCommander":
                ShiftCommander dev = (ShiftCommander) obj;
                dev.removeAllNodes();
                break;
            default:
                break;
        }
    }

    /**
     * Performs the actionTest operation.
     * This method is used to test some functionality.
     *
     */
    @FXML
    private void actionTest(ActionEvent event) {
        // Builds the test tab once; later calls only select it.
        if (testView == null) {
            testView = new Tab("Test");
            folder.getTabs().add(testView);
            testView.setOnClosed(e -> closeTab());

            log.info(getClass().getClassLoader().getResource(("SCNodes/DB/DB_BS_VSF_HP0.svg")).toExternalForm());

            try {

                TreeObject obj = (TreeObject) tree.selectedObjectProperty().get();
                ShiftCommander device = (ShiftCommander) obj;
                // Expects the selected tree object to be a ShiftCommander; any failure is printed
                // and the tab stays empty.
                CommandHandler item = device.getCommand(18);
                int aspects = item.getAspects();
                double width = (100 * (aspects < 4 ? aspects : 4));
                double height = (100 * (((aspects - 1) / 4) + 1));

                GridPane pane = new GridPane();
                pane.setMouseTransparent(true);

                // Aspect graphics go four per row, aspect i at column i%4 and row i/4, so six
                // aspects fill row 0 and two cells of row 1.
                for (int i = 0; i < aspects; i++) {
                    SVGContent content = SVGLoader.load(getClass().getResource(CommandGfxFactory.getCommandGfxName(item.getHandlerNr(), i, null)).toExternalForm());
                    content.scaleTo(100, 100);
                    pane.add(content, (i % 4), (i / 4));
                }

                // Four fixed 100-pixel columns, whatever the aspect count.
                for (int i = 0; i < 4; i++) {
                    ColumnConstraints e = new ColumnConstraints();
                    e.setPrefWidth(100);
                    pane.getColumnConstraints().add(e);
                }

                testView.setContent(pane);

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        folder.getSelectionModel().select(testView);
    }

    /**
     * Quit the application.
     * <p>
     * Requests closing of the main window and closes all child windows.
     *
     */
    @FXML
    public void actionQuit(ActionEvent event) {
        // Request closing of the main window
        quickAccessBarScanButton.getScene().getWindow().fireEvent(new WindowEvent(quickAccessBarScanButton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
        // Child windows are closed after the main window's close request has been sent.
        actionCloseMainWindow();
    }

    /**
     * Fires a close request to all child windows and closes them.
     */
    public void actionCloseMainWindow() {
        try {
            // Iterates a copy because close handlers remove their window from childWindows; the
            // event's source is the main window, and exceptions are ignored.
            new ArrayList<>(childWindows).forEach((n) -> {
                n.getScene().getWindow().fireEvent(new WindowEvent(quickAccessBarScanButton.getScene().getWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
                n.close();
            });
        } catch (Exception e) {

        }
    }
    /**
     * Handles the print action event.
     * This method is responsible for initiating the printing process.
     *
     */
    @FXML
    private void actionPrint(ActionEvent event) {
        // Create a printer job for the default printer
        PrinterJob job = PrinterJob.createPrinterJob();

        // Null when no printer is available.
        if (job == null) {
            return;
        }

        // Show the print dialog
        if (!job.showPrintDialog(folder.getScene().getWindow())) return;

        try {
            // Get content of the selected tab
            Node node = folder.getSelectionModel().getSelectedItem().getContent();

            // get pageLayout for getting useful information about the printer's page.
            PageLayout pageLayout = job.getJobSettings().getPageLayout();
            // One uniform scale fits the tab's width to the printable width: a 1000-pixel view on
            // a 500-point printable area prints at 0.5; the height is not fitted.
            double scaleX = pageLayout.getPrintableWidth() / node.getBoundsInParent().getWidth();
            Scale scale = new Scale(scaleX, scaleX);
            node.getTransforms().add(scale);

            // Print the node
            if (job.printPage(node)) {
                // The job is ended only when the page was printed.
                job.endJob();
            }

            // Remove scale transform regardless of the print result
            node.getTransforms().remove(scale);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Checks if internet is available.
     *
     * @return true if internet is available, otherwise false
     */
    public Boolean isInternetAvailable() {
        // domainAvailability is set once the server test in initialize has run; before that, false.
        return domainAvailability != null && domainAvailability.hasInternet();
    }

    /**
     * Return the TreeView containing the TreeItems representing the devices.
     *
     * @return The TreeView containing the TreeItems.
     */
    public TreeView<TreeObject<?>> geTreeView() {
        return treeview;
    }
    /**
     * Checks for updates of the application.
     * If a new version is available, the method will update the status of the application
     * and ask the user to confirm the update.
     *
     */
    private void checkForUpdates() {
        // A new UpdateCore on every check, using the current domainAvailability. isUpdateAvailable
        // is cleared next so the ribbon rebuilt below shows no update button until the new result
        // is known.
        updateCore = new UpdateCore(this, gsonService, fileService, fileMapperService, domainAvailability);
        // Check for updates
        isUpdateAvailable = false;
        statusbar.setSettingsStatus(this);
        createMainRibbonTabs(null);
        // Skipped when no version file was read or automatic updates are off; the preference
        // defaults to on.
        if (isJsonVersionFile && preferences.getBoolean("automaticUpdates", true)) {
            Platform.runLater(() -> {
                try {
                    // Any build-time text that differs from the local one counts as an update,
                    // newer or older; isUpdateAvailable is assigned inside the test, then the
                    // status and ribbon refresh and the user is asked to confirm.
                    updateApp = updateCore.getUpdateFile();
                    // Check for new version
                    if (isUpdateAvailable = !updateApp.getBuild_time().equals(configApp.getBuild_time())) {
                        statusbar.setSettingsStatus(this);
                        log.info(String.format("New version %s (Build: %s) is available for download", updateApp.getVersion(), updateApp.getBuild_time()));
                        createMainRibbonTabs(null);
                        actionConfirmUpdate(null);

                    } else
                        log.info(String.format("No Update available. This version %s (Build: %s) is up to date.", configApp.getVersion(), configApp.getBuild_time()));
                } catch (Exception e) {
                    log.warn(String.format("Unable to read update file. Exception is (%s).", e.getMessage()));
                }
            });
        }
    }
    /**
     * Return the ribbon object.
     *
     * @return The ribbon object.
     */
    public Ribbon getRibbon() {
        return ribbon;
    }
    /**
     * Gets the ribbon group.
     *
     * @return The ribbon group associated with this RootLayoutController.
     */
    public RibbonGroup getRibbonGreoup() {
        return ribbonGroup;
    }

    /**
     * Returns the TabPane object that contains the folder tabs.
     *
     * @return The TabPane object representing the folder.
     */
    public TabPane getFolder() {
        return folder;
    }

    /**
     * Selects the folder tab with the given text.
     *
     * @param text The text of the folder tab to select.
     */
    public void selectFolderTab(String text) {
        // Selects the first tab whose text is exactly equal; with no match the selection is
        // unchanged.
        for (Tab t : folder.getTabs()) if (t.getText().equals(text)) {
            folder.getSelectionModel().select(t);
            break;
        }
    }

    /**
     * Creates a quick access bar for the GUI.
     * <p>
     * This method creates a Quick Access Bar that contains buttons for scanning the network and restoring files.
     *
     */
    private void createQuickAccessBar() {
        Tooltip scanNetworkTooltip = new Tooltip(ResourceBundleUtil.getString("ScanNetworkTooltip"));
        quickAccessBar = new QuickAccessBar();
        quickAccessBarScanButton = new Button();
        quickAccessBarScanButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-fernglas-16px.png", true)));
        // Starts a scan at once without delay; this button's window is also used elsewhere as the
        // main window when close requests are sent.
        quickAccessBarScanButton.setOnAction(event -> actionScanNetwork(null, 0));
        quickAccessBarScanButton.setTooltip(scanNetworkTooltip);

        ribbon.getQuickAccessBar().getButtons().add(quickAccessBarScanButton);
        Button quickAccessBarRestoreButton = new Button();
        quickAccessBarRestoreButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-restore-32px.png", true, 16)));
        // Restore for the program itself: this controller is passed as the device and
        // "ProgrammerFX" as product, with empty file name and version info.
        quickAccessBarRestoreButton.setOnAction(event -> {
            try {
                actionRestore(null, this, ResourceBundleUtil.getString("dialog.restore.prog.title"), "ProgrammerFX", "", "", configApp.getVersion());
            } catch (Exception e) {
                log.warn(String.format("Unable to open restore window. Exception is (%s).", e.getMessage()));
            }
        });
        quickAccessBarRestoreButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("tooltip.restore.load")));
        ribbon.getQuickAccessBar().getButtons().add(quickAccessBarRestoreButton);

    }
    /**
     * Updates the progress and status of the status bar during a download.
     * <p>
     * @param status The DownloaderStatus object containing the progress status of the download.
     * <p>
     */
    @Subscribe
    private void updateUploadProgressBar(DownloaderStatus status) {
        try {
            // Called by the EventBus for each DownloaderStatus posted on eventBus. Sizes are cut
            // to whole MiB before the percentage: 5 MiB of 20 gives 5*100/20 = 25. A total under 1
            // MiB becomes 0, the division throws, and the empty catch swallows it, so no progress
            // shows.
            int uploaded = (int) status.getDownloadSize() / 1024 / 1024;
            int allUpload = (int) status.getAllDownloadSize() / 1024 / 1024;
            statusbar.setProgress(uploaded * 100 / allUpload);
            statusbar.setStatus(String.format(ResourceBundleUtil.getString("ProcessDownloadUpdateText"), uploaded * 100 / allUpload));
            statusbar.setComm();
        } catch (Exception e) {

        }
    }

    /**
     * Creates the main tabs in the ribbon.
     *
     * @param group The RibbonGroup object to be added to the ribbon.
     */
    public void createMainRibbonTabs(RibbonGroup group) {
        // Passing no device means no online update button is considered.
        createMainRibbonTabs(group, null);
    }

    /**
     * Rebuilds the whole Home tab: the device group if any, then File, Tools (only when the Show
     * menu has items), Help and Quit. Every button, showMenu, helpRibbonGroup and preferencesMenu
     * is recreated, so fields referring to them point at the new instances afterwards.
     */
    public void createMainRibbonTabs(RibbonGroup group, Object device) {

        // homeTab is reused across calls, so the groups of the ribbon's first tab are emptied
        // before refilling; otherwise groups would pile up on each rebuild.
        if (ribbon != null && ribbon.getTabs().size() > 0) {
            ribbon.getTabs().get(0).getRibbonGroups().clear();
        }

        if (homeTab == null)
            homeTab = new RibbonTab();

        homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));
        if (group != null)
            homeTab.getRibbonGroups().add(group);
        RibbonGroup fileRibbonGroup = new RibbonGroup();
        fileRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));

        // A new scan button on every rebuild; the field now points to it, which actionScanNetwork
        // and the scan's succeeded handler rely on.
        ribbonGroupScanButton = new Button();
        ribbonGroupScanButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-fernglas-32px.png")));
        ribbonGroupScanButton.setText(ResourceBundleUtil.getString("ScanNetworkRibbonGroup"));
        ribbonGroupScanButton.setWrapText(true);
        ribbonGroupScanButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupScanButton.setOnAction(event -> actionScanNetwork(null, 0));
        ribbonGroupScanButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ScanNetworkTooltip")));
        fileRibbonGroup.getNodes().add(ribbonGroupScanButton);

        Button ribbonGroupSetIpButton = new Button();
        ribbonGroupSetIpButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-computer-32px.png")));
        ribbonGroupSetIpButton.setText(ResourceBundleUtil.getString("SetIPRibbonGroup"));
        ribbonGroupSetIpButton.setWrapText(true);
        ribbonGroupSetIpButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupSetIpButton.setOnAction(event -> actionSetIp(event));
        ribbonGroupSetIpButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("SetIPTooltip")));
        fileRibbonGroup.getNodes().add(ribbonGroupSetIpButton);

        // Reset on every rebuild; set true only when an update button is added below.
        onlineUpdateBoolean.set(false);
        // && binds tighter than ||: a device is required, and then either a known internet
        // connection or expert mode.
        if (device != null && (domainAvailability != null && domainAvailability.hasInternet() || isExpertProperty())) {
            String title = null;
            String fileName = null;
            String currentVersion = null;
            String productName = null;
            // S88 modules use their bus address in the title; the versions file is at
            // downloadPath, product, slash, product and "_versions.txt".
            if (device.getClass() == S88CarIR8.class || device.getClass() == S88SCModule8.class
                    || device.getClass() == S88SCModule8P.class || device.getClass() == S88SCModule16.class) {
                S88ModulObject obj = (S88ModulObject) device;
                title = String.format(ResourceBundleUtil.getString("UpdateOnlineTitle"), obj.getAddr(), device.getClass().getSimpleName());
                fileName = String.format("%s%s/%s_versions.txt", downloadPath, obj.getProductName(), obj.getProductName());
                productName = obj.getProductName();
                currentVersion = obj.getFWVersion();
                // title is cleared, so no button, when the firmware version is unknown or the
                // module is none of: an S88CarIR8, an S88SCModule16, an S88SCModule8 with the
                // LODI_8_GBM_BUS id, or an S88SCModule8P with the LODI_8_GBM_P or LODI_8_GBM_P_V2
                // id; an S88SCModule8 with another id gets no button.
                if (currentVersion == null || (!(device.getClass() == S88CarIR8.class) && !(device.getClass() == S88SCModule16.class) && !((device.getClass() == S88SCModule8.class) && (obj.getId() == ProductName.LODI_8_GBM_BUS.getValue())) &&
                        !((device.getClass() == S88SCModule8P.class) && (obj.getId() == ProductName.LODI_8_GBM_P.getValue()))
                        && !((device.getClass() == S88SCModule8P.class) && (obj.getId() == ProductName.LODI_8_GBM_P_V2.getValue())))) {
                    title = null;
                    // Object dont support online updates
                }
            }

            // Network devices use their IP address in the title and their reported version as the
            // current version.
            if (device.getClass() == LoDiDMXInterface.class || device.getClass() == LoDiRektor.class || device.getClass() == ShiftCommander.class || device.getClass() == S88Commander.class) {
                DeviceObject obj = (DeviceObject) device;
                title = String.format(ResourceBundleUtil.getString("UpdateOnlineTitle"), obj.getIpAddress(), device.getClass().getSimpleName());
                fileName = String.format("%s%s/%s_versions.txt", downloadPath, obj.getProductName(), obj.getProductName());
                productName = obj.getProductName();
                currentVersion = obj.getVersion();
            }

            // Bus-attached modules use their bus address in the title.
            if (device.getClass() == LoDiBooster.class || device.getClass() == LoDi10ABooster.class
                    || device.getClass() == LoDi10ABoosterPlus.class
                    || device.getClass() == LoDiCVProgrammer.class || device.getClass() == LoDiTrainspeed.class) {
                UConModulObject obj = (UConModulObject) device;
                title = String.format(ResourceBundleUtil.getString("UpdateOnlineTitle"), obj.getAddr(), device.getClass().getSimpleName());
                fileName = String.format("%s%s/%s_versions.txt", downloadPath, obj.getProductName(), obj.getProductName());
                productName = obj.getProductName();
                currentVersion = obj.getVersion();
            }
            // Check if file must not be ignored ...
            if (title != null) {
                try {
                    log.info(String.format("Version filename is (%s) ...", fileName));
                    // Fetched synchronously while the ribbon is built, with newlines removed so
                    // the text is one line; a failed request is logged and leaves the button out.
                    String versionInfo = getHttpService().getRequestByUrl(fileName, null).replace("\n", "");
                    if (versionInfo != null || (versionInfo == null && isExpertProperty())) {
                        ribbonGroupOnlineUpdatesButton = new Button();
                        ribbonGroupOnlineUpdatesButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-updates-herunterladen-32px.png")));
                        ribbonGroupOnlineUpdatesButton.setText(ResourceBundleUtil.getString("prompt.firmware.update.text"));
                        ribbonGroupOnlineUpdatesButton.setWrapText(true);
                        ribbonGroupOnlineUpdatesButton.setContentDisplay(ContentDisplay.TOP);
                        final String finalTitle = title;
                        final String finalFileName = fileName;
                        final String finalCurrentVersion = currentVersion;
                        final String finalProductName = productName;
                        // The button captures device, versions URL and the fetched version text
                        // for actionOnlineUpdate.
                        ribbonGroupOnlineUpdatesButton.setOnAction(event -> actionOnlineUpdate(event, device, finalTitle, finalProductName, finalFileName, versionInfo, finalCurrentVersion));
                        ribbonGroupOnlineUpdatesButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("UpdateOnlineTooltip")));
                        fileRibbonGroup.getNodes().add(ribbonGroupOnlineUpdatesButton);

                        onlineUpdateBoolean.set(true);
                    }
                } catch (Exception e) {
                    log.warn(String.format("Unable to download versions file (%s)! Exception is (%s).", fileName, e.getMessage()));
                }
            }
        }
        // Load a update package
        if (domainAvailability == null || domainAvailability != null && !domainAvailability.hasInternet() || isExpertProperty()) {
            // The offline package button appears when no server test result exists yet, when no
            // internet was found, or in expert mode.
            Button ribbonGroupLoadUpdatesButton = new Button();
            ribbonGroupLoadUpdatesButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-updates-herunterladen-32px.png")));
            ribbonGroupLoadUpdatesButton.setText(ResourceBundleUtil.getString("prompt.updatepackage.load"));
            ribbonGroupLoadUpdatesButton.setWrapText(true);
            ribbonGroupLoadUpdatesButton.setContentDisplay(ContentDisplay.TOP);
            ribbonGroupLoadUpdatesButton.setOnAction(event -> actionLoadUpdatePackage(event));
            ribbonGroupLoadUpdatesButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LoadUpdatePackageTooltip")));
            fileRibbonGroup.getNodes().add(ribbonGroupLoadUpdatesButton);
        }
        homeTab.getRibbonGroups().add(fileRibbonGroup);

        // Tools RibbonGroup
        RibbonGroup toolsRibbonGroup = new RibbonGroup();
        toolsRibbonGroup.setTitle(ResourceBundleUtil.getString("ToolsRibbonGroup"));
        // Ribbon group log reader button
        if (isExpertProperty()) {
            // The log reader button exists only in expert mode.
            Button ribbonGroupLogReaderButton = new Button();
            ribbonGroupLogReaderButton.setGraphic(new ImageView(ImageUtils.getImage("LogViewer-32px.png")));
            ribbonGroupLogReaderButton.setText(ResourceBundleUtil.getString("DebugStatusMenu"));
            ribbonGroupLogReaderButton.setWrapText(true);
            ribbonGroupLogReaderButton.setContentDisplay(ContentDisplay.TOP);
            ribbonGroupLogReaderButton.setOnAction(event -> actionLogReader(event));
            toolsRibbonGroup.getNodes().add(ribbonGroupLogReaderButton);
        }

        // A new Show menu on each rebuild with the current device menus re-attached; the Tools
        // group is added only if it has items now, so menus addDevice adds later appear after the
        // next rebuild, such as on a tab selection.
        showMenu = new MenuButton(ResourceBundleUtil.getString("ShowMenu"));
        showMenu.getStyleClass().add("jfx-combo-box");
        showMenu.setGraphic(new ImageView(ImageUtils.getImage("icons8-miniaturansichten-32px.png")));
        showMenu.setContentDisplay(ContentDisplay.TOP);
        if (keyboardmenu != null) showMenu.getItems().add(keyboardmenu);
        if (throttlemenu != null) showMenu.getItems().add(throttlemenu);
        if (cvmenu != null) showMenu.getItems().add(cvmenu);
        if (dmxmenu != null) showMenu.getItems().add(dmxmenu);
        if (showMenu.getItems().size() > 0) {
            toolsRibbonGroup.getNodes().addAll(showMenu);
            homeTab.getRibbonGroups().add(toolsRibbonGroup);
        }


        // Create help and update ribbon
        helpRibbonGroup = new RibbonGroup();
        helpRibbonGroup.setTitle(ResourceBundleUtil.getString("HelpMenu"));
        // Shown only while isUpdateAvailable holds; its tooltip reads updateApp, which
        // checkForUpdates sets before raising the flag.
        if (isUpdateAvailable) {
            Button ribbonGroupUpdateButton = new Button();
            ribbonGroupUpdateButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-verfügbare-updates-32px.png")));
            ribbonGroupUpdateButton.setText(ResourceBundleUtil.getString("update.label.available.text"));
            ribbonGroupUpdateButton.setWrapText(true);
            ribbonGroupUpdateButton.setContentDisplay(ContentDisplay.TOP);
            ribbonGroupUpdateButton.setOnAction(event -> actionConfirmUpdate(event));
            ribbonGroupUpdateButton.setTooltip(new Tooltip(String.format(ResourceBundleUtil.getString("NewVersionInfoText"), String.format("%s (Build: %s)", updateApp.getVersion(), updateApp.getBuild_time()))));
            helpRibbonGroup.getNodes().add(ribbonGroupUpdateButton);
        }
        Button ribbonGroupNewsButton = new Button();
        ribbonGroupNewsButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-readme-32px.png")));
        ribbonGroupNewsButton.setText(ResourceBundleUtil.getString("NewsMenu"));
        ribbonGroupNewsButton.setWrapText(true);
        ribbonGroupNewsButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupNewsButton.setOnAction(event -> actionShowReadme(event, "LoDi-ProgrammerFX"));
        ribbonGroupNewsButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("NewsMenuTooltip")));
        helpRibbonGroup.getNodes().add(ribbonGroupNewsButton);

        // Must follow the creation of helpRibbonGroup, because with true the new preferences menu
        // is added to that group.
        createPreferenceMenu(true);

        // Preferences button
        Button ribbonGroupPreferencesButton = new Button();
        ribbonGroupPreferencesButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-einstellungen-32px.png")));
        ribbonGroupPreferencesButton.setText(ResourceBundleUtil.getString("PreferencesMenu"));
        ribbonGroupPreferencesButton.setWrapText(true);
        ribbonGroupPreferencesButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupPreferencesButton.setOnAction(event -> actionAbout(event));

        // Show Manual button
        Button ribbonGroupHelpButton = new Button();
        ribbonGroupHelpButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-benutzerhandbuch-32px.png")));
        ribbonGroupHelpButton.setText(ResourceBundleUtil.getString("ManualMenu"));
        ribbonGroupHelpButton.setWrapText(true);
        ribbonGroupHelpButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupHelpButton.setOnAction(event -> actionManual(event));
        helpRibbonGroup.getNodes().add(ribbonGroupHelpButton);
        homeTab.getRibbonGroups().add(helpRibbonGroup);

        RibbonGroup closeRibbonGroup = new RibbonGroup();
        Button ribbonGroupCloseButton = new Button();
        ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
        ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("QuitMenuRibbonGroup"));
        ribbonGroupCloseButton.setWrapText(true);
        ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupCloseButton.setOnAction(event -> actionQuit(null));
        ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("QuitMenuTooltip")));
        closeRibbonGroup.getNodes().add(ribbonGroupCloseButton);

        homeTab.getRibbonGroups().add(closeRibbonGroup);
        // homeTab is added once; later rebuilds refill it in place.
        if (!ribbon.getTabs().contains(homeTab))
            ribbon.getTabs().add(homeTab);

    }
    /**
     * Creates the preference menu with various options.
     *
     * @param first a boolean indicating if it's the first time creating the menu.
     */
    private void createPreferenceMenu(boolean first) {
        // true creates a new menu button, added to helpRibbonGroup at the end; false empties the
        // existing one and refills it in place, which is how the menu changes after a mode toggle.
        if (first)
            preferencesMenu = new MenuButton(ResourceBundleUtil.getString("PreferencesMenu"));
        else
            preferencesMenu.getItems().clear();

        preferencesMenu.getStyleClass().add("jfx-combo-box");
        preferencesMenu.setGraphic(new ImageView(ImageUtils.getImage("icons8-einstellungen-32px.png")));
        preferencesMenu.setContentDisplay(ContentDisplay.TOP);

        // In expert mode the expert, beta and new interface toggles sit in a submenu; otherwise
        // only a single expert toggle is shown.
        if (isExpertProperty()) {
            Menu expertMenu = new Menu(ResourceBundleUtil.getString("ExpertModeTitle"));
            expertMenu.setGraphic(new ImageView(ImageUtils.getImage("icons8-expertmode-16px.png", true)));

            CheckMenuItem expertMenuItem = new CheckMenuItem(isExpertProperty() ? ResourceBundleUtil.getString("menu.expert.mode.disable") : ResourceBundleUtil.getString("menu.expert.mode.enable"));
            expertMenuItem.setSelected(isExpertProperty());
            expertMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-expertmode-16px.png", true)));
            expertMenuItem.setOnAction(e -> actionExpertMode());
            expertMenu.getItems().add(expertMenuItem);
            CheckMenuItem betaMenuItem = new CheckMenuItem(isBetaVersion ? ResourceBundleUtil.getString("BetaDisableButtonText") : ResourceBundleUtil.getString("BetaEnableButtonText"));
            betaMenuItem.setSelected(isBetaVersion);
            betaMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-beta-16px.png", true)));
            // The menu is refilled after toggling so the item texts switch between their enable
            // and disable wording.
            betaMenuItem.setOnAction(e -> {
                actionBetaMode();
                createPreferenceMenu(false);
            });
            expertMenu.getItems().add(betaMenuItem);
            CheckMenuItem newInterfaceMenuItem = new CheckMenuItem( isNewInterfaceMode ? ResourceBundleUtil.getString("NewInterfaceDisableButtonText") : ResourceBundleUtil.getString("NewInterfaceEnableButtonText"));
            newInterfaceMenuItem.setSelected(isNewInterfaceMode);
            newInterfaceMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-beta-16px.png", true)));
            newInterfaceMenuItem.setOnAction(e -> {
                actionNewInterfaceMode();
                createPreferenceMenu(false);
            });
            expertMenu.getItems().add(newInterfaceMenuItem);
            preferencesMenu.getItems().add(expertMenu);

        } else {
            CheckMenuItem expertMenuItem = new CheckMenuItem(ResourceBundleUtil.getString("ExpertModeTitle"));
            expertMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-expertmode-16px.png", true)));
            expertMenuItem.setOnAction(e -> actionExpertMode());
            expertMenuItem.setSelected(isExpertProperty());
            preferencesMenu.getItems().add(expertMenuItem);
        }
        CheckMenuItem updateMenuItem = new CheckMenuItem(ResourceBundleUtil.getString("UpdatesCheckButtonText"));
        updateMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-verfügbare-updates-16px.png", true)));
        // Stores the choice and confirms it, then runs a new update check when internet is known,
        // which also rebuilds the ribbon.
        updateMenuItem.setOnAction(e -> {
            if (updateMenuItem.isSelected()) {
                preferences.putBoolean("automaticUpdates", true);
                new MessageWindow().showInformation(ResourceBundleUtil.getString("UpdateStatusTitle"), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("AutomaticUpdatesEnabledText"), Alert.AlertType.INFORMATION);

            } else {
                preferences.putBoolean("automaticUpdates", false);
                new MessageWindow().showInformation(ResourceBundleUtil.getString("UpdateStatusTitle"), MainWindow.class.getPackage().getImplementationTitle(), ResourceBundleUtil.getString("AutomaticUpdatesDisabledText"), Alert.AlertType.INFORMATION);

            }
            // Check for updates
            if (domainAvailability != null && domainAvailability.hasInternet())
                checkForUpdates();
        });
        // The check mark follows the stored preference, which defaults to on.
        updateMenuItem.setSelected(preferences.getBoolean("automaticUpdates", true));
        preferencesMenu.getItems().add(updateMenuItem);
        preferencesMenu.getItems().add(new SeparatorMenuItem());

        Menu languageMenu = new Menu(ResourceBundleUtil.getString("LangMenu"));
        languageMenu.setGraphic(new ImageView(ImageUtils.getImage("icons8_Location_16px.png", true)));

        CheckMenuItem deMenuItem = new CheckMenuItem(ResourceBundleUtil.getString("deLangMenu"));
        deMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-de-16px.png")));
        languageMenu.getItems().add(deMenuItem);

        CheckMenuItem enMenuItem = new CheckMenuItem(ResourceBundleUtil.getString("enLangMenu"));
        enMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-en-16px.png")));
        languageMenu.getItems().add(enMenuItem);
        CheckMenuItem nlMenuItem = new CheckMenuItem(ResourceBundleUtil.getString("nlLangMenu"));
        nlMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-nl-16px.png")));
        languageMenu.getItems().add(nlMenuItem);
        preferencesMenu.getItems().add(languageMenu);
        // The chosen item stays checked; if the stored language already matches, nothing else
        // happens. Otherwise the other two are unchecked, the tag is stored and a message shown;
        // the running locale is not changed here.
        deMenuItem.setOnAction(e -> {
            ((CheckMenuItem) e.getSource()).setSelected(true);
            if (preferences.get("defaultLanguage", Locale.getDefault().toLanguageTag()).equals(Locale.GERMAN.toLanguageTag()))
                return;
            enMenuItem.setSelected(false);
            nlMenuItem.setSelected(false);
            preferences.put("defaultLanguage", Locale.GERMAN.toLanguageTag());
            new MessageWindow().showInformation(ResourceBundleUtil.getString("LanguageTitle"), MainWindow.class.getPackage().getImplementationTitle(), String.format(ResourceBundleUtil.getString("LanguageText"), ResourceBundleUtil.getString("deLangMenu")), Alert.AlertType.INFORMATION);
        });
        enMenuItem.setOnAction(e -> {
            ((CheckMenuItem) e.getSource()).setSelected(true);
            if (preferences.get("defaultLanguage", Locale.getDefault().toLanguageTag()).equals(Locale.ENGLISH.toLanguageTag()))
                return;
            deMenuItem.setSelected(false);
            nlMenuItem.setSelected(false);
            preferences.put("defaultLanguage", Locale.ENGLISH.toLanguageTag());
            new MessageWindow().showInformation(ResourceBundleUtil.getString("LanguageTitle"), MainWindow.class.getPackage().getImplementationTitle(), String.format(ResourceBundleUtil.getString("LanguageText"), ResourceBundleUtil.getString("enLangMenu")), Alert.AlertType.INFORMATION);

        });
        nlMenuItem.setOnAction(e -> {
            ((CheckMenuItem) e.getSource()).setSelected(true);
            if (preferences.get("defaultLanguage", Locale.getDefault().toLanguageTag()).equals(new Locale("nl").toLanguageTag()))
                return;
            deMenuItem.setSelected(false);
            enMenuItem.setSelected(false);
            preferences.put("defaultLanguage", new Locale("nl").toLanguageTag());
            new MessageWindow().showInformation(ResourceBundleUtil.getString("LanguageTitle"), MainWindow.class.getPackage().getImplementationTitle(), String.format(ResourceBundleUtil.getString("LanguageText"), ResourceBundleUtil.getString("nlLangMenu")), Alert.AlertType.INFORMATION);

        });
        log.debug(String.format("Language: %s (%s)", Locale.getDefault().toString().substring(0, 2), Locale.getDefault()));
        // The first check mark follows the first two characters of the default locale, so "de_DE"
        // gives "de"; locales other than de, en and nl leave all three unchecked.
        switch (Locale.getDefault().toString().substring(0, 2)) {

            case "de":
                deMenuItem.setSelected(true);
                break;
            case "en":
                enMenuItem.setSelected(true);
                break;
            case "nl":
                nlMenuItem.setSelected(true);
                break;
            default:
                break;
        }

        preferencesMenu.getItems().add(new SeparatorMenuItem());
        MenuItem aboutmenuitem = new MenuItem(ResourceBundleUtil.getString("AboutMenu"));
        aboutmenuitem.setGraphic(new ImageView(ImageUtils.getImage("icons8-info-bw-32px.png", 16)));
        aboutmenuitem.setOnAction(event -> actionAbout(event));
        preferencesMenu.getItems().add(aboutmenuitem);
        // Only a newly created button is placed in the help group; a refilled one is already in
        // place.
        if (first)
            helpRibbonGroup.getNodes().add(preferencesMenu);
    }

}
