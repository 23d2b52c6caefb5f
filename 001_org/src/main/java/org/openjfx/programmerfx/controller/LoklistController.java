/*
 * Drives the locomotive list view: a table of DccItem records, an address field with a protocol
 * chooser for new entries, a dashboard pane for the selected loco, and ribbon buttons plus a table
 * context menu whose contents follow the current state. setObject must run after initialize,
 * because it supplies the DCC device that loads the stored records into the table and that every
 * edit handler writes the whole list back to. Selecting a row, committing a cell edit or typing a
 * valid unused address calls setContextMenu with SELECT or NEW, which rebuilds the ribbon group
 * and hands it to the device. Most of these paths also rebuild the dashboard through populateView.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXComboBox;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.LokType;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.SpeedSteps;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.DccRecord;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoklistController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(LoklistController.class);
    private final Tooltip tooltip = new Tooltip();
    /**
     * Backing list of the table, set in setObject. It is also the list passed whole to
     * device.writeDccRecords after each add, delete or edit, so the stored records always mirror
     * its current contents.
     */
    private final ObservableList<DccItem> dccItems = FXCollections.observableArrayList();
    /**
     * The 16px images are shared by the context menu items; the ribbon buttons load their own 32px
     * images on each rebuild instead.
     */
    private final Image changeImg = ImageUtils.getImage("icons8-datei-bearbeiten-16px.png", true);
    private final Image deleteImg = ImageUtils.getImage("trash.png", true);
    private final Image throttleImg = ImageUtils.getImage("icons8-tacho-16px.png", true);
    /**
     * Shown together with protocolComboBox in hbox only while the typed address is valid and
     * unused; addProtocolChoiseBox adds and removes the pair together.
     */
    private final Label protocolLabel = new Label(ResourceBundleUtil.getString("ProtocolLabel"));

    @FXML
    private HBox hbox;
    @FXML
    private SplitPane splitpane;
    @FXML
    private BorderPane borderpane;
    @FXML
    private VBox vbox;
    @FXML
    private TextField dccaddress;
    @FXML
    private TableView<DccItem> loktable;
    @FXML
    private TableColumn<DccItem, String> addr;
    @FXML
    private TableColumn<DccItem, String> name;
    @FXML
    private TableColumn<DccItem, Integer> protocol;
    @FXML
    private TableColumn<DccItem, Integer> speedsteps;

    /**
     * Null until setObject runs; every edit commit, selection and setContextMenu call dereferences
     * it, so none of them may fire before then.
     */
    private DCC device;
    private Button newbutton;
    private Button selectbutton;
    private Button deletebutton;
    private Button lokbutton;
    /**
     * Raw combo box holding protocol codes 1 to 3 as Integer values, shown through
     * protocolConverter; callers cast the selected item back to Integer.
     */
    private JFXComboBox protocolComboBox;

    /**
     * Chooses the ribbon layout: NEW when a valid, unused address is typed, SELECT when a row is
     * selected, NOSELECT when neither holds.
     */
    private enum menuOperations {
        NEW, SELECT, NOSELECT;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tooltip.setText(ResourceBundleUtil.getString("DccAddrInputText"));
        // The address column text depends on the row's protocol. An MFX loco at address 5 with UID
        // 0x1A2B shows "5 (00001A2B)". A DCC loco above 127 shows getBaseAddr() first and the
        // address in parentheses. Anything else shows just the address.
        addr.setCellValueFactory(t -> {
            SimpleObjectProperty<String> property = new SimpleObjectProperty<>();
            if (t.getValue().getProtocol() == LokType.LOK_MFX.getType()) {
                property.setValue(String.format("%d (%08X)", t.getValue().getAddr(), t.getValue().getUid()));
            } else if (t.getValue().getProtocol() == LokType.LOK_DCC.getType() && t.getValue().getAddr() > 127) {
                property.setValue(String.format("%d (%d)", t.getValue().getBaseAddr(), t.getValue().getAddr()));
            } else {
                property.setValue(String.valueOf(t.getValue().getAddr()));
            }
            return property;
        });
        name.setCellFactory(TextFieldTableCell.forTableColumn());
        // Writes the new name into the edited row, persists the whole list and rebuilds the ribbon
        // and dashboard so the dashboard title, which includes the name, is current.
        name.setOnEditCommit(new EventHandler<CellEditEvent<DccItem, String>>() {
            @Override
            public void handle(CellEditEvent<DccItem, String> t) {
                ((DccItem) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setName(t.getNewValue());
                device.writeDccRecords(dccItems);
                /*
                 * Remove dashboard and build a new one
                 */
                vbox.getChildren().clear();
                setContextMenu(((DccItem) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())), menuOperations.SELECT);
                populateView(((DccItem) t.getTableView().getItems().get(t.getTablePosition().getRow())));
            }
        });
        // Maps protocol codes 0 to 3 to LokType names; null gives an empty string, and any other
        // code falls out of the switch to the unknown name.
        StringConverter<Integer> protocolConverter = new StringConverter<Integer>() {
            @Override
            public String toString(Integer v) {
                if (v != null) {
                    switch (v) {
                        case 0:
                            return LokType.LOK_UNKNOWN.getName();
                        case 1:
                            return LokType.LOK_DCC.getName();
                        case 2:
                            return LokType.LOK_MOT.getName();
                        case 3:
                            return LokType.LOK_MFX.getName();
                    }
                } else {
                    return "";
                }
                return LokType.LOK_UNKNOWN.getName();
            }

            @Override
            public Integer fromString(String name) {
                return (LokType.valueOf(name).getType());
            }
        };
        // The table cells offer code 0 as well, so an unknown protocol can be shown and chosen
        // there, while the new-entry chooser below offers only 1 to 3.
        ObservableList<Integer> protlist = FXCollections.observableArrayList(0, 1, 2, 3);
        protocolComboBox = new JFXComboBox(FXCollections.observableArrayList(1, 2, 3));
        protocolComboBox.setPrefWidth(120);
        protocolComboBox.setConverter(protocolConverter);
        // Index 0 holds code 1, so new entries start with code 1, which the converter shows as the
        // DCC name.
        protocolComboBox.getSelectionModel().select(0);
        // Rerunning the address check on a protocol change matters because the duplicate test
        // compares address and protocol together. An address taken by a DCC loco becomes free when
        // MFX is picked.
        protocolComboBox.getSelectionModel().selectedIndexProperty().addListener(
                (ov, old_val, new_val) -> {
                    checkDccInput(dccaddress);
                });
        protocolLabel.setPadding(new Insets(5, 0, 0, 5));
        protocol.setCellFactory(ComboBoxTableCell.forTableColumn(protocolConverter, protlist));
        protocol.setCellValueFactory(cellData -> cellData.getValue().protocolProperty().asObject());
        // After the protocol changes, the row has to be redrawn, because the address column
        // formats its text from the protocol. The refresh and the dashboard rebuild are queued
        // with runLater so they run after the table finishes the commit.
        protocol.setOnEditCommit(new EventHandler<CellEditEvent<DccItem, Integer>>() {
            @Override
            public void handle(CellEditEvent<DccItem, Integer> t) {
                ((DccItem) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setProtocol(t.getNewValue());
                device.writeDccRecords(dccItems);
                //We have to refresh the changes
                Platform.runLater(() -> {
                    loktable.refresh();
                    vbox.getChildren().clear();
                    setContextMenu(((DccItem) t.getTableView().getItems().get(
                            t.getTablePosition().getRow())), menuOperations.SELECT);
                    populateView(((DccItem) t.getTableView().getItems().get(t.getTablePosition().getRow())));
                });
            }
        });

        // Maps indexes 0 to 4 to the 14, 27, 28, 126 and 128 step values; null gives an empty
        // string and any other integer falls back to the 28 step text.
        StringConverter<Integer> speedstepsConverter = new StringConverter<Integer>() {
            @Override
            public String toString(Integer v) {
                if (v != null) {
                    switch (v) {
                        case 0:
                            return String.valueOf(SpeedSteps.steps14.getValue());
                        case 1:
                            return String.valueOf(SpeedSteps.steps27.getValue());
                        case 2:
                            return String.valueOf(SpeedSteps.steps28.getValue());
                        case 3:
                            return String.valueOf(SpeedSteps.steps126.getValue());
                        case 4:
                            return String.valueOf(SpeedSteps.steps128.getValue());
                    }
                } else {
                    return "";
                }
                return String.valueOf(SpeedSteps.steps28.getValue());
            }

            @Override
            public Integer fromString(String name) {
                return 0;
            }
        };
        ObservableList<Integer> speedstepslist = FXCollections.observableArrayList(0, 1, 2, 3, 4);
        speedsteps.setCellFactory(ComboBoxTableCell.forTableColumn(speedstepsConverter, speedstepslist));
        speedsteps.setCellValueFactory(cellData -> cellData.getValue().speedStepsProperty().asObject());
        speedsteps.setOnEditCommit(new EventHandler<CellEditEvent<DccItem, Integer>>() {
            @Override
            public void handle(CellEditEvent<DccItem, Integer> t) {
                ((DccItem) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())).setSpeedSteps(t.getNewValue());
                device.writeDccRecords(dccItems);
                /*
                 * Remove dashboard and build a new one
                 */
                vbox.getChildren().clear();
                setContextMenu(((DccItem) t.getTableView().getItems().get(
                        t.getTablePosition().getRow())), menuOperations.SELECT);
                populateView(((DccItem) t.getTableView().getItems().get(t.getTablePosition().getRow())));
            }
        });

        // Offer only the speed steps supported by the row's protocol
        speedsteps.setCellFactory(t -> {
            // Each edit rebuilds the choice list from the row's protocol. MOT offers 14, 27 and
            // 28, DCC offers 14, 28, 126 and 128, and MFX offers only 126. Any other code leaves
            // the list empty.
            return new ComboBoxTableCell(speedstepslist) {
                @Override
                public void startEdit() {
                    // Assumes editing starts only on a filled row, since the row item is read
                    // without a null check.
                    DccItem currentRow = (DccItem) getTableRow().getItem();
                    getItems().clear();
                    if (currentRow.getProtocol() == LokType.LOK_MOT.getType()) {
                        getItems().add(SpeedSteps.steps14.getValue());
                        getItems().add(SpeedSteps.steps27.getValue());
                        getItems().add(SpeedSteps.steps28.getValue());
                    } else if (currentRow.getProtocol() == LokType.LOK_DCC.getType()) {
                        getItems().add(SpeedSteps.steps14.getValue());
                        getItems().add(SpeedSteps.steps28.getValue());
                        getItems().add(SpeedSteps.steps126.getValue());
                        getItems().add(SpeedSteps.steps128.getValue());
                    } else if (currentRow.getProtocol() == LokType.LOK_MFX.getType()) {
                        getItems().add(SpeedSteps.steps126.getValue());
                    }
                    // Clearing the selection fires the selection listener with null, which it
                    // ignores, so the dashboard is cleared here by hand and stays empty during the
                    // edit.
                    loktable.getSelectionModel().clearSelection();
                    vbox.getChildren().clear();
                    super.startEdit();
                }
            };
        });
    }

    public ObservableList<DccItem> getDccItems() {
        return dccItems;
    }

    /**
     * Stores the device, wires the input and selection handlers, then loads the stored records
     * into the table. It has to follow initialize, because it uses the injected table and text
     * field.
     */
    public void setObject(DCC device_) {
        device = device_;
        /*
         * Set Dcc active if the device protocol is 1
         */
        if (device.getLoDiRektor().getProtocol() == 1) {
            device.setDccActive(true);
        }
        loktable.setItems(dccItems);
        // Escape is skipped on release because the press handler has already emptied the field,
        // and checking again would run the emptied field through checkDccInput.
        dccaddress.setOnKeyReleased(e -> {
            if (e.getCode() != KeyCode.ESCAPE) {
                checkDccInput(dccaddress);
            }
        });
        dccaddress.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                dccaddress.setText("");
                addProtocolChoiseBox(false);
                dccaddress.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), false);
            }
        });
        // A null new value, as after clearSelection, is ignored here; paths that clear the
        // selection reset the dashboard and ribbon themselves. A real selection hides the
        // new-entry chooser, empties the address field and makes the row the device's current
        // item.
        loktable.getSelectionModel().selectedItemProperty().addListener(
                (o, ov, nv) -> {
                    if (nv != null) {
                        addProtocolChoiseBox(false);
                        dccaddress.setText("");
                        setContextMenu(nv, menuOperations.SELECT);
                        device.setDccItem(nv);
                        populateView(nv);
                    }
                });
        //Workarund to clear selection if an empty cell is hit
        loktable.setRowFactory(tv -> {
            TableRow<DccItem> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (row.isEmpty()) {
                    loktable.getSelectionModel().clearSelection();
                    loktable.refresh();
                    vbox.getChildren().clear();
                    setContextMenu(null, menuOperations.NOSELECT);
                }
            });
            return row;
        });

        // Items are added after setItems, so the table shows them directly. The list is then
        // written straight back to the device before the ribbon starts in the NOSELECT state.
        loktable.getItems().clear();
        for (DccRecord r : device.readDccRecords().getLoks()) {
            loktable.getItems().add(r.getItem());
        }
        device.writeDccRecords(dccItems);
        loktable.refresh();
        setContextMenu(null, menuOperations.NOSELECT);
    }

    public TableView getLoktable() {
        return loktable;
    }

    /**
     * Returns true only when the text is a number from 1 to 10239 and no record already has that
     * address with the protocol selected in the chooser. Only then are the chooser and NEW ribbon
     * shown. The check reads dccaddress itself, whatever field is passed.
     */
    private Boolean checkDccInput(TextField w) {
        Boolean booleanDccAddress
                = DataValidation.textNumericRange(dccaddress, null,
                        String.format(ResourceBundleUtil.getString("DccInvalidAddrErrorText")), 1, 10239);
        if (!booleanDccAddress) {
            addProtocolChoiseBox(false);
            setContextMenu(null, menuOperations.NOSELECT);
            return false;
        }
        // Duplicate test. With a DCC loco at address 3 stored, typing 3 while DCC is selected
        // marks the field with the error pseudo-class and tooltip. Choosing MFX instead passes.
        for (int i = 0; i < dccItems.size(); i++) {
            if ((dccItems.get(i).getAddr() == Integer.valueOf(dccaddress.getText()))
                    && (dccItems.get(i).getProtocol() == (Integer) protocolComboBox.getSelectionModel().getSelectedItem())) {
                setContextMenu(null, menuOperations.NOSELECT);
                dccaddress.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), true);
                dccaddress.setTooltip(
                        new Tooltip(ResourceBundleUtil.getString("DccAddrExistErrorText")));
                return false;
            }
        }
        addProtocolChoiseBox(true);
        setContextMenu(null, menuOperations.NEW);
        dccaddress.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), false);
        return true;
    }

    /**
     * The label and combo box are added or removed as a pair, and the contains test on the label
     * keeps repeated calls from adding them twice or removing them when absent.
     */
    private void addProtocolChoiseBox(Boolean enable) {
        if (enable == true) {
            if (!hbox.getChildren().contains(protocolLabel)) {
                hbox.getChildren().add(protocolLabel);
                hbox.getChildren().add(protocolComboBox);
            }
        } else {
            if (hbox.getChildren().contains(protocolLabel)) {
                hbox.getChildren().remove(protocolLabel);
                hbox.getChildren().remove(protocolComboBox);
            }
        }
    }

    /**
     * Public entry for adding a record from elsewhere. A record matching an existing address and
     * protocol is not added; a timestamped message goes to the task list of the CV programming
     * controller instead. Otherwise the list is saved and the table redrawn.
     */
    public void addRecord(DccItem item) {
        LocalDateTime now = LocalDateTime.now();

        for (int i = 0; i < getDccItems().size(); i++) {
            if ( getDccItems().get(i).getAddr() == item.getAddr()
                    && getDccItems().get(i).getProtocol() == item.getProtocol()) {
                TaskModel task = new TaskModel();
                task.setMessage(
                        String.format("%s: %s",
                                Reference.formatter.format(now),
                                String.format(ResourceBundleUtil.getString("LokAddrExistErrorText"), item.getAddr())));
                device.getLoDiRektor().getCvProgInstance().getController().getTasks().add(task);
                return;
            }
            
        }
        dccItems.add(item);
        device.writeDccRecords(dccItems);
        loktable.refresh();
    }

    /**
     * Builds a record from the typed address and chosen protocol, named as the protocol name
     * followed by the address. Default speed steps are 126 for MFX, 27 for MOT and 28 for all
     * others.
     */
    private void onCreateRecord() {
        DccItem lok = new DccItem();
        lok.setAddr(Integer.valueOf(dccaddress.getText()));
        lok.setName(String.format("%s %d",
                ProtocolName.getProtcol((Integer) protocolComboBox.getSelectionModel().getSelectedItem()),
                Integer.valueOf(dccaddress.getText())));
        lok.setProtocol((Integer) protocolComboBox.getSelectionModel().getSelectedItem());
        if (lok.getProtocol() == LokType.LOK_MFX.getType()) {
            lok.setSpeedSteps(SpeedSteps.steps126.getValue());
        } else if (lok.getProtocol() == LokType.LOK_MOT.getType()) {
            lok.setSpeedSteps(SpeedSteps.steps27.getValue());
        } else {
            lok.setSpeedSteps(SpeedSteps.steps28.getValue());
        }
        dccItems.add(lok);
        // Selecting the new record fires the selection listener, which hides the chooser, switches
        // the ribbon to SELECT and builds the dashboard for it before the list is saved.
        loktable.getSelectionModel().select(lok);
        device.writeDccRecords(dccItems);
        dccaddress.setText("");
    }

    /**
     * Asks for a new MFX UID for each selected record, prefilled with the current one as eight hex
     * digits, and ignores input that is not exactly eight hex digits.
     */
    private void onSelectRecord() {
        // Change the MFX UID of the selected loco
        for (DccItem item : loktable.getSelectionModel().getSelectedItems()) {
            String newUid = new MessageWindow().showTextInput(
                    ResourceBundleUtil.getString("loklist.uid.update.dialog.header"),
                    ResourceBundleUtil.getString("loklist.uid.update.dialog.title"),
                    String.format("%08X", item.getUid()));
            if ((newUid != null) && (newUid.length() == 8) && newUid.matches("[0-9A-Fa-f]{8}")) {
                // BigInteger parses the full unsigned range, and intValue keeps the low 32 bits.
                // "FFFFFFFF" becomes -1, which formats back as FFFFFFFF.
                BigInteger bi = new BigInteger(newUid, 16);
                item.setUid(bi.intValue());
                log.info(String.format("MFX UID (%08X) has been changed for addr (%d) ...", item.getUid(), item.getAddr()));
                device.writeDccRecords(dccItems);
                // The UID is already saved in the list before the device call, so a false result
                // from setLocoID only logs a warning and does not roll back the change.
                if (!device.getLoDiRektor().setLocoID(item)) {
                    log.warn(String.format("Unable to set loco id for addr (%s) and UID (%08X).", item.getAddr(), item.getUid()));
                }
                loktable.refresh();
                //If a dashboard already exist build a new one
                vbox.getChildren().clear();
                setContextMenu(item, menuOperations.SELECT);
                populateView(item);
                
            } else {
                log.info(String.format("Invalid MFX UID! No change for addr (%d) ...", item.getAddr()));
            }

        }
    }

    private void onDeleteRecord(ActionEvent event) {
        // The selection is copied first, because removing an item from dccItems changes the
        // table's selected items while they are being walked.
        for (DccItem item : new ArrayList<>(loktable.getSelectionModel().getSelectedItems())) {
            Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("ConfirmText"),
                    ResourceBundleUtil.getString("DeleteText"),
                    String.format(ResourceBundleUtil.getString("DeleteLokConfirmText"), item.getName(), item.getAddr()));
            if (option.get() == ButtonType.OK) {
                dccItems.remove(item);
                device.writeDccRecords(dccItems);
                loktable.refresh();
                log.info(String.format("Lok (%s) with addr (%d) has been successfully deleted", item.getName(), item.getAddr()));
            }
        }
    }

    private void onLokControl(ActionEvent event) {
        try {
            // Opens a throttle through the root layout controller for each selected record. A
            // NoSuchElementException thrown on the way ends the loop with no message.
            for (DccItem item : loktable.getSelectionModel().getSelectedItems()) {
                device.getLoDiRektor().getRootLayoutController().createNewThrottleMenuItem(device.getLoDiRektor(), item);
                log.info(String.format("Loco control has been created for lok (%s) with addr (%d) ...", item.getName(), item.getAddr()));
            }
        } catch (NoSuchElementException e) {
        }
    }

    /**
     * Loads dashboard.fxml with the Translation bundle for the default locale and replaces the
     * vbox content with it. The dashboard gets the device and a title made from the record's name
     * and address. An IOException is only printed, which leaves the vbox empty.
     */
    private void populateView(DccItem dccItem) {
        try {
            final Locale locale = Locale.getDefault();
            final FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("dashboard.fxml"));
            /*
             * Load the dashboard.fxml
             */
            final AnchorPane root = (AnchorPane) loader.load();
            final DashboardController dashboardController = loader.getController();
            /*
             * Clear out the vbox and add our new interface.
             */
            vbox.getChildren().clear();
            vbox.getChildren().add(root);
            /*
             * wiring up the controller
             */
            dashboardController.setObject(device, String.format(ResourceBundleUtil.getString("dialog.decoder.title"), dccItem.getName(), dccItem.getAddr()));
            loktable.refresh();
        } catch (final IOException e_) {
            e_.printStackTrace();
        }
    }

    /**
     * Builds a new ribbon group and table context menu on every call. NEW gives only the add
     * button, with an empty context menu. SELECT gives throttle, delete and, for MFX records only,
     * the UID change action, each as both a button and a menu item. NOSELECT hands a null group to
     * the device. For SELECT, lok must be non-null.
     */
    private void setContextMenu(DccItem lok, menuOperations op
    ) {

        RibbonGroup ribbonGroup = new RibbonGroup();
        ribbonGroup.setTitle(ResourceBundleUtil.getString("loklist.title"));

        final ContextMenu cellMenu = new ContextMenu();
        switch (op) {
            case NEW:
                newbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-hinzufu\u0308gen-32px.png")));
                newbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LokAddText")));
                newbutton.setText(ResourceBundleUtil.getString("LokAddText"));
                newbutton.setDisable(false);
                newbutton.setOnAction(e -> onCreateRecord());
                newbutton.setWrapText(true);
                newbutton.setContentDisplay(ContentDisplay.TOP);
                ribbonGroup.getNodes().add(newbutton);
                break;
            case SELECT:
                // Throttle
                lokbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-tacho-32px.png")));
                lokbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuThrottleText")));
                lokbutton.setText(ResourceBundleUtil.getString("ContextMenuThrottleText"));
                lokbutton.setDisable(false);
                lokbutton.setOnAction(e -> onLokControl(e));
                lokbutton.setWrapText(true);
                lokbutton.setContentDisplay(ContentDisplay.TOP);
                ribbonGroup.getNodes().add(lokbutton);
                MenuItem menuThrottleItem = new MenuItem();
                menuThrottleItem.setText(ResourceBundleUtil.getString("ContextMenuThrottleText"));
                menuThrottleItem.setGraphic(new ImageView(throttleImg));
                menuThrottleItem.setOnAction(e -> onLokControl(e));
                cellMenu.getItems().add(menuThrottleItem);
                // The UID change action exists only for MFX records, since only they are shown and
                // edited with a UID.
                if (lok.getProtocol() == ProtocolName.MFX.getId()) {
                    //Change
                    selectbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-datei-bearbeiten-32px.png")));
                    selectbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuChangeLokText")));
                    selectbutton.setText(ResourceBundleUtil.getString("ContextMenuChangeLokText"));
                    selectbutton.setDisable(false);
                    selectbutton.setOnAction(e -> onSelectRecord());
                    selectbutton.setWrapText(true);
                    selectbutton.setContentDisplay(ContentDisplay.TOP);
                    ribbonGroup.getNodes().add(selectbutton);
                    MenuItem menuSelectItem = new MenuItem();
                    menuSelectItem.setText(ResourceBundleUtil.getString("ContextMenuChangeLokText"));
                    menuSelectItem.setGraphic(new ImageView(changeImg));
                    menuSelectItem.setOnAction(e -> onSelectRecord());
                    cellMenu.getItems().add(menuSelectItem);
                }

                //Delete
                deletebutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-trash-32px.png")));
                deletebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuDeleteLokText")));
                deletebutton.setText(ResourceBundleUtil.getString("ContextMenuDeleteLokText"));
                deletebutton.setDisable(false);
                deletebutton.setOnAction(e -> onDeleteRecord(e));
                deletebutton.setWrapText(true);
                deletebutton.setContentDisplay(ContentDisplay.TOP);
                ribbonGroup.getNodes().add(deletebutton);
                MenuItem menuDeleteItem = new MenuItem();
                menuDeleteItem.setText(ResourceBundleUtil.getString("ContextMenuDeleteLokText"));
                menuDeleteItem.setGraphic(new ImageView(deleteImg));
                menuDeleteItem.setOnAction(e -> onDeleteRecord(e));
                cellMenu.getItems().add(menuDeleteItem);
                break;
            case NOSELECT:
                ribbonGroup = null;
                break;
        }
        // The table's context menu and the device's ribbon group are replaced on every call. The
        // main window then rebuilds its ribbon tabs from the group just set.
        loktable.setContextMenu(cellMenu);

        device.setRibbonGroup(ribbonGroup);
        device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup());
    }
}
