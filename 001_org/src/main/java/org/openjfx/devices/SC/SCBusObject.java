/*
 * Represents one bus of a ShiftCommander device as a tree item whose children are the operators
 * found on the bus. On construction, and again on rescanBus, a background task runs recvScanBus.
 * That method requests the actual and the stored operator lists from the device, then rebuilds
 * both lists on the JavaFX thread and marks the item red when they differ. setBusDevices writes
 * the current operators' signatures back to the device. removeAllNodes clears the command nodes
 * whose outputs fall in this bus's range.
 */
package org.openjfx.devices.SC;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.SCBusController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class SCBusObject extends TreeObject<SCOperator> {
    private int type;
    private int busNr;
    private ShiftCommander data;
    private Task<Integer> task;
    /**
     * Operators the device reports as stored for this bus, compared against the scanned items by
     * getBusChanged.
     */
    private ObservableList<SCOperator> busStored = FXCollections.observableArrayList();
    private AnchorPane busView;
    private SCBusController bus;

    public SCBusObject(String name, int busNr, int type, ShiftCommander data) {
        super(name);
        this.busNr = busNr;
        this.type = type;
        this.data = data;

        // Initial load runs off the FX thread and does not force a rescan; success marks the
        // children as loaded.
        task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                getItems().clear();
                recvScanBus(false);
                return 0;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
            }
        };

        new Thread(task).start();
    }

    @Override
    public void populateView(Tab view) {
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("SCBus.fxml"));
            busView = loader.load();
            busView.getStylesheets().add(MainWindow.class.getResource("scbus.css").toExternalForm());
            bus = loader.getController();
            view.setContent(busView);
            view.setClosable(true);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        bus.setObject(this);
    }

    @Override
    public void createAndAddChild(TreeObject<?> child) {
        this.getItems().add((SCOperator) child);
    }

    @Override
    public final Node getGfx() {
        // Type 1 buses get the switch icon; every other type gets the light icon.
        return (type == 1) ? new ImageView(Reference.LODI_SC_BUS_SWITCH_ICON) : new ImageView(Reference.LODI_SC_BUS_LIGHT_ICON);
    }

    @Override
    public int getId() {
        return ProductName.LODI_GENERIC.getValue();
    }

    @Override
    public String getObjectType() {
        return getName();
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return null;
    }

    @Override
    public void setRibbonGroup(RibbonGroup ribbonGroup) {

    }

    @Override
    public RootLayoutController getRootLayoutController() {
        return null;
    }

    @Override
    public String getDeviceImageUrl() {
        return "Devices/LoDi-Shift-Commander.png";
    }

    @Override
    public List<SidebarModel> routes() {
        return null;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {

    }

    @Override
    protected void createMenu() {
        MenuItem item1 = new MenuItem(ResourceBundleUtil.getString("RescanBusMenu"));
        item1.setOnAction(e1 -> rescanBus());

        MenuItem item2 = new MenuItem(ResourceBundleUtil.getString("RemoveAllCommandNodesKey"));
        // The argument 1 makes removeAllNodes ask for confirmation first.
        item2.setOnAction(e -> removeAllNodes(1));

        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item1, item2);
    }

    /**
     * Marks the item as loading and clears its children at once, then forces the device to rescan
     * the bus in a new background task.
     */
    public void rescanBus() {
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        getItems().clear();
        task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                recvScanBus(true);
                return 0;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
            }
        };
        new Thread(task).start();
    }

    public ShiftCommander getDevice() {
        return data;
    }

    public int getType() {
        return type;
    }

    public ObservableList<SCOperator> getStoredDevices() {
        return busStored;
    }

    /**
     * Type 0 allows 12 entries and type 1 allows 48; any other type gives 0, so setBusDevices
     * would then send an empty list.
     */
    public int getMaxBusLength() {
        if (getType() == 0)
            return 12;
        else if (getType() == 1)
            return 48;
        return 0;
    }

    /**
     * Buses count as changed when the lengths differ or any position holds a different operator
     * type; both lists are in bus order.
     */
    public boolean getBusChanged() {
        if (getItems().size() != busStored.size()) return true;

        for (int i = 0; i < getItems().size(); i++) {
            if ((getItems().get(i)).getOpType() != busStored.get(i).getOpType())
                return true;
        }
        return false;
    }

    /**
     * Returns true as soon as the device replies; the lists are rebuilt later on the FX thread, so
     * callers cannot rely on them being updated when this returns.
     */
    public Boolean recvScanBus(boolean forceScan) {
        byte[] sendData = new byte[2];

        sendData[0] = (byte) busNr;
        sendData[1] = (byte) (forceScan ? 1 : 0);


        byte[] receiveData;
        if ((receiveData = data.sendPacket((byte) 0x63, sendData, 0, 2000)) != null) {

            // Reply layout: byte 0 holds the count n, then n bytes for the actual bus and n bytes
            // for the stored bus. A byte with bit 7 set ends an operator, whose type is the low 7
            // bits of its first byte. Its first output is 100 * (busNr - 1) + start * 8. For bus 1
            // bytes 0x05, 0x85, 0x83, this gives type 5 with length 2 at output 0, then type 3
            // with length 1 at output 16.
            Platform.runLater(() -> {
                getItems().clear();

                int start = 0;
                int cnt = 0;
                int len = 0;
                for (int i = 0; i < receiveData[0]; i++) {
                    len++;
                    if ((receiveData[i + 1] & 0x80) != 0) {
                        SCOperator scOp = SCOperator.getScOperator(cnt, receiveData[start + 1] & 0x7f, 100 * (busNr - 1) + start * 8, len, data);
                        scOp.setIsActualBus(true);
                        getItems().add(scOp);
                        start = i + 1;
                        cnt++;
                        len = 0;
                    }
                }

                busStored.clear();

                start = 0;
                cnt = 0;
                len = 0;
                for (int i = 0; i < receiveData[0]; i++) {
                    len++;
                    // Same parsing as above, offset by n to read the stored list.
                    if ((receiveData[i + 1 + receiveData[0]] & 0x80) != 0) {
                        SCOperator scOp = SCOperator.getScOperator(cnt, receiveData[start + 1 + receiveData[0]] & 0x7f, 100 * (busNr - 1) + start * 8, len, data);
                        scOp.setIsActualBus(false);
                        busStored.add(scOp);
                        start = i + 1;
                        cnt++;
                        len = 0;
                    }
                }

                if (getBusChanged()) {
                    setStyle("-fx-background-color: red;");
                    // When bit 4 of the bus configuration is clear, a changed bus also disables
                    // all scanned operators.
                    if ((data.getBusConfig() & (1 << 4)) == 0) getItems().forEach(operator -> operator.setDisabled(true));
                } else
                    setStyle("");
            });


            return true;
        } else
            return false;
    }

    /**
     * Concatenates the signatures of the operators in bus order into a zero-padded buffer of the
     * maximum bus length, then sends it with the bus number and that length.
     */
    public boolean setBusDevices() {
        int len = getMaxBusLength();
        byte[] busDevs = new byte[len];

        for (int i = 0; i < len; i++) busDevs[i] = 0;

        int idx = 0;
        for (SCOperator scOp : getItems()) {
            var sig = scOp.getSignature();
            for (byte value : sig) busDevs[idx++] = value;
        }

        byte[] sendData = new byte[4 + len];

        sendData[0] = (byte) 0xAA;  // magic numbers
        sendData[1] = (byte) 0x55;
        sendData[2] = (byte) busNr;
        sendData[3] = (byte) len;

        for (int i = 0; i < len; i++) sendData[4 + i] = busDevs[i];

        if (getDevice().sendPacket((byte) 0x69, sendData, 0) != null) {
            return true;
        }
        return false;
    }

    /**
     * A non-zero ask shows a yes/no dialog, and anything but yes aborts. Bus 1 removes the nodes
     * from output 0 with a count of 96 (12 entries times 8). Bus 2 removes from output 100 with a
     * count of the maximum length times 8, matching the 100 offset used when parsing operators.
     */
    public void removeAllNodes(int ask) {
        if (ask != 0) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceBundleUtil.getString("CleanDialog"));
            alert.setHeaderText(String.format(ResourceBundleUtil.getString("CleanScOpDialogText"), getDisplayName()));

            ButtonType yesButton = new ButtonType(ResourceBundleUtil.getString("YesKey"), ButtonBar.ButtonData.YES);
            ButtonType noButton = new ButtonType(ResourceBundleUtil.getString("NoKey"), ButtonBar.ButtonData.NO);
            alert.getButtonTypes().setAll(yesButton, noButton);

            Optional<ButtonType> result = alert.showAndWait();

            if (result.get() != yesButton)
                return;
        }

        if (busNr == 1)
            getDevice().removeNodes(getDevice().getNodes(0, 96));
        if (busNr == 2)
            getDevice().removeNodes(getDevice().getNodes(100, getMaxBusLength() * 8));
    }
}
