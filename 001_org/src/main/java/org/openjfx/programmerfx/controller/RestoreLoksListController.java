/*
 * Shows the loks stored in a backup database file in a table under a ribbon, lets the user filter
 * them, and copies selected loks into the database of the current central station. setObject must
 * run after FXML loading. It attaches the status bar, copies the backup to a unique temp file and
 * points DBUtil's shared database path at that copy. It then loads every lok into dataList, puts
 * the previous path back and deletes the copy. Rows whose address already exists in the live loks
 * table are marked and disabled. Each selection rebuilds the ribbon through setContextMenu, and
 * its restore button inserts the selected loks through insertLok, then reloads the live table and
 * the lok count.
 */
package org.openjfx.programmerfx.controller;

import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.Column;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonItem;
import com.pixelduke.control.ribbon.RibbonTab;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.commons.io.FileUtils;
import org.openjfx.devices.database.CentralsListObject;
import org.openjfx.devices.database.LoksListObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.devices.director.LoDiConLoksListImageCell;
import org.openjfx.devices.director.LoDiConRestoreLoksListActionCell;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.util.DBUtil;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreLoksListController implements Initializable {

    private final static Logger log = LoggerFactory.getLogger(RestoreLoksListController.class);
    /**
     * Holds the database path that was active before setObject switched DBUtil to the temp copy,
     * so it can be put back afterwards; being static, it is shared by every instance of this
     * controller.
     */
    private static String DATABASE_PATH;
    /**
     * Absolute path of the temp copy of the backup; DBUtil points at it only while setObject reads
     * the loks.
     */
    private static String MY_DATABASE_PATH;

    /**
     * Builds a random file path, for example directory "/tmp" and extension " tmp " (trimmed to
     * "tmp") give "/tmp/<random UUID>.tmp"; the random UUID keeps separate copies from sharing one
     * name.
     */
    private static String getUniqueFileName(String directory, String extension) {
        String fileName = MessageFormat.format("{0}.{1}", java.util.UUID.randomUUID(), extension.trim());
        return Paths.get(directory, fileName).toString();
    }

    /**
     * Full, unfiltered list of loks read from the backup; search() builds filtered lists from it
     * and swaps them into the table without changing it.
     */
    private final ObservableList<LoksModel> dataList = FXCollections.observableArrayList();

    @FXML
    private Ribbon ribbon;
    @FXML
    private BorderPane borderpane;
    /*
     * Lok specific gui elements
     */
    @FXML
    private TableView<LoksModel> lokstable;
    @FXML
    private TableColumn<LoksModel, String> picturecolumn;
    @FXML
    private TableColumn<LoksModel, String> namecolumn;
    @FXML
    private TableColumn<LoksModel, Integer> centralcolumn;
    @FXML
    private TableColumn<LoksModel, String> addrcolumn;
    @FXML
    private TableColumn<LoksModel, String> decodercolumn;
    @FXML
    private TableColumn<LoksModel, String> actioncolumn;

    /**
     * Device used after a restore to reload the lok items of the target central.
     */
    private LoDiCon dev;
    /**
     * Tree entry whose name is rewritten with the new lok count after a restore.
     */
    private LoksListObject device;
    private CentralsListObject centralList;
    /**
     * Target central station: its id is written into every inserted lok, and its name and SSID
     * appear in messages and logs.
     */
    private CentralsModel centralData;
    /**
     * Live lok table of the target central; rows of this window are checked against its addresses
     * to find duplicates.
     */
    private TableView<LoksModel> loksView;
    private RootLayoutController root;
    private RibbonTab homeTab;
    /**
     * Set only by setObject, so onMouseClicked, search and the restore and deselect actions need
     * setObject to have run first.
     */
    private RestoreLoksListStatusBarController statusBarController;


    public RestoreLoksListController() {}

    /*
     * Event when user clicked inside table view
     */
    @FXML
    private void onMouseClicked(MouseEvent event) {
        // Reports the selected count against the number of rows now shown, which is the filtered
        // list while a filter is active.
        statusBarController.setStatus(String.format(ResourceBundleUtil.getString("RecordNumberSelectedText"),
                Integer.valueOf(lokstable.getSelectionModel().getSelectedItems().size()).toString(),
                Integer.valueOf(lokstable.getItems().size()).toString()));
        // Update context menu
        for (LoksModel loksModel: lokstable.getSelectionModel().getSelectedItems()) {
            // Each call rebuilds the whole ribbon group, so several selected loks give the same
            // result as one call; with nothing selected the loop does not run and the ribbon keeps
            // its previous buttons.
            setContextMenu(loksModel);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Renders a central id as "name (SSID)" by looking the central up; a failed lookup shows
        // the unknown text and a null id shows an empty cell.
        StringConverter<Integer> centralIdConverter = new StringConverter<Integer>() {
            @Override
            public String toString(Integer v) {
                if (v != null) {
                    try {
                        CentralsModel centralsModel = CentralsModel.searchCentral(Integer.valueOf(v).toString());
                        return String.format("%s (%s)", centralsModel.getName(),
                                centralsModel.getSSID());
                    } catch (Exception e) {
                        return ResourceBundleUtil.getString("TachometerUnknownText");
                    }
                }
                return "";
            }
            @Override
            public Integer fromString(String name) {
                // Editing is not supported, always 0
                return 0;
            }
        };

        centralcolumn.setCellFactory(TextFieldTableCell.forTableColumn(centralIdConverter));
        // The picture and action columns hand their raw strings to custom cells that draw them;
        // the action value is null, an error message, or an icon file name after a successful
        // restore.
        picturecolumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getPicture()));
        picturecolumn.setCellFactory(p -> new LoDiConLoksListImageCell());
        picturecolumn.setPrefWidth(150);
        actioncolumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getAction()));
        actioncolumn.setCellFactory(p -> new LoDiConRestoreLoksListActionCell());

        // Multiple selection lets one restore action copy several loks at once.
        lokstable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Reads lok IDs, ordered by name, from whatever database DBUtil points at when called, then
     * loads each full model with LoksModel.searchLok. An exception stops the loop and is only
     * logged, so the loks read up to then are returned. A failure while disconnecting is shown in
     * a dialog.
     */
    private ObservableList<LoksModel> readLokItems() {
        ObservableList<LoksModel> loks = FXCollections.observableArrayList();
        Connection conn = null;
        String selectStmt = "select `ID` from loks order by name";

        // Loop through database result and add the data to the list
        loks.clear();
        try {
            conn = DBUtil.dbConnect();
            ResultSet results = DBUtil.dbExecuteQuery(selectStmt);
            while (results.next()) {
                LoksModel model;
                model = LoksModel.searchLok(Integer.toString(results.getInt("ID")));
                loks.add(model);
            }
        } catch (Exception e) {
            log.error(String.format("While searching loks, an error (%s) occured", e.getMessage()));
        } finally {
            try {
                DBUtil.dbDisconnect();
            } catch (SQLException e) {
                new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                        ResourceBundleUtil.getString("ExceptionText"),
                        ResourceBundleUtil.getString("ExceptionInfoText"), e);
            }
        }
        return loks;
    }

    /*
     * Following method is used to filter lok data
     */
    @FXML
    private void search() {
        // An empty keyword puts the full dataList back rather than a copy.
        String keyword = filterField.getText();

        if (keyword.equals("")) {
            lokstable.setItems(dataList);
            lokstable.refresh();
        } else {
            ObservableList<LoksModel> filteredData = FXCollections.observableArrayList();

            for (LoksModel loksModel : dataList) {
                // The central is rendered in the same "name (SSID)" form as the central column, so
                // users can filter by the text they see.
                CentralsModel centralsModel = CentralsModel.searchCentral(Integer.valueOf(loksModel.getCentralId()).toString());
                String centralString = String.format("%s (%s)",
                        centralsModel.getName(),
                        centralsModel.getSSID());
                keyword = keyword.toLowerCase();

                // A lok is kept when the keyword is part of its name, its address digits or its
                // central label; for example the keyword "3" matches the addresses 3 and 13 alike.
                if (loksModel.getName().toLowerCase().contains(keyword)) {
                    filteredData.add(loksModel);
                } else if (Integer.valueOf(loksModel.getAddress()).toString().toLowerCase().contains(keyword)) {
                    filteredData.add(loksModel);
                } else if (centralString.toLowerCase().contains(keyword)) {
                    filteredData.add(loksModel);
                }
            }
            // Shows the filtered count against the full count, for example 3 of 20 loks.
            statusBarController.setStatus(String.format(ResourceBundleUtil.getString("RecordNumberSelectedText"),
            Integer.valueOf(filteredData.size()).toString(),
            Integer.valueOf(dataList.size()).toString()));
            // The table gets a new list on each search, so the row selection is not kept across
            // filter changes.
            lokstable.setItems(filteredData);
            lokstable.refresh();
        }
    }

    /**
     * Created in setObject and placed into the ribbon by setContextMenu; search() reads it, so it
     * must exist before any search runs.
     */
    private TextField filterField;
    private File tmpFile = null;
    private DatabaseLogFileUtil dblog = null;

    /**
     * Order matters: the status bar comes first because later steps call setStatus, and the
     * database path is switched only for readLokItems and restored before returning. If the copy
     * fails, a dialog is shown and the loks are still read from the temp path.
     */
    public void setObject(LoksListObject device, LoDiCon dev, CentralsModel centralData,
                          CentralsListObject centralList, TableView<LoksModel> loksview, File file,
                          BorderPane view) {
        this.dev = dev;
        this.device = device;
        this.centralList = centralList;
        this.centralData = centralData;
        this.loksView = loksview;
        // Append status bar
        try {
            // The status bar is loaded with the translation bundle of the default locale and the
            // shared stylesheets, and placed at the bottom of the passed view rather than of
            // borderpane.
            FXMLLoader loader = new FXMLLoader();
            Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

            loader.setLocation(MainWindow.class.getResource("RestoreLoksListStatusBar.fxml"));
            AnchorPane RestoreLoksListStatusBar = (AnchorPane) loader.load();
            RestoreLoksListStatusBar.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                    MainWindow.class.getResource("style.css").toExternalForm());
            RestoreLoksListStatusBarController statusBarController = loader.getController();
            view.setBottom(RestoreLoksListStatusBar);
            this.statusBarController = statusBarController;
        } catch (IOException e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
        }

        // Reading a copy in the system temp directory keeps the backup file itself from being
        // opened by DBUtil.
        tmpFile = new File(getUniqueFileName(System.getProperty("java.io.tmpdir"), "tmp"));
        log.info(String.format("Temp file name is (%s) ...", tmpFile.getAbsolutePath()));

        try {
            FileUtils.copyFile(file, tmpFile);
        } catch (IOException e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
        }
        // Set database
        DATABASE_PATH = DBUtil.getDatabasePath();
        MY_DATABASE_PATH = tmpFile.getAbsolutePath().toString();
        // From here until the path is restored, every DBUtil call in the program uses the temp
        // copy.
        DBUtil.setDatabasePath(MY_DATABASE_PATH);
        // Lets create the log file
        dblog = new DatabaseLogFileUtil(String.format("./lok_%s.json", dev.getMacAddress()));

        ObservableList<LoksModel> lokList = readLokItems();
        for (LoksModel loksModel : lokList) {
            dataList.add(loksModel);
        }

        filterField = new TextField();
        filterField.setTooltip(new Tooltip((ResourceBundleUtil.getString("FilterTextTooltip"))));

        /******************************************************************
         *
         * Event handling and data mapping are done here
         *
         ******************************************************************/
        // Handle filter text search event
        filterField.textProperty().addListener((obs, oldText, newText) -> {
            // Every text change refilters the table.
            search();
        });

        lokstable.setItems(dataList);
        // Rows are reused by the table, so the error style and disabled state are cleared before
        // each item is drawn. A lok without an action is compared by address with every lok of the
        // live table, and a match stores an error text in its action, so the check runs only once
        // per lok. Any row whose lok has an action, an error or the success icon after a restore,
        // is styled as an error and disabled, which also blocks restoring it a second time.
        lokstable.setRowFactory(param -> new TableRow<LoksModel>() {
            @Override
            protected void updateItem(LoksModel item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("error-1");
                setDisable(false);

                if (!empty) {
                    if (item.getAction() == null) {
                        for (LoksModel loksModelView: loksView.getItems()) {
                            if (item.getAddress() == loksModelView.getAddress()) {
                                item.setAction(String.format(ResourceBundleUtil.getString("LokAddrExistErrorText"),
                                        Integer.valueOf(item.getAddress())));
                                log.info(String.format("Lok with address (%s) already exists in central station (%s - %s) ...",
                                        Integer.valueOf(item.getAddress()).toString(),
                                        centralData.getName(),
                                        centralData.getSSID()));
                            }
                        }
                    }
                    if (item.getAction() != null) {
                        getStyleClass().add("error-1");
                        setDisable(true);
                    }
                }
            }
        });
        // Starts with only the search field and quit button, since nothing is selected yet.
        setContextMenu(null);
        this.statusBarController.setStatus(String.format(ResourceBundleUtil.getString("RecordNumberText"),
                Integer.valueOf(lokstable.getItems().size()).toString()));
        // Puts the previous path back, so later inserts through insertLok write to the
        // application's database, not the backup copy.
        DBUtil.setDatabasePath(DATABASE_PATH);
        // the backup copy is no longer read once its loks are in dataList
        FileUtils.deleteQuietly(tmpFile);
    }

    public void close() {    }

    public BorderPane getBorderPane() {
        return borderpane;
    }

    public TableView<LoksModel> getLokstable() {
        return lokstable;
    }

    /**
     * Inserts one lok with all fourteen columns copied from the model, but with the given central
     * id in place of the model's own, which moves the lok to the target central. It returns true
     * when at least one row is inserted. Any exception shows a dialog and returns false. The
     * statement and connection are closed in every case, and errors while closing are only
     * printed.
     */
    private boolean insertLok(LoksModel lok, int central_id) {
        String insertSQL = "INSERT INTO loks (central_id, name, address, decoder, tachometer, maximum, picture, "+
                "loktype, throttle_mode, drive_mode, fkeys, slaves, cvs, uid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = DBUtil.dbConnect();
            log.debug(String.format("Insert statement: (%s)", insertSQL));
            pstmt = conn.prepareStatement(insertSQL);
            pstmt.setInt(1, central_id);
            pstmt.setString(2, lok.getName());
            pstmt.setInt(3, lok.getAddress());
            pstmt.setString(4, lok.getDecoder());
            pstmt.setInt(5, lok.getTachometer());
            pstmt.setDouble(6, lok.getMaximum());
            pstmt.setString(7, lok.getPicture());
            pstmt.setInt(8, lok.getLoktype());
            pstmt.setInt(9, lok.getThrottleMode());
            pstmt.setInt(10, lok.getDriveMode());
            pstmt.setBytes(11, lok.getFkeys());
            pstmt.setBytes(12, lok.getSlaves());
            pstmt.setBytes(13, lok.getCvs());
            pstmt.setInt(14, lok.getUid());

            // executeUpdate returns the number of inserted rows, so 0 means nothing was added.
            return pstmt.executeUpdate() != 0;
        } catch (Exception e) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    ResourceBundleUtil.getString("ExceptionText"),
                    ResourceBundleUtil.getString("ExceptionInfoText"), e);
            return false;
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                DBUtil.dbDisconnect();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Handle restore lok event
     */
    private void onRestoreRecords(ActionEvent event) {
        // Ask user for confirmation
        Optional<ButtonType> option = new MessageWindow().showConfirm(
                ResourceBundleUtil.getString("ConfirmText"),
                ResourceBundleUtil.getString("RestoreKey"),
                String.format(ResourceBundleUtil.getString("LokRestoreConfirmText"),
                        Integer.valueOf(lokstable.getSelectionModel().getSelectedItems().size()).toString(),
                        centralData.getName(),
                        centralData.getSSID()));

        // Check user confirmation
        if (option.get() == ButtonType.OK) {
            // Restore selected loks to central station ...
            for (LoksModel loksModel: lokstable.getSelectionModel().getSelectedItems()) {
                // Each lok is inserted on its own, so a failure is recorded on that row and the
                // loop goes on with the rest.
                try {
                    if (insertLok(loksModel, centralData.getId())) {
                        // Setting an action makes the row factory disable this row on the next
                        // refresh, so the same lok cannot be restored twice.
                        loksModel.setAction("icons8-ok-16px.png");
                        dblog.writeDatabaseUpdateStatus("1");
                        log.warn(String.format("Lok with address (%s) has been successfully added to central station (%s - %s)",
                                Integer.valueOf(loksModel.getAddress()).toString(),
                                centralData.getName(),
                                centralData.getSSID()));
                    } else {
                        loksModel.setAction(String.format(ResourceBundleUtil.getString("LokAddErrorText"),
                                Integer.valueOf(loksModel.getAddress()).toString(),
                                centralData.getName(),
                                centralData.getSSID()));
                        log.warn(String.format("Unable to add lok with address (%s) to central station (%s - %s)",
                                Integer.valueOf(loksModel.getAddress()).toString(),
                                centralData.getName(),
                                centralData.getSSID()));
                    }
                } catch (Exception e) {
                    new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                            ResourceBundleUtil.getString("ExceptionText"),
                            ResourceBundleUtil.getString("ExceptionInfoText"), e);
                }
            }

            /*
             * Reset list ...
             */
            log.info("Refreshing loklist ...");
            // Reloading the live table means later duplicate checks compare against the newly
            // inserted loks as well.
            ObservableList<LoksModel> lokitems = dev.getLokItems(String.valueOf(centralData.getId()));
            loksView.getItems().clear();
            loksView.refresh();
            loksView.setItems(lokitems);
            // Reset loks to new value
            centralData.setLoks(LoksModel.countLoksByCentral(String.valueOf(centralData.getId())));
            device.setName(String.format(ResourceBundleUtil.getString("TreeViewLoksText"),
                    Integer.valueOf(centralData.getLoks())));
            // Remove table selection
            lokstable.getSelectionModel().clearSelection();
            // Reset disabled lok table rows
            lokstable.refresh();
            // Clear lok table context menu
            setContextMenu(null);
            statusBarController.setStatus(String.format(ResourceBundleUtil.getString("RecordNumberText"),
                    Integer.valueOf(lokstable.getItems().size()).toString()));
        }
    }

    /*
     * When user clicks on the quit button this method will be called.
     */
    @FXML
    private void exitButtonOnAction(ActionEvent event) {
        // get a handle to the stage
        Stage stage = (Stage) ((Button) event.getSource()).getScene().getWindow();
        // Closes the whole window that holds the quit button.
        stage.close();
    }

    /*
     * If user clicks deselect all, act on the loks table selections.
     */
    private void onDeselectRecords(ActionEvent event) {
        // Clearing the selection leaves only search and quit in the ribbon and shows the total
        // count again.
        lokstable.getSelectionModel().clearSelection();
        setContextMenu(null);
        statusBarController.setStatus(String.format(ResourceBundleUtil.getString("RecordNumberText"),
                Integer.valueOf(lokstable.getItems().size()).toString()));
    }

    /*
     * Rebuilds the ribbon menu. The restore and deselect buttons are only
     * shown when a lok of the table is selected.
     */
    private void setContextMenu(LoksModel loksModel) {
        // RibbonTab
        if (ribbon != null) {
            // On later calls the first existing tab is cleared and reused; only a ribbon with no
            // tabs gets a new tab.
            if (ribbon.getTabs().size() > 0) {
                ribbon.getTabs().get(0).getRibbonGroups().clear();
            } else {
                homeTab = new RibbonTab();
            }
        }
        homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));

        // add ribbon group
        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(ResourceBundleUtil.getString("RestoreKey"));

        // Restore and deselect are offered only when a lok is given; a null model gives a group
        // with just search and quit.
        if (loksModel != null) {
            //Create and add restore button
            Button restorebutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-wiederherstellung-32px.png")));
            restorebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LokRestoreTooltip")));
            restorebutton.setText(ResourceBundleUtil.getString("RestoreKey"));
            restorebutton.setDisable(false);
            restorebutton.setOnAction(e -> onRestoreRecords(e));
            restorebutton.setWrapText(true);
            restorebutton.setContentDisplay(ContentDisplay.TOP);
            ribbonGroup.getNodes().add(restorebutton);

            //Create and add deselect button
            Button deselectbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-unpin-32px.png")));
            deselectbutton.setText(ResourceBundleUtil.getString("DeselectText"));
            deselectbutton.setDisable(false);
            deselectbutton.setOnAction(e -> onDeselectRecords(e));
            deselectbutton.setWrapText(true);
            deselectbutton.setContentDisplay(ContentDisplay.TOP);
            ribbonGroup.getNodes().add(deselectbutton);
        }

        // Create and add search filter
        Column searchColumn = new Column();
        RibbonItem searchRibbonItem = new RibbonItem();
        searchRibbonItem.setLabel(ResourceBundleUtil.getString("TextSearchLabel"));
        searchRibbonItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-fernglas-16px.png", true)));
        // The same filterField instance is placed again on every rebuild, so the typed filter text
        // survives.
        searchRibbonItem.setItem(filterField);
        searchColumn.getChildren().add(searchRibbonItem);
        ribbonGroup.getNodes().add(searchColumn);

        // Create and add quit button
        Button ribbonGroupCloseButton = new Button();
        ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
        ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("QuitMenuRibbonGroup"));
        ribbonGroupCloseButton.setWrapText(true);
        ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
        ribbonGroupCloseButton.setOnAction(event -> exitButtonOnAction(event));
        ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("QuitMenuTooltip")));
        ribbonGroup.getNodes().add(ribbonGroupCloseButton);

        homeTab.getRibbonGroups().add(ribbonGroup);

        // Keeps the tab from being added twice when the ribbon is rebuilt.
        if (!ribbon.getTabs().contains(homeTab)) {
            ribbon.getTabs().add(homeTab);
        }
    }
}
