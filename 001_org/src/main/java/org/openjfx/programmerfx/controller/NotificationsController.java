/*
 * Shows task notifications for a LoDiRektor device in a sortable table, placed in the root
 * controller's tree-view VBox, and turns found locomotives into throttles, loco database records
 * or long-address reads. Tasks come in through add(), which can deduplicate them, and sit in a
 * backing list that the table shows through a sorted view. Selecting a row builds ribbon buttons,
 * and right-clicking a row opens a context menu whose entries depend on the task's type, CV, uid,
 * protocol and address. A long-address read puts a scan item on the device's scan list and sets
 * scanIsRunning to true. Once setScanIsRunning(false) is called, a listener writes the results
 * back into the tasks. close() takes the table off the screen on the FX thread.
 */
package org.openjfx.programmerfx.controller;

import com.google.common.eventbus.EventBus;

import java.time.LocalDateTime;
import java.util.NoSuchElementException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.SpeedSteps;
import org.openjfx.programmerfx.enums.TaskType;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.models.scanModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor does all of the wiring, so add() can be used as soon as an instance exists. The
 * device must be a LoDiRektor, because the selection listener, the scan listener and the menu
 * handlers all cast it.
 */
public class NotificationsController {

    private static final Logger log = LoggerFactory.getLogger(NotificationsController.class);
    /**
     * close() sets this to null, and getTableView() then returns null. add() refreshes this table,
     * so tasks should only be added while the controller is open.
     */
    private TableView tableView = null;
    private VBox vbox;
    private DeviceObject device;
    private RootLayoutController root;
    /**
     * onGetLongAddr sets this to true, and setScanIsRunning sets it from outside. Only a change to
     * false triggers result handling, and setting the value it already has fires no change event.
     */
    private BooleanProperty scanIsRunning = new SimpleBooleanProperty(false);
    /**
     * This is the backing list that add() and the clear menu item work on. The table shows it only
     * through sortedTasks, whose comparator follows the table's sort order.
     */
    private ObservableList<TaskModel> tasks = FXCollections.observableArrayList();
    private SortedList<TaskModel> sortedTasks = new SortedList<>(tasks);
    /**
     * The row listener and the selection listener share these slots. Only indexes 0 and 1 are ever
     * filled, and the whole array goes to createRibbonTab, null slots included.
     */
    private Button[] buttons = new Button[3];
    private EventBus eventBus;

    public NotificationsController(DeviceObject dev, RootLayoutController root) {

        device = dev;
        this.root = root;
        this.vbox = root.getTreeviewVbox(); // use tree view VBox of root controller
        eventBus = root.getEventBus();
        if (tableView != null) return;

        tableView = new TableView<TaskModel>();
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY );
        tableView.setPrefHeight(200);

        // Each cell takes its value from the TaskModel "message" property through
        // PropertyValueFactory. That is also the column the table sorts on, in descending order.
        final TableColumn<TaskModel, String> message = new TableColumn<>(ResourceBundleUtil.getString("tasklist.title"));
        message.setCellValueFactory(new PropertyValueFactory<TaskModel, String>("message"));
        tableView.getColumns().add(message);

        message.setCellFactory(new Callback<TableColumn<TaskModel, String>, TableCell<TaskModel, String>>() {
            @Override
            public TableCell<TaskModel, String> call(TableColumn<TaskModel, String> p) {
                // create message cell with item status
                TableCell<TaskModel, String> tc = new TableCell<TaskModel, String>() {
                    @Override
                    public void updateItem(String message, boolean empty) {
                        super.updateItem(message, empty);
                        TableRow<TaskModel> currentRow = getTableRow();
                        // Cells are reused for different rows, so text, graphic and tooltip are
                        // cleared on every update. Without this, an empty or reused cell would
                        // keep the icon and tooltip of the task it showed before.
                        setText(null);
                        setGraphic(null);
                        setTooltip(null);
                        if (currentRow != null) {
                            TaskModel item = currentRow.getItem();
                            if (item != null) {
                                setText(message);
                                setTooltip(new Tooltip(message));

                                // A Running task gets a 16 px progress indicator and a Failed task
                                // gets a risk icon. Every other status gets the OK icon.
                                switch (item.getStatus()) {
                                    case Running:
                                        setGraphic(Utils.newProcessIndicator(16));
                                        break;
                                    case Failed:
                                        setGraphic(new ImageView(ImageUtils.getImage("icons8-hohes-risiko-32px.png", 16)));
                                        break;
                                    default:
                                        setGraphic(new ImageView(ImageUtils.getImage("icons8-ok-24px.png", 16)));
                                        break;
                                }
                            }
                        }
                    }
                };
                return tc;
            }
        });

