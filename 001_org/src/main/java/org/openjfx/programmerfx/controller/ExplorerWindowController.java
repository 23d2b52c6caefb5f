/*
 * Lists the current server directory in a multi-select table and runs each action (change
 * directory, go up, refresh, download, upload) on a new FTPOperation built around the connection
 * the LoDiCon holds at that moment. The connected flag is changed only on the FX thread through
 * setConnectionProperty; it enables the transfer buttons, and turning it on lists the root
 * directory. Every failure goes to one exception window, and transfer results go to the device's
 * status bar. Login and info dialogs open as modal windows loaded with the translation bundle and
 * the app's stylesheets.
 */
package org.openjfx.programmerfx.controller;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.net.ftp.FTPFile;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.devices.explorer.ExplorerViewObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.ftp.FTPOperation;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * Browses the files of a LoDi-Con over the device's FTP connection and transfers files to and
 * from the PC. The login dialog opens the connection; the device closes it before its own database
 * transfers.
 */
public class ExplorerWindowController implements Initializable {

	/**
	 * Formats file timestamps to the minute for the date column.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Bound, negated, to the transfer buttons' disable property, so they stay disabled until a
	 * connection is reported.
	 */
	private final BooleanProperty connected = new SimpleBooleanProperty(false);
	/**
	 * Set by setObject, which must precede any action; its connection is fetched again for every
	 * operation.
	 */
	private LoDiCon device;

