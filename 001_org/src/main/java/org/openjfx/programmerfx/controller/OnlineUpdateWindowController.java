/*
 * Lists firmware versions fetched from a server for one device and flashes a chosen version, or a
 * local file, onto that device. setObject must run first. It stores the device, the root
 * controller, the URL of the version list and the installed version, then builds the list view and
 * the ribbon buttons and calls loadItems. loadItems fetches a semicolon-separated version string
 * and hands it to a background task that zero-pads each entry and marks the installed one.
 * Selecting an entry rebinds the load button to actionLoadUpdatePackage. That method derives local
 * and remote file names per device family, clears old cached files, downloads the new one, asks
 * for confirmation, starts flashing on a worker thread and closes the window. The visibility of
 * loadingIndicator doubles as a busy flag shared by these methods.
 */
package org.openjfx.programmerfx.controller;

import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonTab;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.S88.S88CarIR8;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88SCModule16;
import org.openjfx.devices.S88.S88SCModule8;
import org.openjfx.devices.S88.S88SCModule8P;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.UCon.LoDi10ABooster;
import org.openjfx.devices.UCon.LoDi10ABoosterPlus;
import org.openjfx.devices.UCon.LoDiBooster;
import org.openjfx.devices.UCon.LoDiCVProgrammer;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.devices.UCon.LoDiTrainspeed;
import org.openjfx.devices.UCon.UConModulObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.ConfigApp;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller of the Online-Update Window.
 */
