/*
 * Represents one light bus of a LoDi WS28 device as a tree node whose children are LCOperator
 * entries, one per operator the device reports. The constructor starts a background task that
 * rebuilds the children through recvScanBus and then marks them loaded, and rescanBus repeats that
 * scan on demand. setBusDevices packs the children's signatures into a fixed 25-byte frame and
 * sends it to the device. populateView loads the node-list view and hands the controller this
 * object and the device interface. removeAllNodes clears command nodes on the device, optionally
 * after a confirmation dialog.
 */
package org.openjfx.devices.LC;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LCNodeListController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class LCBusObject extends TreeObject<LCOperator> {

    private ImageView icon;
    private int type;
    /**
     * Decides whether recvScanBus reads the bus 1 or the bus 2 operator count, and is written into
     * byte 2 of the setBusDevices frame.
     */
    private int busNr;
    private LoDiWS28Interface data;
    private Task<Integer> task;

    /**
     * Reference list that getBusChanged compares position by position against the live children.
     */
    private ObservableList<LCOperator> busStored = FXCollections.observableArrayList();

    private BorderPane busView;
    private LCNodeListController bus;

    private RibbonGroup ribbonGroup;

    public LCBusObject(String name, int busNr, int type, LoDiWS28Interface data) {
        super(name);
        this.busNr = busNr;
        this.type = type;
        this.data = data;

        // get the icon
        if (type == 1) {
            icon = new ImageView(Reference.LODI_SC_BUS_LIGHT_ICON);
        } else {
            icon = new ImageView(Reference.LODI_SC_BUS_LIGHT_ICON);
        }

        // The first scan runs off the FX thread. On success it marks the children as LOADED.
        task = new Task<Integer>() {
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
        // The scan runs on its own thread, so the constructor returns before the device has
        // answered and the children appear later.
        new Thread(task).start();
    }

    public void populateView(Tab view) {
        try {
            // load resource with actual locale
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LCNodeList.fxml"));

            busView = loader.load();
            busView.getStylesheets().add(MainWindow.class.getResource("scbus.css").toExternalForm());
            bus = loader.getController();

            view.setContent(busView);
            view.setClosable(true);

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Binding happens after the view is in the tab and gives the controller this bus and the
        // device interface.
        bus.setObject(this, data);
    }

    public void createAndAddChild(TreeObject<?> d) {
        this.getItems().add((LCOperator) d);
    }

    @Override
    public final Node getGfx() {
        return icon;
    }

    @Override
    public int getId() {
        return ProductName.LODI_GENERIC.getValue();
    }

    @Override
    public String getObjectType() {
        return this.getName();
    }

    @Override
    public RibbonGroup getRibbonGroup() {
        return ribbonGroup;
    }

    @Override
    public void setRibbonGroup(RibbonGroup ribbonGroup) {
        this.ribbonGroup = ribbonGroup;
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

        MenuItem menuItem2 = new MenuItem(ResourceBundleUtil.getString("RescanBusMenu"));
        menuItem2.setOnAction(evt -> {
            rescanBus();
        });

        MenuItem menuItem3 = new MenuItem(ResourceBundleUtil.getString("RemoveAllCommandNodesKey"));
        menuItem3.setOnAction(event1 -> {
            // Passing 1 makes removeAllNodes ask for confirmation first.
            removeAllNodes(1);
        });

        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(menuItem2, menuItem3);
    }

    public void rescanBus() {
        recvScanBus(true);
    }

    public LoDiWS28Interface getDevice() {
        return data;
    }

    public int getType() {
        return type;
    }

    public ObservableList<LCOperator> getStoredDevices() {
        return this.busStored;
    }

    /**
     * Frame length in bytes, and so the largest number of one-byte operator signatures
     * setBusDevices can carry.
     */
    public int getMaxBusLength() {
        return 25;
    }

    public boolean getBusChanged() {
        // The bus counts as changed when the sizes differ or any position holds a different
        // operator type, so swapping two operators of different types also counts.
        if (this.getItems().size() != busStored.size()) return true;
        for (int i = 0; i < this.getItems().size(); i++) {
            if (this.getItems().get(i).getOpType() != busStored.get(i).getOpType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the children from the operator count the device reports; the current children are
     * cleared first and the method returns true.
     */
    public Boolean recvScanBus(boolean forceScan) {

        getItems().clear();

        // update bus operator count
        int busCnt = 0;
        if (busNr == 1) busCnt = getDevice().getBus1Cnt();
        else busCnt = getDevice().getBus2Cnt();

        int start = 0;
        int cnt = 0;
        int len = 0;

        for (int i = 0; i < busCnt; i++) {
            len += 1;  // all lodi scop's operator fixed 1 byte long
            // start equals i here, so operator i starts at output i*30: with three operators the
            // first outputs are 0, 30 and 60 and the indices passed are 0, 1 and 2. The LC30VS
            // ordinal selects that type in getLightOperator.
            LCOperator scOp = LCOperator.getLightOperator(cnt, LCOperator.OpType.LC30VS.ordinal(), start * 30, len, data);
            scOp.setIsActualBus(true);
            getItems().add(scOp);

            start = i + 1;
            cnt++;
            len = 0;
        }

        return true;
    }

    public boolean setBusDevices() {

        int len = getMaxBusLength();    // fixed length 25 byte

        // build up devices structure
        byte[] busDevs = new byte[len];
        // clean the array
        for (int i = 0; i < len; i++) {
            busDevs[i] = 0;
        }
        int idx = 0;
        // Each operator adds its one-byte signature in order, so the children must number no more
        // than getMaxBusLength for the copy to fit in busDevs.
        for (LCOperator scOp : getItems()) {
            byte[] sig = scOp.getSignature();
            for (byte b : sig) {
                busDevs[idx++] = b;
            }
        }

        // send it to the core
        byte[] sendData = new byte[4 + len];
        // Frame is the 0xAA 0x55 marker, bus number, payload length, then 25 signature bytes with
        // unused slots zero; two operators on bus 1 give AA 55 01 19 80 80 followed by 23 zeros.
        sendData[0] = (byte) 0xAA;
        sendData[1] = (byte) 0x55;
        sendData[2] = (byte) busNr;
        sendData[3] = (byte) len;
        for (int i = 0; i < len; i++) {
            sendData[4 + i] = busDevs[i];
        }

        // Success means only that the device returned a reply; its content is not checked.
        if (getDevice().sendPacket((byte) 0x69, sendData, 0) != null) {
            return true;
        } else {
            return false;
        }

    }

    // remove all nodes from the bus
    public void removeAllNodes(int ask) {

        // An ask of 0 skips the dialog.
        if (ask != 0) {
            // message window
            MessageWindow msgWin = new MessageWindow();
            Optional<ButtonType> option = msgWin.showConfirm(
                    ResourceBundleUtil.getString("CleanDialog"),
                    ResourceBundleUtil.getString("ConfirmDialogHeader"),
                    String.format(ResourceBundleUtil.getString("CleanScOpDialogText"), getDisplayName()));

            if (option.get() != ButtonType.OK) {
                // cancel or closed
                return;
            }
        }
        // Unlike LCOperator.removeAllNodes, which removes only nodes overlapping its own outputs,
        // this removes what the device returns for getNodes(0, 255).
        getDevice().removeNodes(getDevice().getNodes(0, 255));
    }
}