	@FXML private Label pathlabel;
	@FXML private HBox transferbuttons;
	@FXML private TableView<FTPFile> filetable;
	@FXML private TableColumn<FTPFile, String> namecolumn;
	@FXML private TableColumn<FTPFile, Long> sizecolumn;
	@FXML private TableColumn<FTPFile, String> datecolumn;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Directories end in a slash.
		namecolumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getName() + (p.getValue().isDirectory() ? "/" : "")));
		sizecolumn.setCellValueFactory(p -> new ReadOnlyObjectWrapper<>(p.getValue().getSize()));
		// Entries without a timestamp show an empty date instead of failing in format.
		datecolumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getTimestamp() == null ? "" : dateFormat.format(p.getValue().getTimestamp().getTime())));
		// Multiple selection lets one download take several files and directories.
		filetable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// A double click opens a directory.
		filetable.setRowFactory(tv -> {
			TableRow<FTPFile> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				// Single clicks, empty rows and files are ignored; a double click on a directory
				// passes its bare name to changeDirectory.
				if (event.getClickCount() == 2 && !row.isEmpty() && row.getItem().isDirectory()) {
					changeDirectory(row.getItem().getName());
				}
			});
			return row;
		});
		transferbuttons.disableProperty().bind(connected.not());
	}

	/**
	 * A connection the device already holds is used at once.
	 */
	public void setObject(ExplorerViewObject view, LoDiCon device) {
		this.device = device;
		// A null connection leaves the view disconnected, with the buttons disabled and an empty
		// table.
		setConnectionProperty(device.getFTPConnection() != null);
	}

	/**
	 * Called when the device's FTP connection has been opened or closed; may be called from any
	 * thread. A new connection starts in the root directory.
	 */
	public void setConnectionProperty(boolean connected) {
		// The table, label and flag are touched only inside runLater, because callers may be on
		// any thread.
		Platform.runLater(() -> {
			this.connected.set(connected);
			if (connected) {
				changeDirectory("/");
			} else {
				// Clearing on disconnect removes entries that could no longer be acted on.
				filetable.getItems().clear();
				pathlabel.setText("");
			}
		});
	}

	/**
	 * Builds a new operation from the current connection on every call, so a reconnect is picked
	 * up; with no connection the call throws, and every caller's catch shows the error.
	 */
	private FTPOperation operation() throws Exception {
		return new FTPOperation(device.getFTPConnection().getConnection());
	}

	private void showDirectory(FTPOperation op) throws IOException {
		// The label shows the path the server reports, so relative moves such as going up display
		// the real directory.
		String path = op.getCurrentDirPath();
		pathlabel.setText(path);
		// The . and .. entries are dropped from the list; going up is done with the up button.
		filetable.getItems().setAll(op.getListOfFiles(path).stream()
				.filter(f -> !f.getName().equals(".") && !f.getName().equals(".."))
				.collect(Collectors.toList()));
	}

	private void changeDirectory(String dir) {
		try {
			FTPOperation op = operation();
			op.changeDirectory(dir);
			showDirectory(op);
		} catch (Exception e) {
			showError(e);
		}
	}

	@FXML
	private void onUp() {
		try {
			FTPOperation op = operation();
			op.changeToParentDirectory();
			showDirectory(op);
		} catch (Exception e) {
			showError(e);
		}
	}

	@FXML
	private void onRefresh() {
		try {
			showDirectory(operation());
		} catch (Exception e) {
			showError(e);
		}
	}

	@FXML
	private void onDownload() {
		// Takes a fixed copy of the selection before the modal directory dialog opens.
		List<FTPFile> files = List.copyOf(filetable.getSelectionModel().getSelectedItems());
		if (files.isEmpty()) {
			return;
		}
		File dir = new DirectoryChooser().showDialog(filetable.getScene().getWindow());
		// A cancelled dialog returns null and nothing is copied.
		if (dir != null) {
			download(files, dir);
		}
	}

	/**
	 * Copies files and whole directories of the current directory into the local directory.
	 */
	void download(List<FTPFile> files, File localDir) {
		try {
			FTPOperation op = operation();
			boolean ok = true;
			for (FTPFile file : files) {
				if (file.isDirectory()) {
					// The directory is copied under its own name inside localDir; its result is
					// not read, so only file downloads decide the status.
					op.downloadDirectory(file.getName(), localDir.getPath(), file.getName());
				} else {
					// With &= the loop still tries the remaining files after one fails, and ok
					// ends false if any fails; for example, true, false, true gives false.
					ok &= op.downloadFile(file.getName(), new File(localDir, file.getName()).getPath());
				}
			}
			showTransferStatus(ok);
		} catch (Exception e) {
			// An exception ends the loop at that entry; entries already copied stay, and no status
			// is set.
			showError(e);
		}
	}

	@FXML
	private void onUpload() {
		// showOpenMultipleDialog returns null when cancelled.
		List<File> files = new FileChooser().showOpenMultipleDialog(filetable.getScene().getWindow());
		if (files != null) {
			upload(files);
		}
	}

	/**
	 * Copies the local files into the current directory.
	 */
	void upload(List<File> files) {
		try {
			FTPOperation op = operation();
			boolean ok = true;
			for (File file : files) {
				// Each file goes into the current server directory under its local name.
				ok &= op.uploadFile(file.getPath(), file.getName());
			}
			// The listing is refreshed before the status so uploaded files appear even when some
			// failed.
			showDirectory(op);
			showTransferStatus(ok);
		} catch (Exception e) {
			showError(e);
		}
	}

	private void showTransferStatus(boolean ok) {
		// Uploads and downloads share these two status keys.
		device.getStatusBar().setStatus(ResourceBundleUtil.getString(ok ? "DownloadFinishedStatus" : "DownloadFailedStatus"));
	}

	@FXML
	private void onLogin() {
		// The login controller receives this controller and the device.
		this.<LoginWindowController>openDialog("LoginWindow.fxml", ResourceBundleUtil.getString("ConnectionText"), login -> login.setObject(this, device));
	}

	@FXML
	private void onInfo() {
		// The info dialog receives the device's current connection, which may be null.
		this.<InfoWindowController>openDialog("InfoWindow.fxml", ResourceBundleUtil.getString("InfoKey"), info -> info.setConnection(device.getFTPConnection()));
	}

	/**
	 * setup runs after the FXML is loaded and before the stage is shown, so the controller has its
	 * data before the window appears.
	 */
	private <T> void openDialog(String fxml, String title, Consumer<T> setup) {
		try {
			FXMLLoader loader = new FXMLLoader();
			// The bundle is set explicitly because this loader has no parent that passes one, and
			// the fxml text needs it.
			loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", Locale.getDefault()));
			loader.setLocation(MainWindow.class.getResource(fxml));
			Parent root = loader.load();
			setup.accept(loader.getController());
			Stage stage = new Stage();
			Scene scene = new Scene(root);
			scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(), MainWindow.class.getResource("style.css").toExternalForm());
			stage.setScene(scene);
			stage.setTitle(title);
			stage.getIcons().add(ImageUtils.getImage("icon.png", true));
			// Application modality blocks input to every other window until the dialog closes,
			// although show itself returns at once.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setResizable(false);
			stage.show();
		} catch (IOException e) {
			showError(e);
		}
	}

	private void showError(Exception e) {
		new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), e);
	}
}