public class OnlineUpdateWindowController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(OnlineUpdateWindowController.class);

	/**
	 * Inline style values used by the cell factory in setObject. The default value is applied to
	 * empty and ordinary cells. The highlighted value marks the installed version. The beta value
	 * is applied as a border colour rather than a background.
	 */
	private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "derive(-fx-base,80%)";
	private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "derive(palegreen, 50%)";
	private static final String BETA_CONTROL_INNER_BACKGROUND = "derive(red, 50%)";

	/**
	 * Created in code rather than injected, and later stacked with loadingIndicator inside vbox by
	 * setObject.
	 */
	private final ListView<String> listView = new ListView<>();
	/**
	 * Backing list of listView; the loader task replaces its contents, while loadItems and the
	 * Escape handler clear it.
	 */
	private final ObservableList<String> listItems = FXCollections.observableArrayList();
	/**
	 * Visible while a list load or a download is under way; loadItems refuses to start while it is
	 * visible.
	 */
	private final ProgressIndicator loadingIndicator = Utils.newProcessIndicator(null);

	/**
	 * Injected container that receives the list and indicator stack.
	 */
	@FXML
	private VBox vbox;

	@FXML
	private BorderPane borderpane;

	/**
	 * Receives the single tab built by createRibbonTabs.
	 */
	@FXML
	private Ribbon ribbon;

	/** Local file */
	private File selectedFile = null;

	/** Root layout controller instance. */
	private RootLayoutController root;

	/** Device object instance. */
	private Object device;

	/** Online update filename. */
	private String fileName = null;

	/** Version string list. */
	private String versionInfo;

	/**
	 * Installed version with every "v" removed, so "v01.02.03" becomes "01.02.03" and can be
	 * matched against the padded strings built in loadItems.
	 */
	private String currentVersion;
	/**
	 * Either the beta label or a "v"-prefixed padded version such as "v01.02.03", set by
	 * actionLoadUpdatePackage and shown in the confirmation dialog.
	 */
	private String newversion;
	private String productName;

	/**
	 * Created in createRibbonTabs; the local-file button exists only in expert mode and stays null
	 * otherwise.
	 */
	private Button ribbonGroupCloseButton;
	private Button ribbonGroupLoadUpdatesButton;
	private Button ribbonGroupLoadLocalFileButton;
	/**
	 * Kept in a field because the flashing Task reads it later on its worker thread; it names a
	 * file inside Reference.DIR_FILES.
	 */
	private String localFilename;
	/**
	 * URL prefix that firmware file paths are appended to, taken once from the root controller.
	 */
	private String downloadPath = null;

	/**
	 * Left empty because all setup needs the device data passed to setObject.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}

	/**
	 * Initializes the online update window after receiving the device object.
	 *
	 * @param device         device {@code Object}
	 * @param opositeOwner   opposite owner {@code Stage}
	 * @param rootController root layout controller instance.
	 * @param fileName       fully qualified url of download firmware
	 * @param productName    product name
	 * @param versionInfo    version info text
	 * @param currentVersion current installed firmware version
	 */
	public void setObject(Object device, Stage opositeOwner, RootLayoutController rootController, String fileName,
			String productName, String versionInfo, String currentVersion) {

		this.device = device;
		this.root = rootController;
		this.productName = productName;

		this.fileName = fileName;
		this.versionInfo = versionInfo;
		// Note that replace removes every "v" in the string, not only a leading one.
		this.currentVersion = currentVersion.replace("v", "");

		// Must be read before any download path is built in actionLoadUpdatePackage.
		downloadPath = root.getDownloadPath();

		// Creates the cache directory that handleDownloadFile lists and saves into and that
		// selectFile opens.
		DirUtil.mkdir(Reference.DIR_FILES);
		log.info(String.format("Current version is (%s) ...", this.currentVersion));

		// setup list
		listView.setPrefSize(200, 250);
		listView.setItems(listItems);

		// listener for enabling and disabling the load button
		listView.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
			// A null selection, for example from clearSelection, leaves the button as it was. A
			// real selection enables it and strips the installed suffix, so "01.02.03 (label)"
			// reaches actionLoadUpdatePackage as "01.02.03".
			if (nv != null) {
				ribbonGroupLoadUpdatesButton.setDisable(false);
				// Replaces the reload action, so the button flashes rather than reloads until
				// Escape binds it back.
				ribbonGroupLoadUpdatesButton.setOnAction(event -> {
					actionLoadUpdatePackage(nv.replace(
							String.format(" (%s)", ResourceBundleUtil.getString("InstalledVersionInfoText")), ""));
				});
			}
		});

		// setup cell factory to highlight the installed and the beta version
		listView.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> param) {
				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						// Cells are reused, so empty cells must reset both their text and their
						// style.
						if (item == null || empty) {
							setText(null);
							setStyle("-fx-control-inner-background: " + DEFAULT_CONTROL_INNER_BACKGROUND + ";");
						} else {
							setText(item);

							// Only loadItems appends a " (" suffix, and it does so only for the
							// entry equal to currentVersion.
							if (item.contains(" (")) {
								// firmware currently installed on device
								setStyle("-fx-control-inner-background: " + HIGHLIGHTED_CONTROL_INNER_BACKGROUND + ";");
							} else if (item.equals(ResourceBundleUtil.getString("BetaFirmwareText"))) {
								// beta firmware
								setStyle("-fx-border-color: " + BETA_CONTROL_INNER_BACKGROUND + ";");
							} else {
								setStyle("-fx-control-inner-background: " + DEFAULT_CONTROL_INNER_BACKGROUND + ";");
							}
						}
					}
				};
			}
		});

		// add key event listener to clear list and reset button to "Check for updates"
		listView.addEventFilter(KeyEvent.KEY_PRESSED, (keyEvent) -> {
			// Reacts only to a plain Escape; any held modifier leaves the key to normal handling.
			if (keyEvent.getCode() == KeyCode.ESCAPE && !keyEvent.isAltDown() && !keyEvent.isControlDown()
					&& !keyEvent.isMetaDown() && !keyEvent.isShiftDown()) {

				// Empties the list and turns the button back into a reload button with its
				// original caption.
				listView.getSelectionModel().clearSelection();
				listView.getItems().clear();
				ribbonGroupLoadUpdatesButton.setOnAction(event -> {
					loadItems(listItems, loadingIndicator);
				});
				ribbonGroupLoadUpdatesButton.setDisable(false);
				ribbonGroupLoadUpdatesButton.setText(ResourceBundleUtil.getString("UpdatesCheckButtonText"));

				// Consumed so that no later handler acts on this Escape press.
				keyEvent.consume();
			}
		});

		// Must start hidden, otherwise the busy check in loadItems would block the first load.
		loadingIndicator.setVisible(false);
		listView.setPrefWidth(Region.USE_COMPUTED_SIZE);
		listView.setPrefHeight(Region.USE_COMPUTED_SIZE);

		// finally setup main vbox/pane
		vbox.setSpacing(10);
		vbox.setPadding(new Insets(10, 10, 10, 10));
		// The StackPane draws the indicator on top of the list.
		vbox.getChildren().add(new StackPane(listView, loadingIndicator));

		// create user interface
		createRibbonTabs();

		// load updates
		if (loadItems(listItems, loadingIndicator)) {
			// loadItems returns true as soon as its background loader has started; the loader's
			// success handler fills the list later.
			if (listItems.size() > 0) {
				ribbonGroupLoadUpdatesButton.setDisable(false);
				ribbonGroupLoadUpdatesButton.setText(ResourceBundleUtil.getString("UpdateFirmwareText"));
			}
		}
	}

	/**
	 * Handles exit button of the online update window.
	 *
	 * @param event action event
	 */
	@FXML
	private void exitButtonOnAction(ActionEvent event) {
		// Fires a close request first so handlers registered on the stage run, then closes it. The
		// event argument is unused, which is why callers pass null.
		Stage stage = (Stage) ribbonGroupCloseButton.getScene().getWindow();
		stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		stage.close();
	}

	/**
	 * Loads update package for selected version.
	 * <p>
	 * Local filename: {product_name}_{device_id}_{major}_{minor}_{subversion}<br>
	 * Download filename: {download_path}{product_name}/{product_name}_{major}_{minor}_{subversion}.hex<br>
	 * Reported firmware version: v{major}.{minor}.{subversion}<br>
	 * Cleanup filename filter: {object_type}_{device_id}
	 *
	 * @param version version {@code String}
	 */
	private void actionLoadUpdatePackage(String version) {
		// For "01.02.03" this yields three parts. The beta label is split too, but its parts are
		// never read.
		String[] versions = version.trim().split("\\.");
		String fileName;

		try {
			// Exact class comparisons, so a subclass matches none of the three family blocks. A
			// device outside all families falls through to closing the window.
			if (device.getClass() == LoDiRektor.class || device.getClass() == LoDiDMXInterface.class
					|| device.getClass() == S88Commander.class || device.getClass() == ShiftCommander.class) {

				DeviceObject obj = (DeviceObject) device;

				if (version.equals(ResourceBundleUtil.getString("BetaFirmwareText"))) {
					// For product "P" and id 5 this gives "P_05_00_00_00"; the beta remote file
					// carries no version.
					localFilename = String.format("%s_%02d_00_00_00", obj.getProductName(), obj.getId());
					fileName = String.format("%s%s/%s.hex", downloadPath, obj.getProductName(), obj.getProductName());
					newversion = version;
				} else {
					// 01.01.01 --> ...._1_1_1
					localFilename = String.format("%s_%02d_%02d_%02d_%02d", obj.getProductName(), obj.getId(),
							Integer.valueOf(versions[0]), Integer.valueOf(versions[1]), Integer.valueOf(versions[2]));
					// Leading zeros are stripped before parsing, and the lookahead keeps a lone
					// zero, so "00" becomes "0". For example, "01.02.10" gives
					// "{downloadPath}P/P_1_2_10.hex".
					fileName = String.format("%s%s/%s_%d_%d_%d.hex", downloadPath, obj.getProductName(),
							obj.getProductName(), Integer.valueOf(versions[0].replaceFirst("^0+(?!$)", "")),
							Integer.valueOf(versions[1].replaceFirst("^0+(?!$)", "")),
							Integer.valueOf(versions[2].replaceFirst("^0+(?!$)", "")));
					// For "1.2.10" this gives "v01.02.10".
					newversion = String.format("v%02d.%02d.%02d", Integer.valueOf(versions[0]),
							Integer.valueOf(versions[1]), Integer.valueOf(versions[2]));
				}

				// The cleanup prefix "{objectType}_{id}" deletes older cached files first. A
				// failed download has already shown an error, so the method returns without
				// closing the window.
				if (!handleDownloadFile(localFilename, fileName, newversion,
						String.format("%s_%02d", obj.getObjectType(), obj.getId()))) {
					return;
				}

				// Nothing is flashed unless the user confirms with OK.
				if (confirmUpdate(obj.getName(), obj.getVersion(), newversion)) {

					Task<Integer> task = new Task<Integer>() {
						@Override
						protected Integer call() throws Exception {
							// These four product ids are flashed through the binary routine and
							// all others through downloadFirmware. Both read the same cached file.
							if (obj.getId() == ProductName.LODI_S88_COMMLX.getValue()
									|| obj.getId() == ProductName.LODI_CON.getValue()
									|| obj.getId() == ProductName.LODI_DMX_INTERFACE.getValue()
									|| obj.getId() == ProductName.LODI_WS28_INTERFACE.getValue()) {
								return obj.downloadBinFirmware(
										new File(Reference.DIR_FILES + File.separator + localFilename)) ? 1 : 0;
							}
							return obj.downloadFirmware(
									new File(Reference.DIR_FILES + File.separator + localFilename)) ? 1 : 0;
						}

						@Override
						protected void succeeded() {
							super.succeeded();

							// After a successful flash of this product, the root controller
							// rescans the network.
							if (obj.getId() == ProductName.LODI_S88_COMMLX.getValue()) {
								obj.getRootController().actionScanNetwork(null, 5000);
							}
						}
					};

					// Flashing runs on its own thread; the 1 or 0 result is not read by succeeded.
					new Thread(task).start();
				}
			}

			// The three family blocks are separate ifs, but their class sets do not overlap, so at
			// most one runs.
			if (device.getClass() == S88CarIR8.class || device.getClass() == S88SCModule8.class
					|| device.getClass() == S88SCModule8P.class || device.getClass() == S88SCModule16.class) {

				S88ModulObject obj = (S88ModulObject) device;

				if (version.equals(ResourceBundleUtil.getString("BetaFirmwareText"))) {
					// The beta scheme matches the block above; only the second remote name
					// assigned is used.
					localFilename = String.format("%s_%02d_00_00_00", obj.getProductName(), obj.getId());
					fileName = String.format("%s%s/firmware.hex", downloadPath, obj.getProductName());
					fileName = String.format("%s%s/%s.hex", downloadPath, obj.getProductName(), obj.getProductName());
					newversion = version;
				} else {
					// 01.01.01 --> ...._1_1_1
					localFilename = String.format("%s_%02d_%02d_%02d_%02d", obj.getObjectType(), obj.getId(),
							Integer.valueOf(versions[0]), Integer.valueOf(versions[1]), Integer.valueOf(versions[2]));
					// In this family the versioned local name begins with the object type, which
					// is also the cleanup prefix.
					fileName = String.format("%s%s/%s_%d_%d_%d.hex", downloadPath, obj.getProductName(),
							obj.getProductName(), Integer.valueOf(versions[0].replaceFirst("^0+(?!$)", "")),
							Integer.valueOf(versions[1].replaceFirst("^0+(?!$)", "")),
							Integer.valueOf(versions[2].replaceFirst("^0+(?!$)", "")));
					newversion = String.format("v%02d.%02d.%02d", Integer.valueOf(versions[0]),
							Integer.valueOf(versions[1]), Integer.valueOf(versions[2]));
				}

				if (!handleDownloadFile(localFilename, fileName, newversion,
						String.format("%s_%02d", obj.getObjectType(), obj.getId()))) {
					return;
				}

				// check for dual bus version, which needs a second firmware file
				if ((device.getClass() == S88SCModule8.class && obj.getId() == ProductName.LODI_8_GBM_BUS.getValue())
						|| (device.getClass() == S88SCModule8P.class
								&& obj.getId() == ProductName.LODI_8_GBM_P_V2.getValue())) {
					// Dual-bus modules need a second file, stored and fetched under the same names
					// with ".2" appended. Only the first file path is passed to downloadFirmware
					// below.
					if (!handleDownloadFile(localFilename + ".2", fileName + ".2", newversion,
							String.format("%s_%02d", obj.getObjectType(), null))) {
						return;
					}
				}

				// This family reports its installed version through getFWVersion.
				if (confirmUpdate(obj.getName(), obj.getFWVersion(), newversion)) {

					Task<Integer> task = new Task<Integer>() {
						@Override
						protected Integer call() throws Exception {
							return obj.downloadFirmware(new File(Reference.DIR_FILES + File.separator + localFilename))
									? 1
									: 0;
						}

						@Override
						protected void succeeded() {
							super.succeeded();

							// try refreshing S88 tree
							try {
								// succeeded runs on the FX thread, so it only marks the tree as
								// loading and sets the status text. The two-second wait and the
								// bus re-read happen on a separate thread, which then marks the
								// tree as loaded.
								obj.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
								obj.getDevice().getStatusBar().setStatus(ResourceBundleUtil.getString("RescanBusMenu"));
								new Thread(() -> {
									try {
										taskDelay(2000);
										obj.getMe().recvS88Bus();
										obj.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}).start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					new Thread(task).start();
				}
			}

			// Devices in this family use two-part versions such as "01.02".
			if (device.getClass() == LoDiBooster.class || device.getClass() == LoDi10ABooster.class
					|| device.getClass() == LoDi10ABoosterPlus.class || device.getClass() == LoDiCVProgrammer.class
					|| device.getClass() == LoDiTrainspeed.class) {

				UConModulObject obj = (UConModulObject) device;

				if (version.equals(ResourceBundleUtil.getString("BetaFirmwareText"))) {
					// For product "P" and id 5 this gives "P_05_00_00", with one zero field fewer
					// than the other families.
					localFilename = String.format("%s_%02d_00_00", obj.getProductName(), obj.getId());
					fileName = String.format("%s%s/firmware.hex", downloadPath, obj.getProductName());
					fileName = String.format("%s%s/%s.hex", downloadPath, obj.getProductName(), obj.getProductName());
					newversion = version;
				} else {
					// 01.01 --> ...._1_1
					localFilename = String.format("%s_%02d_%02d_%02d", obj.getProductName(), obj.getId(),
							Integer.valueOf(versions[0]), Integer.valueOf(versions[1]));
					// For "01.02" this gives "{downloadPath}P/P_1_2.hex".
					fileName = String.format("%s%s/%s_%d_%d.hex", downloadPath, obj.getProductName(),
							obj.getProductName(), Integer.valueOf(versions[0].replaceFirst("^0+(?!$)", "")),
							Integer.valueOf(versions[1].replaceFirst("^0+(?!$)", "")), "");
					// For "1.2" this gives "v01.02".
					newversion = String.format("v%02d.%02d", Integer.valueOf(versions[0]),
							Integer.valueOf(versions[1]));
				}

				if (!handleDownloadFile(localFilename, fileName, newversion,
						String.format("%s_%02d", obj.getObjectType(), obj.getId()))) {
					return;
				}

				if (confirmUpdate(obj.getName(), obj.getVersion(), newversion)) {

					Task<Integer> task = new Task<Integer>() {
						@Override
						protected Integer call() throws Exception {
							return obj.downloadFirmware(new File(Reference.DIR_FILES + File.separator + localFilename))
									? 1
									: 0;
						}

						@Override
						protected void succeeded() {
							// No follow-up refresh is done for this family.
							super.succeeded();
						}
					};

					new Thread(task).start();
				}
			}
			// Closes the window while any started flash thread keeps running; the early returns
			// above leave the window open.
			exitButtonOnAction(null);

		} catch (Exception e) {
			// Covers, for example, a NumberFormatException from a non-numeric version part; the
			// window then stays open.
			log.error(String.format("Unable to load update package. Exception is (%s).", e.getMessage()));
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the calling thread; an interrupt is printed and the sleep simply ends early.
	 */
	private void taskDelay(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when the dialog result is OK.
	 */
	private Boolean confirmUpdate(String name, String currentVersion, String newVersion) {
		Optional<ButtonType> option = new MessageWindow().showConfirm(
				ResourceBundleUtil.getString("ConfirmFirmwareDialogTitle"),
				ResourceBundleUtil.getString("ConfirmFirmwareDialogHeader"), String.format(
						ResourceBundleUtil.getString("ConfirmFirmwareDialogText"), name, currentVersion, newVersion));
		return (option.get() == ButtonType.OK);
	}

	/**
	 * Works like actionLoadUpdatePackage for the same three families, but skips download and
	 * cleanup. It flashes a file the user picks, and the new version is shown as the unknown
	 * label.
	 */
	private void actionLoadLocalFile() {
		try {
			if (device.getClass() == LoDiRektor.class || device.getClass() == LoDiDMXInterface.class
					|| device.getClass() == S88Commander.class || device.getClass() == ShiftCommander.class) {

				DeviceObject obj = (DeviceObject) device;

				// allow user to select local firmware file
				if ((selectedFile = selectFile()) == null) {
					return;
				}

				if (confirmUpdate(obj.getName(), obj.getVersion(), ResourceBundleUtil.getString("label.unknown.text"))) {

					Task<Integer> task = new Task<Integer>() {
						@Override
						protected Integer call() throws Exception {
							// Uses the same product-id split between binary and hex flashing as
							// the online path.
							if (obj.getId() == ProductName.LODI_S88_COMMLX.getValue()
									|| obj.getId() == ProductName.LODI_CON.getValue()
									|| obj.getId() == ProductName.LODI_DMX_INTERFACE.getValue()
									|| obj.getId() == ProductName.LODI_WS28_INTERFACE.getValue())
								return obj.downloadBinFirmware(selectedFile.getAbsoluteFile()) ? 1 : 0;
							return obj.downloadFirmware(selectedFile.getAbsoluteFile()) ? 1 : 0;
						}

						@Override
						protected void succeeded() {
							super.succeeded();

							if (obj.getId() == ProductName.LODI_S88_COMMLX.getValue()) {
								obj.getRootController().actionScanNetwork(null, 5000);
							}
						}
					};

					// Flashing runs off the FX thread, as in the online path.
					new Thread(task).start();
				}
			}

			if (device.getClass() == S88CarIR8.class || device.getClass() == S88SCModule8.class
					|| device.getClass() == S88SCModule8P.class || device.getClass() == S88SCModule16.class) {

				S88ModulObject obj = (S88ModulObject) device;

				// allow user to select local firmware file
				if ((selectedFile = selectFile()) == null) {
					return;
				}

				// The S88 family again reports its installed version through getFWVersion.
				if (confirmUpdate(obj.getName(), obj.getFWVersion(), ResourceBundleUtil.getString("label.unknown.text"))) {

					Task<Integer> task = new Task<Integer>() {
						@Override
						protected Integer call() throws Exception {
							return obj.downloadFirmware(selectedFile.getAbsoluteFile()) ? 1 : 0;
						}

						@Override
						protected void succeeded() {
							super.succeeded();

							// try refreshing S88 tree
							try {
								// Uses the same delayed bus rescan as after an online S88 update.
								obj.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
								obj.getDevice().getStatusBar().setStatus(ResourceBundleUtil.getString("RescanBusMenu"));
								new Thread(() -> {
									try {
										taskDelay(2000);
										obj.getMe().recvS88Bus();
										obj.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}).start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					new Thread(task).start();
				}
			}

			if (device.getClass() == LoDiBooster.class || device.getClass() == LoDi10ABooster.class
					|| device.getClass() == LoDi10ABoosterPlus.class || device.getClass() == LoDiCVProgrammer.class
					|| device.getClass() == LoDiTrainspeed.class) {

				UConModulObject obj = (UConModulObject) device;

				// allow user to select local firmware file
				if ((selectedFile = selectFile()) == null) {
					return;
				}

				if (confirmUpdate(obj.getName(), obj.getVersion(), ResourceBundleUtil.getString("label.unknown.text"))) {

					Task<Integer> task = new Task<Integer>() {
						@Override
						protected Integer call() throws Exception {
							// No success handler is attached for this family.
							return obj.downloadFirmware(selectedFile.getAbsoluteFile()) ? 1 : 0;
						}
					};

					new Thread(task).start();
				}
			}
			// Closes the window as soon as a flash has started, or at once when the device matches
			// no family.
			exitButtonOnAction(null);

		} catch (Exception e) {
			// Only the message is logged here; no stack trace is printed.
			log.error(String.format("Unable to load local update file. Exception is (%s).", e.getMessage()));
		}
	}

	/**
	 * Allows the user to select a local file to load the firmware from.
	 * 
	 * @return selected {@code File}
	 */
	public File selectFile() {
		// Opens in the cache directory where downloaded firmware is stored, with hex, bin and
		// all-files filters.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(new File(Reference.DIR_FILES));
		fileChooser.setTitle(ResourceBundleUtil.getString("SelectFirmwareDialog"));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterHex"), "*.hex"),
				new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterBin"), "*.bin"),
				new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterAll"), "*"));

		// Opened without an owner window; the result is null when the user cancels.
		File selectedFile = fileChooser.showOpenDialog(null);
		return selectedFile;
	}

	/**
	 * Downloads and saves firmware file to local file.
	 *
	 * @param localFilename   local filename {@code String}
	 * @param fileName        download filename {@code String}
	 * @param newversion      new version string {@code String}
	 * @param cleanupPattern  file name filter {@code String}
	 * @return {@code true} if successful, {@code false} if file load failed
	 */
	private boolean handleDownloadFile(String localFilename, String fileName, String newversion,
			String cleanupPattern) {
		// Clears old cached files, downloads fileName into Reference.DIR_FILES under
		// localFilename, and marks the window busy. Returns false, after showing an error dialog,
		// if the download throws.
		log.info(String.format("Download filename is (%s) ...", fileName));

		log.info(String.format("Firmware filename is (%s) ...", localFilename));
		new File(Reference.DIR_FILES + File.separator + localFilename);

		// Each file in the cache directory whose name starts with the pattern is deleted before
		// the new download.
		if (cleanupPattern != null) {
			File dir = new File(Reference.DIR_FILES + File.separator);
			File[] files = dir.listFiles((d, name) -> name.startsWith(cleanupPattern));

			for (File oldfile : files) {
				try {
					log.info(String.format("File (%s) exists. Deleting ...", oldfile.getAbsolutePath()));
					oldfile.delete();
				} catch (Exception e) {
					log.warn(String.format("Unable to delete file (%s). Exception is (%s).", oldfile.getAbsolutePath(),
							e.getMessage()));
				}
			}
		}

		// download firmware to local directory
		try {
			// Saves the response body from the remote URL straight to the local cache path.
			root.getHttpService().getRequestByUrlAndSave(fileName,
					Paths.get(Reference.DIR_FILES + File.separator + localFilename));
		} catch (Exception e) {
			// A beta download failure gets its own message; every other failure uses the generic
			// read-error text.
			String errorText = newversion.equals(ResourceBundleUtil.getString("BetaFirmwareText"))
					? ResourceBundleUtil.getString("FileLoadDialogBetaErrorText")
					: ResourceBundleUtil.getString("FileLoadDialogReadErrorText");
			new MessageWindow().showInformation(
					String.format(ResourceBundleUtil.getString("FileLoadDialogHeader"), newversion),
					MainWindow.class.getPackage().getImplementationTitle(), errorText, Alert.AlertType.ERROR);
			return false;
		}

		// After a successful download, reloading is blocked through the busy flag and the disabled
		// button.
		ribbonGroupLoadUpdatesButton.setDisable(true);
		loadingIndicator.setVisible(true);

		return true;
	}

	/**
	 * Loads the list of available update version numbers from on-line server.
	 *
	 * @param listItems        observable list items
	 * @param loadingIndicator processor indicator
	 * @return {@code true} if update versions are available
	 */
	private boolean loadItems(ObservableList<String> listItems, ProgressIndicator loadingIndicator) {
		// Busy guard: no reload while a list load or a download is marked in progress.
		if (loadingIndicator.isVisible()) {
			return false;
		}

		listItems.clear();

		String versionInfo;

		try {
			// The version list is fetched synchronously on the calling thread. On failure a single
			// placeholder entry is shown and the list is made non-interactive, so it cannot be
			// selected.
			versionInfo = root.getHttpService().getRequestByUrl(fileName, null).replace("\n", "");
		} catch (Exception e) {
			listItems.add(ResourceBundleUtil.getString("message.onlineupdate.no.updates"));
			listView.setMouseTransparent(true);
			listView.setFocusTraversable(false);
			return false;
		}

		// Re-enables interaction that an earlier failed fetch may have turned off.
		listView.setMouseTransparent(false);
		listView.setFocusTraversable(true);

		versionInfo = versionInfo.trim();
		// For example, "1.2.3;1.2.4" splits into two entries.
		String[] versionTab = versionInfo.replace("\n", "").split(";");

		log.info(String.format("Version info is (%s) ...", versionInfo));

		// The button is relabelled for flashing but stays disabled until an entry is selected.
		ribbonGroupLoadUpdatesButton.setText(ResourceBundleUtil.getString("UpdateFirmwareText"));
		ribbonGroupLoadUpdatesButton.setDisable(true);

		// start background list loader task
		root.getStatusBar().setStatus(ResourceBundleUtil.getString("UpdatesLoadText"));
		loadingIndicator.setVisible(true);

		// The handlers registered in the initializer run on the FX thread once call finishes.
		Task listLoader = new Task<List<String>>() {
			{
				setOnSucceeded(workerStateEvent -> {
					// Replaces the whole list. Clearing the selection yields a null selection,
					// which the listener ignores, so the button stays disabled.
					listItems.setAll((Collection<String>) getValue());
					listView.getSelectionModel().clearSelection();
					loadingIndicator.setVisible(false);
					ribbonGroupLoadUpdatesButton.setDisable(true);
				});
				// A failed load is only printed.
				setOnFailed(workerStateEvent -> {
					getException().printStackTrace();
				});
			}

			@Override
			protected List<String> call() throws Exception {
				List<String> loadedItems = new LinkedList<>();
				String ver = null;
				String[] substringVer;

				// Each entry is padded part by part, so "1.2.3" becomes "01.02.03". An entry that
				// does not parse, including an empty one, is logged and skipped.
				for (int i = 0; i < versionTab.length; i++) {
					try {
						substringVer = versionTab[i].split("\\.");
						ver = "";

						for (int j = 0; j < substringVer.length; j++) {
							ver = String.format("%s%02d.", ver, Integer.valueOf(substringVer[j]));
						}
						// Removes the dot appended after the last part.
						ver = ver.substring(0, ver.length() - 1); // remove last dot

						// Matches the entry against the installed version with its "v" removed,
						// and appends the suffix that the cell factory highlights.
						if (ver.equals(currentVersion)) {
							ver += String.format(" (%s)", ResourceBundleUtil.getString("InstalledVersionInfoText"));
						}

						loadedItems.add(ver);
						log.info(String.format("Version (formated): %s", ver));
					} catch (Exception e) {
						log.error(String.format("Unable to convert version string (%s). Exception is (%s).",
								versionTab[i], e.getMessage()));
					}
				}

				// Beta mode appends the beta entry after all numbered versions.
				if (root.getConfigMode().equals(ConfigApp.Mode.BETA)) {
					loadedItems.add(ResourceBundleUtil.getString("BetaFirmwareText"));
				}

				return loadedItems;
			}
		};
		// A daemon thread, so it does not keep the application alive.
		Thread loadingThread = new Thread(listLoader, "list-loader");
		loadingThread.setDaemon(true);
		loadingThread.start();

		return true;
	}

	/**
	 * Creates the ribbon tabs user interface elements.
	 */
	private void createRibbonTabs() {
		// Builds one tab holding a single group of buttons. The load button starts out reloading
		// the list until a selection rebinds it.
		RibbonTab homeTab = new RibbonTab();
		homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));

		RibbonGroup fileRibbonGroup = new RibbonGroup();
		fileRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));

		ribbonGroupLoadUpdatesButton = new Button();
		ribbonGroupLoadUpdatesButton
				.setGraphic(new ImageView(ImageUtils.getImage("icons8-updates-herunterladen-32px.png")));
		ribbonGroupLoadUpdatesButton.setText(ResourceBundleUtil.getString("UpdatesCheckButtonText"));
		ribbonGroupLoadUpdatesButton.setWrapText(true);
		ribbonGroupLoadUpdatesButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupLoadUpdatesButton.setOnAction(event -> {
			loadItems(listItems, loadingIndicator);
		});
		ribbonGroupLoadUpdatesButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LoadUpdatePackageTooltip")));
		fileRibbonGroup.getNodes().add(ribbonGroupLoadUpdatesButton);

		// The local-file button is added only in expert mode.
		if (root.isExpertProperty()) {
			ribbonGroupLoadLocalFileButton = new Button();
			ribbonGroupLoadLocalFileButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-datei-32px.png")));
			ribbonGroupLoadLocalFileButton.setText(ResourceBundleUtil.getString("prompt.onlineupdate.open.localfile"));
			ribbonGroupLoadLocalFileButton.setWrapText(true);
			ribbonGroupLoadLocalFileButton.setContentDisplay(ContentDisplay.TOP);
			ribbonGroupLoadLocalFileButton.setOnAction(event -> {
				actionLoadLocalFile();
			});
			ribbonGroupLoadLocalFileButton
					.setTooltip(new Tooltip(ResourceBundleUtil.getString("online.update.read.localfile.tooltip")));
			fileRibbonGroup.getNodes().add(ribbonGroupLoadLocalFileButton);
		}

		// Opens the root controller's readme view for this window's product name.
		Button ribbonGroupNewsButton = new Button();
		ribbonGroupNewsButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-readme-32px.png")));
		ribbonGroupNewsButton.setText(ResourceBundleUtil.getString("NewsMenu"));
		ribbonGroupNewsButton.setWrapText(true);
		ribbonGroupNewsButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupNewsButton.setOnAction(event -> {
			root.actionShowReadme(event, productName);
		});
		ribbonGroupNewsButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("NewsMenuTooltip")));
		fileRibbonGroup.getNodes().add(ribbonGroupNewsButton);

		// Runs the same close path as exitButtonOnAction.
		ribbonGroupCloseButton = new Button();
		ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
		ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("CloseButtonText"));
		ribbonGroupCloseButton.setWrapText(true);
		ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupCloseButton.setOnAction(event -> {
			exitButtonOnAction(event);
		});
		ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));
		fileRibbonGroup.getNodes().add(ribbonGroupCloseButton);

		homeTab.getRibbonGroups().add(fileRibbonGroup);

		// add tabs to ribbon
		ribbon.getTabs().add(homeTab);
	}
}
