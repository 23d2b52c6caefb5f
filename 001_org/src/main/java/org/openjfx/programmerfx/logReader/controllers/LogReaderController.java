/*
 * Controller for a log-viewer screen. Once it is handed the root layout controller through
 * setObject, it loads a status bar into the bottom of its border pane, builds a ribbon with open,
 * preferences, clear, save and close buttons, and opens the current day's log file. Opening a file
 * parses it on a background Task into a repository keyed by the file's absolute path. When parsing
 * succeeds, it adds a table tab loaded from FXML, whose controller receives this controller, the
 * status bar controller and the file. setObject must run before anything else, because building
 * the ribbon reads the root controller.
 */
package org.openjfx.programmerfx.logReader.controllers;

import com.google.common.eventbus.EventBus;
import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonTab;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.openjfx.devices.DeviceObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.logReader.core.LogEventRepository;
import org.openjfx.programmerfx.logReader.core.Parser;
import org.openjfx.programmerfx.logReader.preferences.PreferencesController;
import org.openjfx.programmerfx.logReader.tools.DirectoryWatchService;
import org.openjfx.programmerfx.logReader.tools.DirectoryWatchServiceFactory;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogReaderController implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(LogReaderController.class);
	@FXML private BorderPane borderPane;
	@FXML private Ribbon ribbon;
	@FXML private Button settingsButton;
	@FXML private TabPane tabPane;
	@FXML private ProgressBar progressBar;

	/**
	 * Assigned in setObject from the loaded StatusBar.fxml. It stays null if that load throws, and
	 * is then passed as null to every tab controller.
	 */
	private StatusBarController statusBarController;
	private RootLayoutController root;
	/**
	 * Taken from the root controller in setObject. createTab's own eventBus parameter shadows this
	 * field, and openFile passes null for it.
	 */
	private EventBus eventBus;
	/**
	 * One chooser is reused across opens, and configureFileChooser resets its title, filter and
	 * starting folder before each dialog.
	 */
	private FileChooser fileChooser = new FileChooser();
	/**
	 * Kept as a field because exitButtonOnAction walks from this button's scene to the stage it
	 * closes.
	 */
	private Button ribbonGroupCloseButton;
	private Button saveButton;
	private Button clearButton;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
	}
		
	/**
	 * Must be called once after FXML injection. It loads the status bar, builds the ribbon (which
	 * needs root), then opens the day's log as a console tab.
	 */
	public void setObject(RootLayoutController root){
		this.root = root;
		eventBus = root.getEventBus();
		//Load status bar
		try {
			FXMLLoader loader = new FXMLLoader();
			Locale locale = Locale.getDefault();
			// Giving the loader the translation bundle lets %key references inside StatusBar.fxml
			// resolve to localized text.
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation",locale));
			loader.setLocation(MainWindow.class.getResource("StatusBar.fxml"));
			AnchorPane statusBar = (AnchorPane) loader.load();
			statusBar.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(), MainWindow.class.getResource("style.css").toExternalForm());
			statusBarController = loader.getController();
			borderPane.setBottom(statusBar);
		} catch (Exception e) {e.printStackTrace();}
		//Create Ribbon Tabs
		createRibbonTabs();
		//Open today's log file in a console tab
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		// Builds ./logs/logFile.<yyyy-MM-dd>.log relative to the working directory, using the
		// platform separator. Passing a non-null name skips the chooser, and the resulting tab is
		// typed CONSOLE.
		openFile("."+ File.separator + "logs" + File.separator+ "logFile." + dateFormatter.format(new Date()) + ".log");
	}
	
	public Button getClearButton() {
		return clearButton;
	}
	
	public Button getSaveButton() {
		return saveButton;
	}
	
	@FXML
	public void openFile(final String filename) {
		File file = null;
		if(filename == null) {
			configureFileChooser(fileChooser);
			final Window window = borderPane.getScene().getWindow();    
			file = fileChooser.showOpenDialog(window);
		}else {
			file = new File(filename);
		}
		if (file != null) {
			final File fs = file;
			// Both repositories are created on the calling thread before parsing begins, so the
			// parser and the later tab find them under these names.
			LogEventRepository.createNewRepository("System");
			LogEventRepository.createNewRepository(file.getAbsolutePath());
			
			// Captured before the task starts; the success handler reads it to log the total load
			// time.
			long start = System.currentTimeMillis();
			Task<Void> task = new Task<Void>() {
				@Override
				protected Void call() {	
					// The log pattern is read from preferences at parse time on the background
					// thread, so a pattern saved in the settings dialog applies to the next file
					// opened.
					Parser parser = new Parser(PreferencesController.getInstance().getCurrentLogPattern());
					parser.getLogEventsFromFile(fs);		
					return null;
				}
	        };
			// Task handlers run on the JavaFX application thread, which is where the new tab must
			// be added to the scene graph.
			task.setOnSucceeded(e -> {
				// The type follows from how the file was chosen. From the chooser (filename null)
				// it is FILE and the tab is titled with the file name; from a given path it is
				// CONSOLE with the localized console title.
				createTab(filename == null ? TabController.Type.FILE : TabController.Type.CONSOLE,fs,  null, null);

				long end = System.currentTimeMillis();
				log.info(String.format("Loaded %s in %d ms.",fs.getAbsolutePath(),(end-start)));
				
				long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				// Divides by 1,000,000, so 52,428,800 bytes in use logs as 52 MB.
				log.debug(String.format("Memory consumption: %d MB",usedMemory/1000000));
			});

			// On failure no tab is created; only the path and the cause are logged.
			task.setOnFailed(e -> {
				log.error(String.format("Failed to load file %s",fs.getAbsolutePath()), task.getException());
			});

			log.info(String.format("Loading file %s ...",file.getAbsolutePath()));
			// Each open starts its own thread, and the caller returns at once while parsing
			// continues.
			new Thread(task).start();
		}     
    }
	
	private void configureFileChooser(final FileChooser chooser) {                                          
        chooser.setTitle(ResourceBundleUtil.getString("SelectLogFileDialog"));
        // setAll replaces the filter list, so repeated opens do not pile up duplicate filters.
        chooser.getExtensionFilters().setAll(new FileChooser.ExtensionFilter("Log", "*.log", "*.txt"));                 
        File preferredFolder = new File(PreferencesController.getInstance().getInitialDir());
        // Falls back to the home directory when the preferred path is missing or is a plain file.
        if(preferredFolder.exists() && preferredFolder.isDirectory()) {
        	chooser.setInitialDirectory(preferredFolder);
        }else {
        	chooser.setInitialDirectory(new File(Reference.DIR_HOME));
        }
    }
	
	@FXML
	public void openSettings() {				
		Dialog<ButtonType> settingsDialog = new Dialog<>();
		settingsDialog.initOwner(borderPane.getScene().getWindow());
		settingsDialog.setTitle(ResourceBundleUtil.getString("PreferencesMenu"));
		
		Locale locale = Locale.getDefault();
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation",locale));
		loader.setLocation(MainWindow.class.getResource("LogReaderSettingsDialog.fxml"));
		try {
			settingsDialog.getDialogPane().setContent((Node)loader.load());
		} catch (IOException e) {
			e.printStackTrace();
			// If the dialog content cannot be loaded, the dialog is never shown.
			return;
		}
		SettingsDialogController settingsDialogController = loader.<SettingsDialogController>getController();
		
		settingsDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		
		// The binding keeps OK disabled for as long as the settings controller reports invalid
		// content.
		settingsDialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
		.bind(settingsDialogController.validContentProperty());
		
		Optional<ButtonType> result = settingsDialog.showAndWait();
		// Cancel and closing the window both leave the preferences unchanged.
		if(result.isPresent() && result.get() == ButtonType.OK) {
			// Save
			settingsDialogController.savePreferences();
		}
	}
	
	/**
	 * The tab itself is the root of LogReaderTableTab.fxml. Its controller is initialised before
	 * the tab is added and selected.
	 */
	private void createTab(TabController.Type type, File file, DeviceObject dev, EventBus eventBus) {
		try {
			Locale locale = Locale.getDefault();
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation",locale));
			Tab tab = new Tab();
			loader.setLocation(MainWindow.class.getResource("LogReaderTableTab.fxml"));
			tab = (Tab) loader.load();
			
			// LOGGING shares the console title with CONSOLE; any other type keeps whatever text
			// the FXML set.
			switch (type) {
			case FILE:
				tab.setText(file.getName());
				break;
			case CONSOLE:
			case LOGGING:
				tab.setText(ResourceBundleUtil.getString("LogReaderConsoleTabText"));
				break;
			default:
				break;
			}
			
			TabController tabController = loader.getController();
			tabController.initData(type,file,this, statusBarController, dev, eventBus);
			tabPane.getTabs().add(tab);
			tabPane.getSelectionModel().select(tab);
			// Closing a tab first asks its controller to remove its table view classes.
			tab.setOnCloseRequest(new EventHandler<Event>() {
				@Override
				public void handle(Event arg0) {
					tabController.removeTableViewClases();
				}
			});
		}catch(Exception e){
			// Any failure while loading or initialising is shown in an exception dialog, and no
			// tab is added.
			new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
		}
	}
	
	@SuppressWarnings("unused")
	private void initDirectoryWatchService(Tab tab, File file) {
		Optional<DirectoryWatchService> dirListener = DirectoryWatchServiceFactory.getDirectoryWatchService(file);
		if(PreferencesController.getInstance().getWatchForDirChanges()) {
			dirListener.ifPresent(directoryWatchService -> directoryWatchService.startWatching());
		}
		tab.setOnCloseRequest(event -> {
			LogEventRepository.removeRepository(file.getAbsolutePath());
	    	dirListener.ifPresent(DirectoryWatchService::stopWatching);
	    	DirectoryWatchServiceFactory.removeWatchedDir(file);
	    });
	}
		
	@FXML
    private void exitButtonOnAction(final ActionEvent event) {
		// Iterates over a copy because removing tabs from the live list during forEach would
		// change it underfoot. A tab with an onClosed handler gets that handler called with a null
		// event instead of being removed here.
		new ArrayList<>(tabPane.getTabs()).forEach(t -> {
			EventHandler<Event> handler = t.getOnClosed();
			if(null != handler) {
				handler.handle(null);
			}else {
				t.getTabPane().getTabs().remove(t);
			}
		});
	    Stage stage = (Stage) ribbonGroupCloseButton.getScene().getWindow();
	    // Firing the close request lets window listeners react before the stage is closed. The
	    // stage is closed on the next line whether or not the event was consumed.
	    stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
	    stage.close();
   }
		
	/**
	 * Relies on root being set, since the preferences button depends on the expert flag.
	 */
	private void createRibbonTabs() {
		// Create Home Ribbon Tab
		RibbonTab homeTab = new RibbonTab();
		homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));

		// Create Controls Ribbon Group
		RibbonGroup buttonRibbonGroup = new RibbonGroup();
		buttonRibbonGroup.setTitle(ResourceBundleUtil.getString("ControlsText"));

		// Create File Ribbon Group
		RibbonGroup fileRibbonGroup = new RibbonGroup();
		fileRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));
	
		Button ribbonGroupOpenButton = new Button();
		ribbonGroupOpenButton.setGraphic(new ImageView(ImageUtils.getImage("icons8_Open_32px_3.png")));
		ribbonGroupOpenButton.setText(ResourceBundleUtil.getString("OpenKey"));
		ribbonGroupOpenButton.setWrapText(true);
		ribbonGroupOpenButton.setContentDisplay(ContentDisplay.TOP);
		// Passing null makes openFile show the chooser, and the result opens as a FILE tab.
		ribbonGroupOpenButton.setOnAction(event -> openFile(null));
		ribbonGroupOpenButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LoadLogfileTooltip")));

		fileRibbonGroup.getNodes().add(ribbonGroupOpenButton);
		
		// The preferences button is only offered when the root controller reports expert mode.
		if(root.isExpertProperty()) {
			Button ribbonGroupPreferencesButton = new Button();
			ribbonGroupPreferencesButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-einstellungen-32px.png")));
			ribbonGroupPreferencesButton.setText(ResourceBundleUtil.getString("PreferencesMenu"));
			ribbonGroupPreferencesButton.setWrapText(true);
			ribbonGroupPreferencesButton.setContentDisplay(ContentDisplay.TOP);
			ribbonGroupPreferencesButton.setOnAction(event -> openSettings());
			ribbonGroupPreferencesButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("PreferencesMenuTooltip")));

			fileRibbonGroup.getNodes().add(ribbonGroupPreferencesButton);
		}
		
		// No action is attached to this button here; other code reaches it through getClearButton.
		clearButton = new Button();
		clearButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ansicht-loeschen-32px.png")));
		clearButton.setText(ResourceBundleUtil.getString("DeleteText"));
		clearButton.setWrapText(true);
		clearButton.setContentDisplay(ContentDisplay.TOP);
		clearButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("clearLogTooltip")));
		
		fileRibbonGroup.getNodes().add(clearButton);
		
		// Like clearButton, it gets no action here and is exposed through getSaveButton.
		saveButton = new Button();
		saveButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-speichern-als-32px.png")));
		saveButton.setText(ResourceBundleUtil.getString("SaveKey"));
		saveButton.setWrapText(true);
		saveButton.setContentDisplay(ContentDisplay.TOP);
		saveButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("saveLogTooltip")));
		
		fileRibbonGroup.getNodes().add(saveButton);
		
		ribbonGroupCloseButton = new Button();
		ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
		ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("CloseButtonText"));
		ribbonGroupCloseButton.setWrapText(true);
		ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupCloseButton.setOnAction(event -> exitButtonOnAction(event));
		ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));
		
		fileRibbonGroup.getNodes().add(ribbonGroupCloseButton);

		// Only the file group is placed on the home tab.
		homeTab.getRibbonGroups().add(fileRibbonGroup);

		ribbon.getTabs().add(homeTab);
	}
}