        // The table is added below the existing content of the root's tree-view VBox and grows to
        // take the free height.
        vbox.getChildren().add(tableView);
        vbox.setVgrow(tableView, Priority.ALWAYS);

        // bind sorted model to table view
        sortedTasks.comparatorProperty().bind(tableView.comparatorProperty());
        // set sort type to descending
        message.setSortType(TableColumn.SortType.DESCENDING);
        // sort table by message column
        tableView.getSortOrder().setAll(message);
        // scene item list with model content
        tableView.setItems(sortedTasks);

        // Every row gets its own context menu and menu items. The handlers read row.getItem() when
        // clicked, so they act on the task the reused row is showing at that moment.
        tableView.setRowFactory(new Callback<TableView<TaskModel>, TableRow<TaskModel>>() {
            @Override
            public TableRow<TaskModel> call(TableView<TaskModel> tableView) {
                final TableRow<TaskModel> row = new TableRow<>();
                final ContextMenu contextMenu = new ContextMenu();

                final MenuItem throttleMenuItem = new MenuItem(ResourceBundleUtil.getString("ContextMenuThrottleText"));
                throttleMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-tacho-16px.png", 17)));
                throttleMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        onLokControl(row.getItem());
                    }
                });

                final MenuItem addMenuItem = new MenuItem(ResourceBundleUtil.getString("menu.loco.db.add"));
                addMenuItem.setGraphic(new ImageView(ImageUtils.getImage("plus.png",17)));
                addMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    /**
                     * add found loco to loco list
                     */
                    public void handle(ActionEvent event) {
                        onAdd2db(row.getItem());
                    }
                });

                final MenuItem longAddrMenuItem = new MenuItem(ResourceBundleUtil.getString("menu.loco.scan.long.addr"));
                longAddrMenuItem.setGraphic(new ImageView(ImageUtils.getImage("reader.png",17)));
                longAddrMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        onGetLongAddr(row.getItem());
                    }
                });

                final MenuItem clearMenuItem = new MenuItem(ResourceBundleUtil.getString("menu.clear.list"));
                clearMenuItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-trash-32px.png",17)));
                clearMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    /**
                     * clear all items from this list
                     */
                    public void handle(ActionEvent event) {
                        // Clearing the backing list empties the sorted view and so the table.
                        // Other items stay as they are, including scan items that still refer to
                        // removed tasks.
                        tasks.clear();
                        tableView.refresh();
                    }
                });

                // only display context menu for non-null items:
                row.itemProperty().addListener((obs, oldItem, newItem) -> {

                    // The menu entries are rebuilt each time a row gets a new task. For example, a
                    // TASK_NEW_DCC task with CV 1, DCC protocol and address 3 gets throttle, long
                    // address, add and clear. The same task at address 200 loses the long-address
                    // entry. A TASK_NEW_DCC task with CV 29 and uid 0 gets only clear.
                    try {
                        if (newItem != null) {

                            for (int i = 0; i < buttons.length; i++) {
                                buttons[i] = null;
                            }

                            contextMenu.getItems().clear();
                            if ((newItem.getType() == TaskType.TASK_NEW_DCC.getType()) || (newItem.getType() == TaskType.TASK_NEW_MFX.getType())) {
                                // A uid of 0 or -1 counts as no uid, so without CV 1 such a task
                                // gets no throttle or add entries.
                                if ((newItem.getCV() == 1) || (newItem.getUid() != 0 && newItem.getUid() != -1)) {
                                    // Reading a long address is offered only for DCC tasks with an
                                    // address below 128, the DCC short-address range.
                                    if ((newItem.getProtocol() == ProtocolName.DCC.getId()) && (newItem.getAddr() < 128)) {
                                        contextMenu.getItems().addAll(throttleMenuItem, longAddrMenuItem, addMenuItem,clearMenuItem);
                                    } else {
                                        contextMenu.getItems().addAll(throttleMenuItem, addMenuItem,clearMenuItem);
                                    }
                                } else {
                                    contextMenu.getItems().addAll(clearMenuItem);
                                }
                            } else {
                                contextMenu.getItems().add(clearMenuItem);
                            }
                        }
                    } catch (Exception e) {
                        // If rebuilding fails, the error is logged and the menu keeps whatever
                        // items were added before the exception.
                        log.error(String.format("Unable to update context menu for addr (%d). Exception is (%s).", newItem.getAddr(),e.getMessage()));
                    }
                });
                // Empty rows have no context menu, so right-clicking below the last task shows
                // nothing.
                row.contextMenuProperty().bind(
                        Bindings.when(row.emptyProperty())
                                .then((ContextMenu) null)
                                .otherwise(contextMenu));
                return row;
            }
        });

        // For TASK_NEW_DCC and TASK_NEW_MFX tasks this fills slot 0 with a throttle button and
        // slot 1 with an add-to-database button. Each button is bound to the selected task. For
        // any other task type the array stays all null.
        tableView.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                TaskModel item = (TaskModel) nv;
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i] = null;
                }
                if ((item.getType() == TaskType.TASK_NEW_DCC.getType()) || (item.getType() == TaskType.TASK_NEW_MFX.getType())) {
                    Button lokbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-tacho-32px.png")));
                    lokbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuThrottleText")));
                    lokbutton.setText(ResourceBundleUtil.getString("ContextMenuThrottleText"));
                    lokbutton.setDisable(false);
                    lokbutton.setOnAction(e -> onLokControl(item));
                    lokbutton.setWrapText(true);
                    lokbutton.setContentDisplay(ContentDisplay.TOP);
                    buttons[0] = lokbutton;

                    Button newbutton = new Button(null, new ImageView(ImageUtils.getImage("icons8-hinzufu\u0308gen-32px.png")));
                    newbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("LokAddText")));
                    newbutton.setText(ResourceBundleUtil.getString("LokAddText"));
                    newbutton.setDisable(false);
                    newbutton.setOnAction(e -> onAdd2db(item));
                    newbutton.setWrapText(true);
                    newbutton.setContentDisplay(ContentDisplay.TOP);
                    buttons[1] = newbutton;
                }

                // The ribbon tab is rebuilt only when the root is not in new-interface mode. The
                // device's folder tab is selected in either mode.
                if (device.getRootController().isNewInterfaceModeProperty() == false) {
                    ((LoDiRektor) device).getCvProgInstance().getController().createRibbonTab(buttons);
                }
                // select tab (if currently used)
                device.getRootController().selectFolderTab(((LoDiRektor) device).getCvProgInstance().getDisplayName());
            }
        });

        // dev is set once, when the listener is created, from the device given to the constructor.
        scanIsRunning.addListener(new ChangeListener<Boolean>() {
            LoDiRektor dev = (LoDiRektor) device;

            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldStatus, Boolean newStatus) {
                // Results are handled only when the flag changes to false, which marks the end of
                // a scan run.
                if (newStatus == false) {
                    dev.getCvProgInstance().getScanItems().forEach(item -> {
                        // handle read completed response with data (Long address)
                        if (item.getName().equals(dev.getCvProgInstance().getController().getTasks().getClass().getSimpleName())
                                && (item.getStatus() == scanModel.scanStatus.Read)) {
                            // For example, a task at address 3 whose scan read 1234 keeps 3 as its
                            // base address, gets address 1234 and gets a new message. The status
                            // ends at Completed so that a later pass skips the item.
                            item.setStatus(scanModel.scanStatus.Running);
                            // keep old address as base address and use read value as address
                            item.getTask().setBaseAddr(item.getTask().getAddr());
                            item.getTask().setAddr(item.getValue());
                            item.getTask().setMessage(String.format(ResourceBundleUtil.getString("event.loco.new.dcc.long.response"), Reference.formatter.format(LocalDateTime.now()), ResourceBundleUtil.getString("message.loco.long.address") , item.getTask().getAddr()));
                            tableView.refresh();
                            item.setStatus(scanModel.scanStatus.Completed);
                        }
                        // handle write completed response with data
                        if (item.getName().equals(dev.getCvProgInstance().getController().getTasks().getClass().getSimpleName())
                                && (item.getStatus() == scanModel.scanStatus.Write)) {
                            // A write result carries no data to store, so the item just moves
                            // through Running to Completed.
                            item.setStatus(scanModel.scanStatus.Running);
                            item.setStatus(scanModel.scanStatus.Completed);
                        }
                    });
                }
            }
        });
    }

    /**
     * The table is copied into a local first, because the runLater block runs after the field has
     * been set to null and would otherwise remove nothing.
     */
    public void close() {
        if (tableView != null) {
            // also called off the FX thread, when applied LoDi-Rektor settings rebuild its bus
            TableView table = tableView;
            Platform.runLater(() -> vbox.getChildren().remove(table));
            tableView = null;
        }
    }


    /**
     * get table view of this notifications controller
     *
     * @return table view or null
     */
    public TableView getTableView() {
        return this.tableView;
    }

    /**
     * Passing false is what triggers the scan-result listener, which moves Read and Write items to
     * Completed and updates their tasks.
     */
    public void setScanIsRunning(boolean status) {
        scanIsRunning.set(status);
    }

    /**
     * Read long address from locomotive decoder
     */
    private void onGetLongAddr(TaskModel item) {
        // The scan uses the device's current programming mode and the DCC protocol. The task is
        // attached so that the scanIsRunning listener can rewrite its address from the value that
        // was read.
        LoDiRektor dev = (LoDiRektor) device;
        // create scan item for task controller
        scanModel scan = new scanModel(
                this.getClass().getSimpleName(),
                dev.getCvProgInstance().getProgMode().booleanValue(),
                -1,
                1,
                ProtocolName.DCC.getId(),
                -1,
                -1,
                true,
                false);

        scan.setTask(item);

        // add scan item to scan item list of lodirektor controller
        dev.getCvProgInstance().getScanItems().add(scan);
        // when scan is reported as not running the listener handles the results
        scanIsRunning.set(true);
    }

    /**
     * create lok item
     * @return lok item or null
     */
    private DccItem createLokRecord(TaskModel item) {
        // For any type other than TASK_NEW_DCC or TASK_NEW_MFX this returns null. For example, a
        // DCC task at address 3 becomes "DCC 3" with 28 speed steps and the task's base address.
        // An MFX task at address 5 becomes "MFX 5" with 126 speed steps and the task's uid.
        DccItem lok = null;
        if (item.getType() == TaskType.TASK_NEW_DCC.getType()) {
            lok = new DccItem();
            lok.setAddr(item.getAddr());
            lok.setBaseAddr(item.getBaseAddr());
            lok.setName(String.format("DCC %d", item.getAddr()));
            lok.setProtocol(ProtocolName.DCC.getId());
            lok.setSpeedSteps(SpeedSteps.steps28.getValue());
        }
        if (item.getType() == TaskType.TASK_NEW_MFX.getType()) {
            lok = new DccItem();
            lok.setAddr(item.getAddr());
            lok.setName(String.format("MFX %d", item.getAddr()));
            lok.setProtocol(ProtocolName.MFX.getId());
            lok.setSpeedSteps(SpeedSteps.steps126.getValue());
            lok.setUid(item.getUid());
        }
        return lok;
    }

    /**
     * create loco throttle control for item
     */
    private void onLokControl(TaskModel item){

        // Builds the record from the task and asks the root controller for a throttle menu entry
        // on this device. The log line then shows the record's name and address.
        try {
            DccItem lok = createLokRecord(item);
            device.getRootController().createNewThrottleMenuItem((LoDiRektor)device, lok);
            log.info(String.format("Loco control has been created for lok (%s) with addr (%d) ...", lok.getName() ,lok.getAddr()));
        } catch (NoSuchElementException e) {
            //nothing to do (item is not valid)
        }
    }


    /**
     * add scanned loco to database
     */
    private void onAdd2db(TaskModel item) {
        // create or show dcc controller tab window
        if (((LoDiRektor) device).showDCCControllerTab()) {
            // add record to database
            LoklistController controller = ((LoDiRektor) device).getDCC().getController();
            // do nothing when record is already in database
            for(int i=0; i<controller.getDccItems().size(); i++){
                // A record counts as a duplicate only when both address and protocol match. So DCC
                // 3 and MFX 3 can both be stored, while a second DCC 3 only shows an information
                // dialog.
                if ( (controller.getDccItems().get(i).getAddr() == item.getAddr()) && (controller.getDccItems().get(i).getProtocol() == item.getProtocol()) ){
                    new MessageWindow().showInformation(
                            ResourceBundleUtil.getString("LokItems"),
                            MainWindow.class.getPackage().getImplementationTitle(),
                            String.format(ResourceBundleUtil.getString("LokAddrExistErrorText"),item.getAddr()),
                            Alert.AlertType.INFORMATION
                    );
                    return;
                }
            }
            // store new task item to lok database in separate thread
            Task task = new Task<Integer>() {
                @Override
                protected Integer call() throws Exception {
                    controller.addRecord(createLokRecord(item));
                    return 0;
                }
            };

            // The failure handler runs on the FX thread. It logs the error and shows the exception
            // message, or an empty text when no exception is set.
            task.setOnFailed(e -> {
                Throwable ex = task.getException();
                log.error(String.format("Unable to store loco with addr (%d). Exception is (%s).", item.getAddr(), ex == null ? null : ex.getMessage()));
                new MessageWindow().showInformation(
                        ResourceBundleUtil.getString("LokItems"),
                        MainWindow.class.getPackage().getImplementationTitle(),
                        ex == null ? "" : String.valueOf(ex.getMessage()),
                        Alert.AlertType.ERROR
                );
            });
            // The store runs on a new thread started for each add; nothing waits for it or reports
            // success.
            new Thread(task).start();
        }
    }

    /**
     * Add record to underlying datamodel.
     */
    public TaskModel add(TaskModel task) {

        // With dedup, a task matching type, uid, address, CV and value is not added again. Instead
        // the existing instance is returned, so callers can tell by identity whether their task
        // was stored.
        for(TaskModel t : tasks) {
            if (task.getDedup()) {
                // skip item that already exists in list
                if (t.getType() == task.getType() && t.getUid() == task.getUid() && t.getAddr() == task.getAddr() && t.getCV() == task.getCV() && t.getValue() == task.getValue()) {
                    return t; // already exist record
                }
            } else {
                // without dedup only the message is compared
                if (task.getMessage() != null && t.getMessage().equals(task.getMessage())) {
                    return t;
                }
            }
        }
        // New tasks go to the backing list, and the sorted view puts them in message order. The
        // refresh redraws cells so that status icons follow the current task state.
        tasks.add(task);
        tableView.refresh();
        return task;
    }

}
