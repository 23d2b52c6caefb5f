/*
 * Lets the user load a firmware file through the device's parser, edit the hardware id, version
 * and date kept in a 16-byte info header, and write the file back through the device's encoder. It
 * also reads a JSON list of firmware modules from the config directory into a table. A ribbon
 * button starts a background task that fetches each module's version file and hex image over HTTP,
 * then zips the config's resources and the downloaded files into an offline update package.
 * setObject must be called after initialize, because it supplies the device that parsing,
 * encoding, downloads and the ribbon all use.
 */
package org.openjfx.programmerfx.controller;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.openjfx.devices.FwDevice;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.ConfigModule;
import org.openjfx.programmerfx.models.FwModul;
import org.openjfx.programmerfx.util.DirUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateFWController implements Initializable {

    private final static Logger log = LoggerFactory.getLogger(GenerateFWController.class);

    /**
     * Modules read from the JSON config. The same list becomes the table's items, so changes made
     * through either reference show in the table after a refresh.
     */
    private final ObservableList<FwModul> fwItems = FXCollections.observableArrayList();
    /**
     * Number of firmware bytes the last parse reported. While it is 0 the save button stays
     * disabled, and it limits how much of fwArray is written.
     */
    IntegerProperty arraylen = new SimpleIntegerProperty();
    BooleanProperty isRunning = new SimpleBooleanProperty(false);

    /**
     * Hardware ids offered in the combo box. 0x00 is the unselected value that blocks saving, and
     * the converter below gives each other id its display name.
     */
    ObservableList<Integer> hwOptions = FXCollections.observableArrayList(0x00, 0x09, 0x03, 0x31, 0x32, 0x33, 0x0a, 0x1a,
        0x1b, 0x2a, 0x3a, 0x4a);

    private FwDevice device;
    /**
     * Created anew by each openClicked. saveClicked reads both arrays, which the arraylen binding
     * allows only after a load.
     */
    private byte[] fwArray;
    private byte[] infoArray;

    /**
     * Stays true until the first offline package run. Until then the message column shows nothing.
     */
    private Boolean first = true;
    /**
     * Modules fetched successfully in the current package run. The zip step then adds the number
     * of resource files to it.
     */
    private int count = 0;

    /**
     * Stays null until readJsonFile parses the config. The zip step reads its resource list.
     */
    private ConfigModule configModule = null;

    @FXML
    private ComboBox<Integer> hwcombo;
    @FXML
    private Button openbutton;
    @FXML
    private javafx.scene.control.Label infolabel;
    @FXML
    private Button savebutton;
    @FXML
    private DatePicker datepicker;
    @FXML
    private Spinner<Integer> majorspinner;
    @FXML
    private Spinner<Integer> minorspinner;
    @FXML
    private Spinner<Integer> patchspinner;


    // Controls for table view
    @FXML
    private TableView<FwModul> tableview;

    @FXML
    private javafx.scene.control.TableColumn<FwModul, String> name;

    @FXML
    private javafx.scene.control.TableColumn<FwModul, String> productName;

    @FXML
    private javafx.scene.control.TableColumn<FwModul, String> version;

    @FXML
    private javafx.scene.control.TableColumn<FwModul, String> versionsFileName;

    @FXML
    private javafx.scene.control.TableColumn<FwModul, String> localFileName;

    @FXML
    private javafx.scene.control.TableColumn<FwModul, String> message;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        arraylen.set(0);
        openbutton.setOnAction(e -> openClicked());
        savebutton.setOnAction(e -> saveClicked());
        // Saving is blocked while the hardware id or the major version is 0, or while no firmware
        // has been loaded (arraylen 0).
        savebutton
            .disableProperty()
            .bind(hwcombo.valueProperty().isEqualTo(0x00)
                .or(majorspinner.valueProperty().isEqualTo(0x00)
                    .or(datepicker.valueProperty().isEqualTo(0x00).or(arraylen.isEqualTo(0)))));

        hwcombo.setItems(hwOptions);
        hwcombo.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer v) {
                if (v != null) {
                    switch (v) {
                        case 0x09:
                            return "LoDi-Shift-Commander";
                        case 0x31:
                            return " LoDi-Booster";
                        case 0x32:
                            return " LoDi-Booster 10A";
                        case 0x33:
                            return " LoDi-Trainspeed";
                        case 0x03:
                            return "LoDi-Rektor";
                        case 0x1a:
                            return " LoDi-8-GBM (168)";
                        case 0x1b:
                            return " LoDi-8-GBM (328)";
                        case 0x0a:
                            return "LoDi-S88-Commander";
                        case 0x2a:
                            return " LoDi-RM-16+";
                        case 0x3a:
                            return " LoDi-Car-IR8";
                        case 0x4a:
                            return " LoDi-8-GBM-P";
                        // Ids without a case, 0x00 among them, show the localized unknown-device
                        // text.
                        default:
                            return ResourceBundleUtil.getString("UnknownDeviceText");
                    }
                } else
                    return "";
            }

            @Override
            public Integer fromString(String name) {
                // Typed text is not parsed back: any string maps to 0.
                return 0;
            }
        });

        message.setCellFactory(
            new Callback<>() {
                @Override
                public TableCell<FwModul, String> call(
                    TableColumn<FwModul, String> p) {
                    TableCell<FwModul, String> tc =
                        new TableCell<>() {
                            @Override
                            public void updateItem(String message, boolean empty) {
                                // Text, graphic and tooltip are cleared first because cells are
                                // reused across rows, and empty cells or cells shown before the
                                // first run must not keep an old row's state.
                                super.updateItem(message, empty);
                                TableRow<FwModul> currentRow = getTableRow();
                                setText(null);
                                setGraphic(null);
                                setTooltip(null);

                                try {
                                    if (currentRow != null) {
                                        FwModul item = currentRow.getItem();
                                        if (item != null && first == false) {
                                            setTooltip(new Tooltip(message));
                                            // Valid rows show a progress indicator while running
                                            // and an OK icon when done. Invalid rows show a
                                            // warning icon next to their error text.
                                            if (item.getValid()) {
                                                setText(message);
                                                setTextFill(Color.BLACK);
                                                setGraphic(item.getRunning() ? Utils.newProcessIndicator(16) : new ImageView(ImageUtils.getImage("icons8-ok-24px.png", 16)));
                                            } else {
                                                setText(message);
                                                setTextFill(Color.BLACK);
                                                setGraphic(new ImageView(ImageUtils.getImage("icons8-hohes-risiko-32px.png", 16)));
                                            }
                                        }
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        };
                    tc.setAlignment(Pos.CENTER);
                    return tc;
                }
            });
    }

    public void setObject(FwDevice device) {
        this.device = device;
        infolabel.setText(ResourceBundleUtil.getString("SelectFirmwareDialog"));
        // Starts from today's date, which goes into the header and the file name unless a loaded
        // file supplies its own.
        datepicker.setValue(LocalDate.now());

        // The ribbon tab is created after the module list is read, since it is only added when
        // that list is not empty.
        readJsonFile(Reference.DIR_CONFIG + File.separator + Reference.OFFLINE_UPDATE_CONFIG);
        createRibbonTab();
    }

    private void readJsonFile(String filename) {
        // Without the config file the table stays empty, and createRibbonTab then adds no button.
        if (new File(filename).exists() == false) {
            log.warn(String.format("Unable to find json file (%s). Exiting ...", filename));
            return;
        }

        try {
            // Any failure while reading or parsing the file, or while expanding the fields below,
            // ends in the catch block with an exception dialog.
            configModule = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(filename))), ConfigModule.class);

        for (final FwModul m : configModule.getModule()) {
            // Placeholders are expanded per module. For example, a local name "fw/%id_%name_" with
            // id "7" and name "abc" becomes "fw/7_abc_".
            m.setProductName(m.getProductName().replace("%name", m.getName()));
            m.setVersionsFileName(m.getVersionsFileName().replace("%name", m.getName()));
            m.setLocalFileName(m.getLocalFileName().replace("%id", m.getId()).replace("%name", m.getName()));

            fwItems.add(m);
        }
        tableview.setItems(fwItems);
        tableview.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // The max widths differ only in their factors 15, 15, 8, 25, 25 and 40, which the
        // constrained resize policy uses as the columns' relative shares of the table width.
        name.setMaxWidth( 1f * Integer.MAX_VALUE * 15 ); // 15% width
        productName.setMaxWidth( 1f * Integer.MAX_VALUE * 15 ); // 15% width
        version.setMaxWidth( 1f * Integer.MAX_VALUE * 8); // 8% width
        versionsFileName.setMaxWidth( 1f * Integer.MAX_VALUE * 25 ); // 25% width
        localFileName.setMaxWidth( 1f * Integer.MAX_VALUE * 25); // 25% width
        message.setMaxWidth( 2f * Integer.MAX_VALUE * 20); // 40% width

        tableview.refresh();
        } catch(Exception e) {
            log.warn(String.format("Unable to read json file (%s). Exception is (%s)",filename, e.getMessage()));

            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
        }
    }

    void openClicked() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ResourceBundleUtil.getString("SelectFirmwareDialog"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterLsd"), "*.lsd"),
                new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterHex"), "*.hex"),
                new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterAll"), "*")
        );
        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile == null) return;

        // A fresh 64 KiB image filled with 0xff on each open, so addresses the parser does not
        // write keep that fill value and nothing from an earlier file remains.
        fwArray = new byte[0x10000];
        for (int i = 0; i < fwArray.length; i++) fwArray[i] = (byte) 0xff;

        // The header is zeroed so that infoArray[0] stays 0 when the file carries no header, which
        // skips updating the controls below.
        infoArray = new byte[16];
        for (int i = 0; i < infoArray.length; i++) infoArray[i] = (byte) 0;

        try {
            arraylen.set(device.parse(new FileInputStream(selectedFile), fwArray, infoArray));
        } catch (Exception e) {
            // Nothing of the old file stays to be saved with the reset buffer.
            arraylen.set(0);
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
        }

        // A positive hardware id means the parser filled the header. Bytes 0 to 3 hold the id and
        // the major, minor and patch numbers, bytes 4 and 5 the year's high and low byte, byte 6
        // the month and byte 7 the day. This is the same layout saveClicked writes.
        if (infoArray[0] > 0) {
            hwcombo.getSelectionModel().select(Integer.valueOf(infoArray[0] & 0xff));
            majorspinner.getValueFactory().setValue(infoArray[1] & 0xff);
            minorspinner.getValueFactory().setValue(infoArray[2] & 0xff);
            patchspinner.getValueFactory().setValue(infoArray[3] & 0xff);
            datepicker.setValue(LocalDate.of(((infoArray[4] & 0xff) << 8) + (infoArray[5] & 0xff), infoArray[6] & 0xff, infoArray[7] & 0xff));
        }

        // Also shown after a failed parse, when the byte count is 0.
        infolabel.setText(String.format(ResourceBundleUtil.getString("FwInfoText"), selectedFile.getName(), arraylen.get()));
    }

    void saveClicked() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(ResourceBundleUtil.getString("SelectWriteFirmwareDialog"));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterLsd"), "*.lsd"));
        // The suggested name joins the displayed hardware name, the three version numbers and the
        // date. For example, version 1, 2, 3 gives "<name>_v1_2_3_" followed by the date text and
        // ".lsd".
        fileChooser.setInitialFileName(hwcombo.getConverter().toString(hwcombo.getValue())
            + "_v" + majorspinner.getValue().toString()
            + "_" + minorspinner.getValue().toString()
            + "_" + patchspinner.getValue().toString()
            + "_" + datepicker.getValue().toString().replace('.', '_') + ".lsd");

        File fileToWrite = fileChooser.showSaveDialog(null);

        if (fileToWrite == null) return;

        try (FileOutputStream fstream = new FileOutputStream(fileToWrite)) {
            // The header is rebuilt from the controls at save time, so edits made after loading
            // reach the file. The year is split into a high byte (year >> 8) and a low byte, which
            // openClicked joins again as (high << 8) + low.
            infoArray[0] = (byte) (hwcombo.getValue() & 0xff);            //die Zahl für das Hardware Device
            infoArray[1] = (byte) (majorspinner.getValue() & 0xff); //Versionsnummer
            infoArray[2] = (byte) (minorspinner.getValue() & 0xff);
            infoArray[3] = (byte) (patchspinner.getValue() & 0xff);
            infoArray[4] = (byte) (datepicker.getValue().getYear() >> 8);  //2 byte für das Jahr
            infoArray[5] = (byte) (datepicker.getValue().getYear() & 0xff);
            infoArray[6] = (byte) (datepicker.getValue().getMonthValue() & 0xff);
            infoArray[7] = (byte) (datepicker.getValue().getDayOfMonth() & 0xff);

            // Only the arraylen bytes the parse reported go to the encoder, not the whole 64 KiB
            // buffer.
            byte[] writeArray = new byte[arraylen.get()];
            System.arraycopy(fwArray, 0, writeArray, 0, writeArray.length);

            device.encode(fstream, writeArray, infoArray);
        } catch (Exception e) {
            // A file that could not be written whole is not left behind.
            fileToWrite.delete();
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
        }
    }

    /**
     * Fetches a text file under the download path through the root layout's HTTP service and
     * removes its line breaks. Any exception is logged and turns into null, which the caller
     * treats as a failed step.
     */
    private String downloadFile(String in, File out) {
        try {
            String versionInfo = this.device.getRootLayoutController().getHttpService().getRequestByUrl(
                String.format("%s/%s",device.getRootLayoutController().getDownloadPath(),in), null);
            versionInfo = versionInfo.replace("\n", "");

            return versionInfo;
        } catch (Exception e) {
            log.info(String.format("Unable to download file (%s). Exception is (%s).", in, e.getMessage()));
        }

        return null;
    }

    /**
     * Runs the package build on a worker thread. For each module it marks the row running, fetches
     * the version file, derives a zero-padded version, downloads the hex image to the local file
     * name and counts the successes. Model fields change on the worker thread, and each visible
     * change is followed by a table refresh queued on the FX thread.
     */
    private void onCreateOfflinePackage(final ActionEvent event) {

        // Create a Runnable
        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                // Reset on each run, since the zip step also adds to it.
                count = 0;

                for (int i = 0; i < fwItems.size(); i++) {
                    try {
                        fwItems.get(i).setValid(true);
                        fwItems.get(i).setRunning(true);

                        fwItems.get(i).setMessage(ResourceBundleUtil.getString("message.generatefw.read.version"));
                        Platform.runLater(tableview::refresh);

                        String versionInfo = null;

                        // The version file is fetched from "<product>/<versions file>". A null
                        // result marks the row invalid, and the loop moves on to the next module.
                        if ((versionInfo = downloadFile(String.format("%s/%s", fwItems.get(i).getProductName(), fwItems.get(i).getVersionsFileName()), null)) == null) {
                            // The table's items are fwItems, so this is the same module as
                            // fwItems.get(i).
                            tableview.getItems().get(i).setMessage(ResourceBundleUtil.getString("message.generatefw.read.version.error"));
                            fwItems.get(i).setValid(false);
                            Platform.runLater(tableview::refresh);
                        } else {
                            //
                            // Pause model for ui refresh
                            //
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                // The wrapped interruption is caught by the per-module handler
                                // below, which marks only this module as failed.
                                throw new RuntimeException(e);
                            }

                            versionInfo = versionInfo.trim();
                            // Only the text before the first ';' holds the version. Each dotted
                            // part becomes two digits: "1.2.10;..." gives "01.02.10.", and cutting
                            // the last dot leaves "01.02.10".
                            String[] versionTab = versionInfo.split(";");
                            String[] substringVer = versionTab[0].split("\\."); 
                            String ver = "";
                            for (int j = 0; j < substringVer.length; j++) {
                              ver += String.format("%02d.", Integer.valueOf(substringVer[j]));
                            }
                            ver = ver.substring(0, ver.length() - 1);
                            // A version that an earlier run appended to the local file name is
                            // taken off first.
                            String local = fwItems.get(i).getLocalFileName();
                            if (fwItems.get(i).getVersion() != null) {
                                // For example, local name "fw/abc_01_02" with stored version
                                // "01.02": "01_02" is 5 characters, which leaves "fw/abc_" before
                                // the new version is appended.
                                local = local.substring(0, local.length() - fwItems.get(i).getVersion().replace(".", "_").length());
                            }
                            fwItems.get(i).setVersion(ver);
                            fwItems.get(i).setLocalFileName(String.format("%s%s", local, ver.replace(".", "_")));
                            log.info(String.format("Version info for product (%s) is (%s) ...", fwItems.get(i).getName(),ver));

                            Platform.runLater(tableview::refresh);

                            fwItems.get(i).setMessage(ResourceBundleUtil.getString("message.generatefw.read.file"));
                            device.getRootLayoutController().getStatusBar().setStatus(
                                String.format(ResourceBundleUtil.getString("message.generatefw.read.file"), String.format("%s_%s.hex",
                                fwItems.get(i).getProductName(), versionTab[0].replace(".", "_"))));
                            Platform.runLater(tableview::refresh);
                            // The hex image is fetched from "<product>/<product>_<raw version with
                            // underscores>.hex", so "1.2" gives "abc/abc_1_2.hex". It is saved
                            // under the local file name, which now ends in the padded version.
                            if ((handleDownloadFile(fwItems.get(i).getLocalFileName(), String.format("%s/%s_%s.hex",
                                fwItems.get(i).getProductName(), fwItems.get(i).getProductName(), versionTab[0].replace(".", "_")))) == false) {
                                fwItems.get(i).setMessage(ResourceBundleUtil.getString("message.generatefw.read.file.error"));
                                fwItems.get(i).setValid(false);
                                Platform.runLater(tableview::refresh);
                            } else {
                                //
                                // Pause model for ui refresh
                                //
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }

                                fwItems.get(i).setRunning(false);
                                fwItems.get(i).setMessage("");
                                Platform.runLater(tableview::refresh);
                                // Counted only after the image download has succeeded.
                                count++;
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure, such as non-numeric version text or an interrupted
                        // pause, marks only this row as failed, with the exception message shown.
                        // The loop then continues with the next module.
                        fwItems.get(i).setValid(false);
                        fwItems.get(i).setRunning(false);
                        fwItems.get(i).setMessage(e.getMessage());
                        Platform.runLater(tableview::refresh);
                    }
                }

                // True only when every module was downloaded.
                return count == fwItems.size();
            }
        };

        isRunning.set(true);
        // From now on the message column shows statuses and icons.
        first = false;
        task.setOnSucceeded(
            new EventHandler<>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    isRunning.set(false);

                    // The zip is built only when every module succeeded. A partial run creates no
                    // package and shows no message.
                    if (fwItems.size() == count) {
                        if (createZipFile(Reference.DIR_UPDATES, Reference.UPDATE_FILE)) {
							new MessageWindow().showInformation(ResourceBundleUtil.getString("generatefw.list.title"), MainWindow.class.getPackage().getImplementationTitle(),
    							String.format(ResourceBundleUtil.getString("message.generatefw.zip.create.text"), Reference.DIR_UPDATES + Reference.UPDATE_FILE, count), 
        							Alert.AlertType.INFORMATION);
                        }
                    }
                }
            });

        // run task
        //
        new Thread(task).start();
    }

    /**
     * Writes one archive at dir/zipFile, creating dir first. It holds the config's resource files,
     * named by their relative URL, followed by each module's downloaded file. On any failure it
     * logs, shows the exception and returns false. On success, count has grown by the number of
     * resources, so the success message reports the total number of entries.
     */
    private boolean createZipFile(String dir, String zipFile) {
        String filename = dir + File.separator + zipFile;

        DirUtil.mkdir(dir);

        try {
            log.info(String.format("Create offline update package (%s) ...", filename));
            FileOutputStream fos = new FileOutputStream(filename);
            ZipOutputStream zipOut = new ZipOutputStream(fos);

            // Adding all files to the zip archive
            for (int i = 0; i < configModule.getResources().size(); i++) {
                File fileToZip = new File(configModule.getResources().get(i).getPath());

                log.info(String.format("Adding file (%s) to zip file (%s) ...", fileToZip.getAbsolutePath(), filename));
                FileInputStream fis = new FileInputStream(fileToZip);
                ZipEntry zipEntry = new ZipEntry(configModule.getResources().get(i).getRelativeUrl());
                zipOut.putNextEntry(zipEntry);

                byte[] bytes = new byte[1024];
                int length;
                // read returns -1 only at the end of the file, so the loop copies the whole file
                // in chunks of up to 1024 bytes.
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
                fis.close();
            }
            count += configModule.getResources().size();

            // Adding all firmware files to the zip archive
            for (int i = 0; i < fwItems.size(); i++) {
                File fileToZip = new File(fwItems.get(i).getLocalFileName());

                log.info(String.format("Adding file (%s) to zip file (%s) ...", fileToZip.getAbsolutePath(), filename));
                FileInputStream fis = new FileInputStream(fileToZip);
                // The entry name is the local path as given, so the archive mirrors the local
                // directory layout of the firmware files.
                ZipEntry zipEntry = new ZipEntry(fileToZip.getPath());
                zipOut.putNextEntry(zipEntry);

                byte[] bytes = new byte[1024];
                int length;
                while ((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
                fis.close();
            }

            // Closing the zip stream writes the archive's central directory. Without it the file
            // would not be a readable zip.
            zipOut.close();
            fos.close();

            return true;
        } catch (Exception e) {
            log.error(String.format("Unable to create offline update file (%s). Exception is (%s)", filename, e.getMessage()));

            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"),
                ResourceBundleUtil.getString("ExceptionInfoText"), e);
        }

        return false;
    }

    /**
     * Saves the download path joined with fileName to localFilename through the HTTP service. It
     * returns true when that call returned without an exception, and false after logging one.
     */
    private boolean handleDownloadFile(String localFilename, String fileName) {
        log.info(String.format("Download filename is (%s) ...", fileName));
        log.info(String.format("Firmware filename is (%s) ...", localFilename));

        try {
            device.getRootLayoutController().getHttpService().getRequestByUrlAndSave(
                device.getRootLayoutController().getDownloadPath() + fileName,
                Paths.get(localFilename));

            return true;
        } catch (Exception e) {
            log.error(String.format("Unable to download file (%s). Exception is (%s).", fileName, e.getMessage()));
        }

        return false;
    }

    /**
     * Adds a ribbon group titled with the device's display name. It holds one button that starts
     * the offline package build and is handed to both the device and the root layout. Nothing is
     * added when no modules were loaded.
     */
    private void createRibbonTab() {
        if (fwItems.isEmpty()) return;

        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(device.getDisplayName());

        JFXButton ribbonGroupReadButton = new JFXButton();
        ribbonGroupReadButton.setWrapText(true);
        ribbonGroupReadButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupReadButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-updates-herunterladen-32px.png")));
        ribbonGroupReadButton.setText(ResourceBundleUtil.getString("prompt.generatefw.package.update"));
        ribbonGroupReadButton.setOnAction(event -> onCreateOfflinePackage(event));
        ribbonGroup.getNodes().add(ribbonGroupReadButton);

        device.setRibbonGroup(ribbonGroup);
        device.getRootLayoutController().createMainRibbonTabs(ribbonGroup, this);
    }
}
