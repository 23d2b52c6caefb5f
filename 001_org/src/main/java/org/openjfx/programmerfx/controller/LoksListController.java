/*
 * Shows the lok records of one central of a LoDiCon device in a JavaFX table, with context menu
 * and ribbon actions for the selected rows. setObject must run after FXML injection. It stores the
 * device and central objects and loads the rows. When the device is online, it first fetches
 * missing picture files over FTP on a background service behind a modal loading window. Selection
 * changes call setContextMenu, which rebuilds the context menu and the ribbon group depending on
 * whether the selected row has a picture. The image, delete and copy handlers change records
 * through LoksModel, then mark the device database file as updated and notify the device
 * controller.
 */
package org.openjfx.programmerfx.controller;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import org.apache.commons.io.FileUtils;
import org.openjfx.devices.database.CentralsListObject;
import org.openjfx.devices.database.LoksListObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.devices.director.LoDiConLoksListImageCell;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.CentralType;
import org.openjfx.programmerfx.ftp.FTPConnection;
import org.openjfx.programmerfx.ftp.FTPOperation;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoksListController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(LoksListController.class);

	/**
	 * Chooses the item set setContextMenu builds: ADDIMAGE for a row without a picture,
	 * CHANGEIMAGE for one with a picture, NOSELECT when no row applies, which leaves only the New
	 * and Restore buttons and an empty context menu.
	 */
	private enum menuOperations {
		ADDIMAGE, CHANGEIMAGE, NOSELECT
	}

	;

	/**
	 * Assigned only in setObject; setContextMenu and every menu handler dereference dev, device
	 * and centralData, so they must not run before setObject.
	 */
	LoDiCon dev;
	LoksListObject device;
	CentralsListObject centralList;
	CentralsModel centralData;
	RootLayoutController root;

	@FXML
	private BorderPane borderpane;

	@FXML
	private TableView<LoksModel> lokstable;

	@FXML
	private TableColumn<LoksModel, String> picturecolumn;

	@FXML
	private TableColumn<LoksModel, String> namecolumn;

	@FXML
	private TableColumn<LoksModel, String> addrcolumn;

	@FXML
	private TableColumn<LoksModel, String> decodercolumn;

	@FXML
	private TableColumn<LoksModel, Integer> tachometercolumn;

	@FXML
	private TableColumn<LoksModel, String> maximumcolumn;

	@FXML
	private TableColumn<LoksModel, String> fkeyscolumn;

	@FXML
	private ImageView lokimage;

	/**
	 * Loaded once per controller; setContextMenu reuses addImg, changeImg, removeImg, deleteImg
	 * and copyToImg as context menu graphics, while the ribbon buttons load their own icons on
	 * every call.
	 */
	private Image addImg = ImageUtils.getImage("icons8-link-16px.png", true);
	private Image newImg = ImageUtils.getImage("plus-black-symbol.png", true);
	private Image changeImg = ImageUtils.getImage("refresh-page-option.png", true);
	private Image removeImg = ImageUtils.getImage("remove-symbol.png", true);
	private Image deleteImg = ImageUtils.getImage("trash.png", true);
	private Image copyToImg = ImageUtils.getImage("copy-document.png", true);

	/**
	 * DirUtil.mkdir creates this folder before each picture is stored.
	 */
	private String uploadDirectory = Reference.DIR_HOME + File.separator + "loks"
			+ File.separator + "Upload";
	/**
	 * Per-device JSON log, created in setObject from the device MAC address; it receives a line
	 * for each newly stored picture and the database-updated status after each change.
	 */
	private DatabaseLogFileUtil dblog = null;

	/**
	 * Reassigned on every setContextMenu call, so these only ever hold the buttons of the most
	 * recently built ribbon group.
	 */
	private Button newbutton;
	private Button restorebutton;
	private Button addbutton;
	private Button changebutton;
	private Button removebutton;
	private Button deletebutton;
	private Button copybutton;

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Every row is 60 pixels tall, which leaves room for pictures, since the image upload caps
		// them at 48 pixels high.
		lokstable.setFixedCellSize(60);

		final ObservableList<LoksModel> selectedItems = lokstable.getSelectionModel().getSelectedItems();

		// Each selection change rebuilds the menus for the first selected row; when the selection
		// becomes empty, get(0) throws and the empty catch leaves the previous menus in place.
		selectedItems.addListener(new ListChangeListener<LoksModel>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends LoksModel> change) {
				try {
					final LoksModel lok = (LoksModel) change.getList().get(0);
					// Only a null picture chooses the add-image set; any non-null path, even an
					// empty one, chooses the change/remove set.
					if (lok.getPicture() != null)
						setContextMenu(lok, menuOperations.CHANGEIMAGE);
					else
						setContextMenu(lok, menuOperations.ADDIMAGE);
				} catch (Exception e) {

				}
			}
		});

		// The cell value is the stored picture path string; drawing it is left to
		// LoDiConLoksListImageCell.
		picturecolumn
				.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getPicture()));

		picturecolumn.setCellFactory(p -> new LoDiConLoksListImageCell());
		picturecolumn.setPrefWidth(200);

		// Maps the stored tachometer code to a translated label: 0 default, 1 speed steps, 2 km/h,
		// 3 mph, and any other number the unknown text. For example, 2 shows the TachometerKmhText
		// string.
		StringConverter<Integer> tachometerConverter = new StringConverter<Integer>() {
			@Override
			public String toString(Integer v) {
				if (v != null) {
					switch (v) {
					case 0:
						return ResourceBundleUtil.getString("DefaultText");
					case 1:
						return ResourceBundleUtil.getString("TachometerSpeedStepsText");
					case 2:
						return ResourceBundleUtil.getString("TachometerKmhText");
					case 3:
						return ResourceBundleUtil.getString("TachometerMPHText");
					default:
						return ResourceBundleUtil.getString("TachometerUnknownText");
					}
				}

				// A null code shows as an empty cell rather than the unknown text.
				return "";
			}

			@Override
			public Integer fromString(String name) {
				// Parsing ignores the text and always yields 0, so the converter is only
				// meaningful for display.
				return 0;
			}
		};

		// Text field cells are used so the converter above supplies the shown text.
		tachometercolumn.setCellFactory(TextFieldTableCell.forTableColumn(tachometerConverter));

		// Each row opens the settings editor below the table on a primary-button click; clicks on
		// empty rows are ignored.
		lokstable.setRowFactory(tv -> {
			TableRow<LoksModel> row = new TableRow<LoksModel>();
			row.setOnMouseClicked(event -> {
				if (event.getClickCount() == 1 && (!row.isEmpty())
						&& event.getButton() == MouseButton.PRIMARY) {
					LoksModel rowData = row.getItem();
					onCreateUpdateRecord(rowData);
				}

				if (event.getClickCount() == 2 && (!row.isEmpty())
						&& event.getButton() == MouseButton.PRIMARY) {
					LoksModel rowData = row.getItem();
					onCreateUpdateRecord(rowData);
				}
			});
			return row;
		});
	}

	/**
	 * Wires the controller to its device and central, titles the tab, and fills the table. It must
	 * be called once after initialize, because the selection listener and every handler rely on
	 * the fields set here.
	 */
	public void setObject(LoksListObject device, LoDiCon dev, CentralsModel centralData,
			CentralsListObject centralList) {

		this.dev = dev;
		this.device = device;
		this.centralList = centralList;
		this.centralData = centralData;

		// The tab title is the LoksTabText pattern filled with the central name and SSID; binding
		// the view text keeps the tab in step with later tabNameProperty changes.
		this.device.updateTabName(String.format(ResourceBundleUtil.getString("LoksTabText"),
				this.centralData.getName(), this.centralData.getSSID()));
		this.device.getView().textProperty().bind(this.device.tabNameProperty());

		dblog = new DatabaseLogFileUtil(String.format("./lok_%s.json", dev.getMacAddress()));

		// Rows are fetched for the central id given as a string; the same list instance is later
		// handed to the table.
		final ObservableList<LoksModel> list = this.device
				.getLokItems(String.valueOf(this.centralData.getId()));

		// Online devices get missing pictures downloaded first; offline devices show the rows at
		// once, and picture files that are not present locally are not fetched.
		if (dev.getNetworkStatus().get()) {

			try {

				Service<Void> service = new Service<Void>() {
					@Override
					protected Task<Void> createTask() {
						return new Task<Void>() {
							@Override
							protected Void call() throws Exception {
								// Short pauses before and after the downloads keep the loading
								// window visible even when nothing has to be fetched.
								Thread.sleep(500);

								for (LoksModel s : list) {
									// Only non-empty picture paths are checked. A path such as
									// "Upload/a.png" maps to the local file "./loks/Upload/a.png",
									// and existing files are skipped.
									if (s.getPicture() != null && s.getPicture().length() > 0) {
										String fileName = String.format("./loks/%s", s.getPicture());
										if (new File(fileName).exists())
											log.info(String.format("File (%s) found ...", fileName));
										else {

											log.info(String.format("Get file (%s) ...", fileName));

											// The parent folders of the target file are created
											// before the download; mkdirs returns false when they
											// already exist, so the log line appears only on
											// creation.
											File file = new File(new File(fileName).getParent());
											if (file.mkdirs()) {
												log.info(String.format("Directories (%s) have been successfully created ...",
														file.getAbsolutePath()));
											}

											try {
												// The FTP connection is created on first need and
												// cached on the device, so later files and later
												// tables reuse it.
												if (dev.getFTPConnection() == null)
													dev.setFTPConnection(new FTPConnection(
															dev.getIpAddress(),
															Reference.FTP_DEFAULT_PORT, "lokstore",
															"<FTP_PASSWORD>", dev.getRootController().isExpertProperty()));
												FTPOperation fTPOperation = new FTPOperation(
														dev.getFTPConnection()
																.getConnection());
												// The remote path is the local path with "./" turned
												// into "/", e.g. "./loks/Upload/a.png" becomes
												// "/loks/Upload/a.png".
												fTPOperation.downloadFile(
														fileName.replace("./", "/"), fileName);
											} catch (Exception e) {
												// A failed download is only logged; the loop
												// continues with the next row, so one bad file does
												// not stop the others.
												log.error(String.format(
														"Unable to establish FTP connection to (%s)",
														dev.getIpAddress()));
											}
										}
									}
								}
								Thread.sleep(500);
								return null;
							}
						};
					}
				};

				// The loading window is built before the service starts so the state handlers
				// below can show and close it; it is modal and undecorated, blocking the
				// application while files load.
				FXMLLoader loader = new FXMLLoader();
				Locale locale = Locale.getDefault();
				loader.setResources(
						ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
				loader.setLocation(MainWindow.class.getResource("LoadingWindow.fxml"));
				AnchorPane root = (AnchorPane) loader.load();
				Stage stage = new Stage();
				Scene scene = new Scene(root);
				scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
						MainWindow.class.getResource("style.css").toExternalForm());
				stage.setScene(scene);
				stage.setResizable(false);
				stage.setTitle(ResourceBundleUtil.getString("LoadingText"));
				stage.getIcons().add(ImageUtils.getImage("icon.png", true));
				stage.initModality(Modality.APPLICATION_MODAL);
				stage.initStyle(StageStyle.UNDECORATED);

				// State handlers run on the JavaFX thread, so touching the stage and the table
				// here is allowed.
				service.setOnRunning(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent event) {
						stage.show();
					}
				});

				// The table receives its rows only after the background work ends, whether it
				// succeeded or failed.
				service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent event) {
						stage.close();
						lokstable.setItems(list);
					}
				});

				service.setOnFailed(new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(WorkerStateEvent event) {
						stage.close();
						lokstable.setItems(list);
					}
				});

				// If building the loading window throws, this line is never reached and only the
				// exception dialog appears.
				service.start();

			} catch (Exception ex) {
				new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
						ResourceBundleUtil.getString("ExceptionText"),
						ResourceBundleUtil.getString("ExceptionInfoText"), ex);
			}

		} else
			lokstable.setItems(list);

		// No row is selected yet, so the initial ribbon has only the New and Restore buttons.
		setContextMenu(null, menuOperations.NOSELECT);

	}

	public void close() {
	}

	public BorderPane getBorderPane() {
		return borderpane;
	}

	public TableView<LoksModel> getLokstable() { return this.lokstable; }

	/**
	 * Lets the user pick an image file for each selected row, validates it, and stores it under
	 * ./loks/Upload, resizing it if it is too large. It then saves the row's new picture path,
	 * refreshes the table and menus, and marks the device database as changed. A cancelled chooser
	 * skips that row; a validation error shows a dialog and ends the whole method.
	 */
	private void onAddChangeImageMenuItemClick(ActionEvent event) {

		for (LoksModel loksModel : lokstable.getSelectionModel().getSelectedItems()) {

			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(ResourceBundleUtil.getString("SelectImageDialog"));

			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterPng"),
							"*.png"),
					new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterJpg"),
							"*.jpg"),
					new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterAll"),
							"*"));
			File selectedFile = fileChooser.showOpenDialog(null);

			if (selectedFile != null) {

				// Create the upload directory if necessary
				try {

					DirUtil.mkdir(uploadDirectory);

					log.info(String.format("New file (%s) selected", selectedFile.getAbsolutePath()));
					// Every character outside letters, digits and the listed punctuation is
					// removed, e.g. "my lok (1).png" becomes "mylok1.png".
					String newFileName = selectedFile.getName().replaceAll("[^a-zA-Z0-9-_.]+", "");
					log.info(String.format("File name is (%s) ...", newFileName));

					// Cleaned names longer than 20 characters are rejected, and the method returns
					// without touching any remaining selected rows.
					if (newFileName.length() > 20) {
						new MessageWindow().showInformation(
								ResourceBundleUtil.getString("ErrorText"),
								ResourceBundleUtil.getString("SelectImageDialog"),
								String.format(
										ResourceBundleUtil
												.getString("invalidImageFilenameErrorText"),
										selectedFile.getAbsolutePath()),
								Alert.AlertType.ERROR);
						return;
					}

					// Width and height are read from the decoded image; a file JavaFX cannot
					// decode reports 0, which the next check rejects.
					Image image = new Image(selectedFile.toURI().toString());
					Double x = image.getWidth();
					Double y = image.getHeight();

					if (x == 0 || y == 0) {
						new MessageWindow()
								.showInformation(
										ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil
												.getString("SelectImageDialog"),
								String.format(
										ResourceBundleUtil.getString("invalidImageErrorText"),
										selectedFile.getAbsolutePath()),
								Alert.AlertType.ERROR);
						return;
					}

					// Each dimension is capped on its own: 400x30 becomes 190x30 and 100x100
					// becomes 100x48, and ImageUtils.resize writes the result to the upload
					// folder.
					if ((x > 190.0) || (y > 48.0)) {

						if (x > 190.0)
							x = 190.0;
						if (y > 48.0)
							y = 48.0;

						ImageUtils.resize(selectedFile.getAbsolutePath(),
								String.format("./loks/Upload/%s", newFileName), x.intValue(),
								y.intValue());
						log.info(String.format("New file (%s) with size (%d x %d) created",
								String.format("./loks/%s", newFileName), x.intValue(),
								y.intValue()));

						// Only new or resized files are recorded in the log, as a path relative to
						// ./loks.
						dblog.writeImageLine(String.format("Upload/%s",
								newFileName));

					} else {

						// Images that already fit are copied unchanged unless a file with the same
						// cleaned name is already in the upload folder; in that case the existing
						// file is reused and no log line is written.
						File destFile = new File(
								String.format("./loks/Upload/%s", newFileName));

						if (new File(String.format("./loks/Upload/%s", newFileName)).exists()) {
							log.info(String.format(
									"File (%s) meets requirements (%d x %d) and already exists in inventory",
									selectedFile.getAbsolutePath(), x.intValue(), y.intValue()));
						} else {

							log.info(String.format("New file (%s) meets requirements (%d x %d)",
									selectedFile.getAbsolutePath(), x.intValue(), y.intValue()));

							log.info(String.format("Copy new file (%s) to (%s)",
									selectedFile.getAbsolutePath(), destFile.getAbsolutePath()));
							// The third argument asks Commons IO to keep the source file's
							// modification date on the copy.
							FileUtils.copyFile(selectedFile, destFile, true);

							dblog.writeImageLine(String.format("Upload/%s",
									destFile.getName()));

						}

					}

					log.info(String.format("New image (%s) with size (%d x %d) added",
							String.format("%s", newFileName), x.intValue(), y.intValue()));

					// The row always points at the upload folder copy, whichever branch produced
					// it, and updateLok persists the change.
					loksModel.setPicture(String.format("Upload/%s", newFileName));
					LoksModel.updateLok(loksModel);

					log.info("Refreshing loklist ...");
					lokstable.refresh();
					// The row now has a picture, so the menus switch to the change/remove set.
					setContextMenu(loksModel, menuOperations.CHANGEIMAGE);

					// Update database in device database file
					dblog.writeDatabaseUpdateStatus("1");

					// Update controller with device details
					if (dev.getController() != null)
						dev.getController().updateDatabaseDetails(true, false);

				} catch (Exception ex) {
					new MessageWindow().showException(
							ResourceBundleUtil.getString("ExceptionHeaderText"),
							ResourceBundleUtil.getString("ExceptionText"),
							ResourceBundleUtil.getString("ExceptionInfoText"), ex);
				}

			}
		}
	}

	/**
	 * Asks for confirmation for each selected row, then clears its picture path and persists the
	 * row. The image file itself stays on disk. The menus then switch back to the add-image set,
	 * and the database change is signalled as in the other handlers.
	 */
	private void onRemoveImageMenuItemClick(ActionEvent event) {

		for (LoksModel loksModel : lokstable.getSelectionModel().getSelectedItems()) {

			Optional<ButtonType> option = new MessageWindow().showConfirm(
					ResourceBundleUtil.getString("ConfirmText"),
					ResourceBundleUtil.getString("DeleteText"),
					String.format(ResourceBundleUtil.getString("RemoveImageConfirmText"),
							loksModel.getPicture()));

			if (option.get() == ButtonType.OK) {
				loksModel.setPicture(null);
				LoksModel.updateLok(loksModel);
				lokstable.refresh();
				setContextMenu(loksModel, menuOperations.ADDIMAGE);

				// Update database in device database file
				dblog.writeDatabaseUpdateStatus("1");

				// Update controller with device details
				if (dev.getController() != null)
					dev.getController().updateDatabaseDetails(true, false);

			}
		}

	}

	/**
	 * Deletes each selected row after confirmation, removes it from the table, and recounts the
	 * central's loks to retitle the tree item. It then resets the menus to the no-selection set
	 * and signals the database change.
	 */
	private void onDeleteLokMenuItemClick(ActionEvent event) {
		try {
			// The selection is copied first because removing a row from the table items changes
			// the live selection list while it is being iterated.
			for (LoksModel loksModel : new ArrayList<>(lokstable.getSelectionModel().getSelectedItems())) {

				Optional<ButtonType> option = new MessageWindow().showConfirm(
						ResourceBundleUtil.getString("ConfirmText"),
						ResourceBundleUtil.getString("DeleteText"),
						String.format(ResourceBundleUtil.getString("DeleteLokConfirmText"),
								loksModel.getName(), loksModel.getAddress()));

				if (option.get() == ButtonType.OK) {
					// The record is deleted by id in the store before the row leaves the table, so
					// the recount below sees the new total.
					LoksModel.deleteLokById(Integer.valueOf(loksModel.getId()).toString());
					lokstable.getItems().remove(loksModel);
					lokstable.refresh();

					centralData.setLoks(
							LoksModel.countLoksByCentral(String.valueOf(loksModel.getCentralId())));
					// The tree item title is rebuilt from TreeViewLoksText with the recounted
					// number.
					device.setName(String.format(
							ResourceBundleUtil.getString("TreeViewLoksText"), centralData.getLoks()));

					setContextMenu(null, menuOperations.NOSELECT);

					// Update database in device database file
					dblog.writeDatabaseUpdateStatus("1");

					// Update controller with device details
					if (dev.getController() != null)
						dev.getController().updateDatabaseDetails(true, false);

					log.info(String.format("Lok (%s) with addr (%d) has been successfully deleted",
							loksModel.getName(), loksModel.getAddress()));

				}
			}
		} catch (NoSuchElementException e) {
		}

	}

	/**
	 * Copies each selected row to the central with the given id, unless that central already has a
	 * lok at the same address. After a copy it reports success, recounts, and signals the database
	 * change.
	 */
	private void onCopyToMenuItemClick(ActionEvent event, int id) {

		for (LoksModel loksModel : lokstable.getSelectionModel().getSelectedItems()) {

			CentralsModel central = CentralsModel.searchCentral(Integer.valueOf(id).toString());

			// check if address is already in use
			if (LoksModel.searchLokbyCentral(Integer.valueOf(loksModel.getAddress()).toString(),
					Integer.valueOf(id).toString()) != null) {
				new MessageWindow().showInformation(
						ResourceBundleUtil.getString("ContextMenuCopyToText"), null, String.format(
								ResourceBundleUtil.getString("LokExistsText"), central.getName(),
								loksModel.getName(),
								Integer.valueOf(loksModel.getAddress()).toString()),
						Alert.AlertType.INFORMATION);
				return;
			}

			// The copy runs by row id and target central id, both passed as strings.
			Boolean retBoolean = LoksModel.copyLokWithId(Integer.valueOf(loksModel.getId()).toString(),
					Integer.valueOf(id).toString());

			if (retBoolean) {

				new MessageWindow()
						.showInformation(ResourceBundleUtil.getString("ContextMenuCopyToText"), null,
								String.format(ResourceBundleUtil.getString("LokAddConfirmText"),
										loksModel.getName(),
										Integer.valueOf(loksModel.getAddress()).toString(),
										central.getName(), central.getSSID()),
								Alert.AlertType.INFORMATION);

				// Refresh
				LoksModel.updateLok(loksModel);
				// The recount uses the source row's central, which refreshes this table's count
				// and tree title.
				centralData.setLoks(
						LoksModel.countLoksByCentral(String.valueOf(loksModel.getCentralId())));
				device.setName(String.format(ResourceBundleUtil.getString("TreeViewLoksText"),
						centralData.getLoks()));

				// Update database in device database file
				dblog.writeDatabaseUpdateStatus("1");

				// Update controller with device details
				if (dev.getController() != null)
					dev.getController().updateDatabaseDetails(true, false);

				lokstable.refresh();

			}

		}
	}

	/**
	 * Lets the user pick a backup file, by default a .bak file in the Backup folder, and opens a
	 * restore window for it. The window receives this table so it can work on the shown rows.
	 */
	private void onRestoreRecords(LoksModel loksModel) {

		// Files
		File recordsDir = new File(Reference.DIR_HOME + File.separator + "Backup");
		// The Backup folder is created first so the chooser can open it as its starting folder.
		if (!recordsDir.exists()) {
			recordsDir.mkdirs();
		}

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(ResourceBundleUtil.getString("SelectBackupDialog"));
		fileChooser.setInitialDirectory(recordsDir);

		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterBak"),
						"*.bak"),
				new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterAll"),
						"*"));

		File selectedFile = fileChooser.showOpenDialog(null);

		// A cancelled chooser ends the method without opening any window.
		if (selectedFile == null)
			return;

		try {

			FXMLLoader loader = new FXMLLoader();
			Locale locale = Locale.getDefault();
			loader.setResources(
					ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("RestoreLoksList.fxml"));
			BorderPane root = (BorderPane) loader.load();
			RestoreLoksListController controller = loader.getController();
			controller.setObject(device, dev, centralData, centralList, lokstable, selectedFile,
					root);

			Stage stage = new Stage();
			Scene scene = new Scene(root);
			scene.getStylesheets().addAll(
					MainWindow.class.getResource("root.css").toExternalForm(),
					MainWindow.class.getResource("style.css").toExternalForm());
			stage.setScene(scene);
			stage.setResizable(true);
			stage.setTitle(String.format(ResourceBundleUtil.getString("LokRestoreDialogHeader"),
					selectedFile.getPath().toString()));
			stage.getIcons().add(ImageUtils.getImage("icon.png", true));
			stage.initModality(Modality.APPLICATION_MODAL);
			// show() returns at once; the modal window keeps the rest of the application blocked
			// while the caller continues.
			stage.show();

		} catch (Exception e) {
			// Failures while opening the restore window are printed to the console and shown to the user.
			e.printStackTrace();
			new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
					ResourceBundleUtil.getString("ExceptionText"),
					ResourceBundleUtil.getString("ExceptionInfoText"), e);
		}

	}

	/**
	 * Loads the settings form for one row into the bottom of the border pane, replacing any form
	 * already shown there. A null model is passed by the New button; this controller is handed
	 * over so the form can reach the table.
	 */
	private void onCreateUpdateRecord(LoksModel loksModel) {
		try {
			FXMLLoader loader = new FXMLLoader();
			Locale locale = Locale.getDefault();
			loader.setResources(
					ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
			loader.setLocation(MainWindow.class.getResource("LoksSettings.fxml"));
			AnchorPane root = (AnchorPane) loader.load();
			LoksSettingsController controller = loader.getController();
			controller.setObject(this.device, this.centralData, loksModel, this.dev, this);
			borderpane.setBottom(root);
		} catch (IOException ex) {
			new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
					ResourceBundleUtil.getString("ExceptionText"),
					ResourceBundleUtil.getString("ExceptionInfoText"), ex);
		}
	}

	/**
	 * Creates the table context menu and the ribbon group
	 */
	private void setContextMenu(LoksModel lok, menuOperations op) {

		// A new ribbon group and context menu are built from scratch on each call, and the old
		// ones are replaced. New and Restore are always present; the switch adds the row-specific
		// items.
		RibbonGroup ribbonGroup = new RibbonGroup();
		ribbonGroup.setTitle(ResourceBundleUtil.getString("LokItems"));

		ContextMenu cellMenu = new ContextMenu();

		newbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-plus-mathe-32px.png")));
		newbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LokAddText")));
		newbutton.setText(ResourceBundleUtil.getString("LokAddText"));
		newbutton.setDisable(false);
		newbutton.setOnAction(e -> onCreateUpdateRecord(null));
		newbutton.setWrapText(true);
		newbutton.setContentDisplay(ContentDisplay.TOP);

		ribbonGroup.getNodes().add(newbutton);

		restorebutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-wiederherstellung-32px.png")));
		restorebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LokRestoreTooltip")));
		restorebutton.setText(ResourceBundleUtil.getString("RestoreKey"));
		restorebutton.setDisable(false);
		restorebutton.setOnAction(e -> onRestoreRecords(null));
		restorebutton.setWrapText(true);
		restorebutton.setContentDisplay(ContentDisplay.TOP);

		ribbonGroup.getNodes().add(restorebutton);

		// NOSELECT has no case, so the context menu stays empty and the ribbon keeps only the
		// first two buttons.
		switch (op) {

		case ADDIMAGE:

			MenuItem menuAddItem = new MenuItem();
			menuAddItem.setOnAction((e) -> {
				onAddChangeImageMenuItemClick(e);
			});
			menuAddItem.setText(ResourceBundleUtil.getString("ContextMenuAddImageText"));
			menuAddItem.setGraphic(new ImageView(addImg));

			addbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-link-hinzuf\u00fcgen-32px.png")));
			addbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuAddImageText")));
			addbutton.setText(ResourceBundleUtil.getString("ContextMenuAddImageText"));
			addbutton.setDisable(false);
			// The ribbon button passes a null event; the handler does not read its event, so this
			// behaves like the menu item.
			addbutton.setOnAction(e -> onAddChangeImageMenuItemClick(null));
			addbutton.setWrapText(true);
			addbutton.setContentDisplay(ContentDisplay.TOP);

			ribbonGroup.getNodes().add(addbutton);

			MenuItem menuDeleteItem = new MenuItem();
			menuDeleteItem.setText(ResourceBundleUtil.getString("ContextMenuDeleteLokText"));
			menuDeleteItem.setGraphic(new ImageView(deleteImg));
			menuDeleteItem.setOnAction((e) -> {
				onDeleteLokMenuItemClick(e);
			});

			deletebutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-trash-32px.png")));
			deletebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuDeleteLokText")));
			deletebutton.setText(ResourceBundleUtil.getString("ContextMenuDeleteLokText"));
			deletebutton.setDisable(false);
			deletebutton.setOnAction(e -> onDeleteLokMenuItemClick(e));
			deletebutton.setWrapText(true);
			deletebutton.setContentDisplay(ContentDisplay.TOP);

			ribbonGroup.getNodes().add(deletebutton);

			// The copy-to submenu is only offered when the device has more than one central;
			// otherwise the menu lacks it.
			if (dev.getCentralItems().size() > 1) {

				Menu copyToMenu = new Menu();
				copyToMenu.setText(ResourceBundleUtil.getString("ContextMenuCopyToText"));
				copyToMenu.setGraphic(new ImageView(copyToImg));

				dev.getCentralItems().forEach(d -> {
					// A central is listed only when it is not the current central, is not an S88
					// or Shift commander, and has no lok at the selected row's address.
					if (d.getId() != centralData.getId()
							&& d.getProtocol() != CentralType.S88_COMMANDER.getId()
							&& d.getProtocol() != CentralType.SHIFT_COMMANDER.getId()
							&& LoksModel.searchLokbyCentral(Integer.valueOf(lok.getAddress()).toString(),
									Integer.valueOf(d.getId()).toString()) == null) {
						MenuItem menuCopyItem1 = new MenuItem();
						menuCopyItem1.setOnAction((e) -> {
							onCopyToMenuItemClick(e, d.getId());
						});
						menuCopyItem1.setText(String.format("%s (%s)", d.getName(), d.getSSID()));
						copyToMenu.getItems().add(menuCopyItem1);
					}
				});

				// When every central is filtered out, a placeholder item with no action keeps the
				// submenu from being empty.
				if (copyToMenu.getItems().isEmpty()) {
					MenuItem menuCopyItem = new MenuItem();
					menuCopyItem.setText(ResourceBundleUtil.getString("EmptyText"));
					copyToMenu.getItems().add(menuCopyItem);
				}

				cellMenu.getItems().addAll(menuAddItem, menuDeleteItem, copyToMenu);

			} else {

				cellMenu.getItems().addAll(menuAddItem, menuDeleteItem);

			}

			break;

		case CHANGEIMAGE:

			MenuItem menuChangeItem = new MenuItem();
			menuChangeItem.setOnAction((e) -> {
				onAddChangeImageMenuItemClick(e);
			});
			menuChangeItem.setText(ResourceBundleUtil.getString("ContextMenuChangeImageText"));
			menuChangeItem.setGraphic(new ImageView(changeImg));

			changebutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-verf\u00fcgbare-updates-32px.png")));
			changebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuChangeImageText")));
			changebutton.setText(ResourceBundleUtil.getString("ContextMenuChangeImageText"));
			changebutton.setDisable(false);
			changebutton.setOnAction(e -> onAddChangeImageMenuItemClick(e));
			changebutton.setWrapText(true);
			changebutton.setContentDisplay(ContentDisplay.TOP);

			ribbonGroup.getNodes().add(changebutton);

			MenuItem menuRemoveItem = new MenuItem();
			menuRemoveItem.setText(ResourceBundleUtil.getString("ContextMenuRemoveImageText"));
			menuRemoveItem.setGraphic(new ImageView(removeImg));
			menuRemoveItem.setOnAction((e) -> {
				onRemoveImageMenuItemClick(e);
			});

			removebutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-multiplizieren-32px.png")));
			removebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuRemoveImageText")));
			removebutton.setText(ResourceBundleUtil.getString("ContextMenuRemoveImageText"));
			removebutton.setDisable(false);
			removebutton.setOnAction(e -> onRemoveImageMenuItemClick(e));
			removebutton.setWrapText(true);
			removebutton.setContentDisplay(ContentDisplay.TOP);

			ribbonGroup.getNodes().add(removebutton);

			MenuItem menuDeleteItem1 = new MenuItem();
			menuDeleteItem1.setText(ResourceBundleUtil.getString("ContextMenuDeleteLokText"));
			menuDeleteItem1.setGraphic(new ImageView(deleteImg));
			menuDeleteItem1.setOnAction((e) -> {
				onDeleteLokMenuItemClick(e);
			});

			deletebutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-trash-32px.png")));
			deletebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuDeleteLokText")));
			deletebutton.setText(ResourceBundleUtil.getString("ContextMenuDeleteLokText"));
			deletebutton.setDisable(false);
			deletebutton.setOnAction(e -> onDeleteLokMenuItemClick(e));
			deletebutton.setWrapText(true);
			deletebutton.setContentDisplay(ContentDisplay.TOP);

			ribbonGroup.getNodes().add(deletebutton);

			if (dev.getCentralItems().size() > 1) {

				Menu copyToMenu = new Menu();
				copyToMenu.setText(ResourceBundleUtil.getString("ContextMenuCopyToText"));
				copyToMenu.setGraphic(new ImageView(copyToImg));

				dev.getCentralItems().forEach(d -> {
					if (d.getId() != centralData.getId()
							&& d.getProtocol() != CentralType.S88_COMMANDER.getId()
							&& d.getProtocol() != CentralType.SHIFT_COMMANDER.getId()
							&& LoksModel.searchLokbyCentral(Integer.valueOf(lok.getAddress()).toString(),
									Integer.valueOf(d.getId()).toString()) == null) {
						MenuItem menuCopyItem1 = new MenuItem();
						menuCopyItem1.setOnAction((e) -> {
							onCopyToMenuItemClick(e, d.getId());
						});
						menuCopyItem1.setText(String.format("%s (%s)", d.getName(), d.getSSID()));
						copyToMenu.getItems().add(menuCopyItem1);
					}
				});

				if (copyToMenu.getItems().isEmpty()) {
					MenuItem menuCopyItem = new MenuItem();
					menuCopyItem.setText(ResourceBundleUtil.getString("EmptyText"));
					copyToMenu.getItems().add(menuCopyItem);
				}

				cellMenu.getItems().addAll(menuChangeItem, menuRemoveItem, menuDeleteItem1,
						copyToMenu);

			} else {

				// Without other centrals, the menu holds change, delete and remove, in that order.
				cellMenu.getItems().addAll(menuChangeItem, menuDeleteItem1, menuRemoveItem);

			}

			break;

		}

		// The table's context menu is replaced wholesale, so items from a previous selection never
		// linger.
		lokstable.setContextMenu(cellMenu);

		// The new ribbon group is stored on the device, then the root controller rebuilds the main
		// ribbon tabs from it, so the ribbon follows the current selection.
		device.setRibbonGroup(ribbonGroup);
		dev.getRootController().createMainRibbonTabs(device.getRibbonGroup());

	}
}
