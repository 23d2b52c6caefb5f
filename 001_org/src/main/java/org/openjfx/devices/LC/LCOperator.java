/*
 * Models one light operator on a LoDi WS28 bus: a leaf tree node covering a run of outputs from
 * firstOut, with a per-output LED table and a cache of raw output values. The constructor fixes
 * the output count from the operator type, builds the LED table and reads the operator's name from
 * the device on a background task; after that load, name edits are written back.
 * startProcessUpdate polls the device every 100 ms for output values and pushes them into the
 * command nodes that overlap this operator, and stop ends the polling. All device traffic goes
 * through the shared LoDiWS28Interface as packets with one-byte command codes.
 */
package org.openjfx.devices.LC;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.models.rgbModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class LCOperator extends TreeObject<TreeObject<?>> {

    public enum OpType {
        LC30VS,
        SC4SCLED,
        UNKNOWN
    }

    /**
     * Sent as the operator byte in name packets and shown in the display name.
     */
    protected int idx = 0;
    protected LoDiWS28Interface device = null;
    /**
     * Outputs this operator covers, 30 for LC30VS and 8 otherwise; it sizes outputs and bounds the
     * node filter.
     */
    private int numOut = 0;
    /**
     * First output number on the device; values of 100 and above select range 0x02 in name packets
     * and are shifted down by 100 in getFirstOutDisplay.
     */
    private int firstOut = 0;
    private boolean isActualBus = false;
    private OpType opType = OpType.LC30VS;
    private ImageView icon = null;
    private String deviceImageUrl = new String("Devices/Unknown.png");
    private Timer updateTimer = null;
    /**
     * Latest raw output values, one byte per output, filled by recvOutputs and read by
     * updateOutputs.
     */
    private byte[] outputs;
    private ArrayList<rgbModel> ledList = new ArrayList<>();
    /**
     * Counts polling cycles on the FX thread so node states are refreshed every fifth cycle.
     */
    private int updateCnt = 0;

    private String typeName = new String();

    public LCOperator(int idx, OpType opType, int firstOut, LoDiWS28Interface device) {

        super("Light-Operator");
        this.idx = idx;
        this.opType = opType;
        this.firstOut = firstOut;
        this.device = device;

        switch (opType) {

            case LC30VS:
                typeName = "30-LC-VS";
                setTooltip(ResourceBundleUtil.getString("30-LC-VS_Hint"));
                numOut = 30;
                icon = new ImageView(ImageUtils.getImage("LC-VS-LED.png", true));
                break;

            // UNKNOWN and SC4SCLED both land here: 8 outputs and no icon, so getIcon returns null
            // for them.
            default:
                typeName = "Unknown";
                setTooltip(ResourceBundleUtil.getString("Unknown_Hint"));
                numOut = 8;
                break;
        }

        setName(String.format("%s", typeName));
        this.idx++;

        outputs = new byte[numOut];
        // Create Ledlist
        Integer led=0;
        Integer port=0;
        Integer nextAddr = 0xC0;
        for(idx=0;idx<numOut;idx++)
        {
            ledList.add(new rgbModel(idx+(numOut*(getIdx()-1)), led,0x01+(port<<2),nextAddr++,port++));
            if(port==3)
            {
                nextAddr = 0xC0;
                port=0;
                led++;
            }
        }

        // LOADING is set before the thread starts so the operator shows as pending until the name
        // is read.
        setChildrenLoadedStatus(ChildrenLoadedStatus.LOADING);
        Task<Integer> task = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                recvName();
                setChildrenLoadedStatus(ChildrenLoadedStatus.LOADED);
                return 0;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                // listen for changes and write back changes
                nameProperty().addListener((obs, oldStatus, newStatus) -> {
                    new Thread(() -> sendName(newStatus)).start();
                });
            }
        };
        // If call() throws, the status stays LOADING because the LOADED step is skipped; a null
        // reply in recvName does not throw and still marks the operator loaded.
        task.setOnFailed(evt -> {
            System.err.println("The task failed with the following exception:");
            task.getException().printStackTrace(System.err);
        });
        new Thread(task).start();
    }

    /**
     * Type 0, the LC30VS ordinal, yields LC30VS; any other value, SC4SCLED's ordinal included,
     * yields UNKNOWN.
     */
    public static LCOperator getLightOperator(int idx, int type, int firstOut, int len, LoDiWS28Interface data) {
        switch (type) {
            case 0:
                return new LCOperator(idx, OpType.LC30VS, firstOut, data);

            default:
                return new LCOperator(idx, OpType.UNKNOWN, firstOut, data);
        }
    }

    public static String getScTypeName(OpType type) {
        switch (type) {
            case LC30VS:
                return "30-LC-VS";

            default:
                return "Unknown";
        }
    }

    public static boolean isSpecialScOperator(OpType t) {
        if (t == OpType.UNKNOWN || t == OpType.SC4SCLED) return true;
        return false;
    }

    /**
     * Linear search of the LED table by output number, returning null when nothing matches.
     */
    public rgbModel getOutPos(Integer numOut) {
        for(rgbModel rgbModel : ledList)
        {
            if(rgbModel.getNumout().equals(numOut))
                return rgbModel;
        }

        return null;
    }

    @Override
    protected void updateDisplayName() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Label joins index and name, for example "[2] 30-LC-VS", and is set on the FX
                // thread.
                displayName.set(String.format("[%d] %s", getIdx(), getName()));
            }
        });
    }

    @Override
    public void stop() {
        // Polling is cancelled before the base stop so the timer does not keep polling the device.
        stopProcessUpdate();
        super.stop();
    }

    @Override
    public ImageView getIcon() {
        return icon;
    }

    @Override
    public ObservableList<TreeObject<?>> getItems() {
        // Operators are leaves: the child list is empty and createAndAddChild throws.
        return FXCollections.emptyObservableList();
    }

    @Override
    public void createAndAddChild(TreeObject<?> d) {
        throw new IllegalStateException("Information has no child items");
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public int getId() {
        return ProductName.LODI_GENERIC.getValue();
    }

    @Override
    public String getObjectType() {
        return typeName;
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
    public List<SidebarModel> routes() {
        return null;
    }

    @Override
    public void changeView(SidebarModel sidebarModel, FXMLLoader loader) {

    }

    @Override
    protected void createMenu() {

        MenuItem item = new MenuItem(ResourceBundleUtil.getString("RemoveAllCommandNodesKey"));
        item.setOnAction(e -> {
            removeAllNodes();
        });
        contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(item);
    }

    public byte[] getSignature() {
        // Every type yields the one-byte signature 0x80, which setBusDevices packs into the bus
        // frame.
        switch (opType) {
            case LC30VS: {
                byte[] sig = new byte[1];
                sig[0] = (byte) 0x80;
                return sig;
            }

            default: {
                byte[] sig = new byte[1];
                sig[0] = (byte) 0x80;
                return sig;
            }
        }
    }

    public boolean getIsActualBus() {
        return isActualBus;
    }

    public void setIsActualBus(boolean isActualBus) {
        this.isActualBus = isActualBus;
    }

    public int getFirstOut() {
        return firstOut;
    }

    public int getFirstOutDisplay() {
        // Gives a 1-based number within its range: 5 and 105 both display as 6.
        return firstOut >= 100 ? (firstOut - 100) + 1 : firstOut + 1;
    }

    public int getNumOut() {
        return numOut;
    }

    public int getIdx() {
        return idx;
    }

    public OpType getOpType() {
        return opType;
    }

    public FilteredList<CommandNode> getNodes() {
        // Live view of device nodes with a command that either start inside [firstOut,
        // firstOut+numOut) or end strictly inside it, end being outPos plus the command's output
        // count; with firstOut 30 and 30 outputs, a node at 28 with 3 outputs (end 31) is
        // included.
        return new FilteredList<CommandNode>(getDevice().getNodes(), n -> n.getCmd() != null && ((n.getOutPos() >= firstOut && n.getOutPos() < firstOut + numOut) || (n.getOutPos() + n.getCmd().getNumOuts()) > firstOut && (n.getOutPos() + n.getCmd().getNumOuts()) < (firstOut + numOut)));
    }

    public LoDiWS28Interface getDevice() {
        return device;
    }

    @Override
    public String getDeviceImageUrl() {
        return deviceImageUrl;
    }

    private void updateOutputs() {
        for (CommandNode node : getNodes())
            for (int i = 0; i < (node.getCmd().getNumOuts()); i++) {
                // o is the node output's position within this operator; positions outside
                // 0..numOut-1 belong elsewhere and are skipped, so a node at 28 with firstOut 30
                // gives -2, -1, then 0 for its third output. The value passes unsigned through &
                // 0xFF.
                int o = node.getOutPos() - getFirstOut() + i;
                if (o < 0 || o >= outputs.length) continue;
                node.updateOutput(node.getState(), i, (int) outputs[o] & 0xFF);
            }
    }

    public void removeAllNodes() {

        MessageWindow msgWin = new MessageWindow();
        Optional<ButtonType> option = msgWin.showConfirm(
                ResourceBundleUtil.getString("CleanDialog"),
                ResourceBundleUtil.getString("ConfirmDialogHeader"),
                String.format(ResourceBundleUtil.getString("CleanScOpDialogText"), getDisplayName()));

        if (option.get() == ButtonType.OK) {
            // Only nodes overlapping this operator's outputs are removed.
            getDevice().removeNodes(getNodes());
        }
    }

    public void startProcessUpdate() {
        // Each call creates a new Timer and stopProcessUpdate cancels only the one currently held,
        // so calls should alternate with stopProcessUpdate.
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The device read runs on the timer thread, while node updates and the counter run
                // on the FX thread; at a 100 ms period, recvNodeState is requested about every 500
                // ms.
                recvOutputs();
                Platform.runLater(() -> {
                    updateOutputs();
                    updateCnt++;

                    // update node states every 5th cycle
                    if (updateCnt >= 5) {
                        device.recvNodeState();
                        updateCnt = 0;
                    }
                });
            }
        }, 100, 100);
    }

    public void stopProcessUpdate() {
        if (updateTimer != null) updateTimer.cancel();
        updateTimer = null;
    }

    private boolean recvName() {
        byte[] receiveData;
        byte[] sendData = new byte[2];
        // Byte 0 selects the range, 0x01 below output 100 and 0x02 from 100, and byte 1 the
        // operator index; command 0x73 requests the name.
        sendData[0] = (byte) (getFirstOut() < 100 ? 0x01 : 0x02);
        sendData[1] = (byte) getIdx();
        if ((receiveData = device.sendPacket((byte) 0x73, sendData, 0)) != null) {
            String name = "";
            // Reply byte 0 is the name length, followed by one byte per character; an empty name
            // keeps the current one.
            for (int i = 0; i < (int) receiveData[0]; i++) {
                name += (char) receiveData[1 + i];
            }
            // update operator display name
            if (!name.isEmpty()) {
                String n = name;
                Platform.runLater(() -> {
                    setName(n);
                });
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean sendName(String name) {
        int len = name.length();
        // Command 0x72 frame: range byte, index, length, then the characters; each char and the
        // length are cast to byte, keeping only their low 8 bits.
        byte[] sendData = new byte[3 + len];
        sendData[0] = (byte) (getFirstOut() < 100 ? 0x01 : 0x02);
        sendData[1] = (byte) getIdx();
        sendData[2] = (byte) len;
        for (int i = 0; i < len; i++) {
            sendData[3 + i] = (byte) name.charAt(i);
        }
        if (device.sendPacket((byte) 0x72, sendData, 0) != null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean recvOutputs() {
        byte[] receiveData;
        byte[] sendData = new byte[3];
        // Request carries the first output as a big-endian 16-bit value, then the output count,
        // under command 0x60.
        sendData[0] = (byte) (getFirstOut() >> 8);
        sendData[1] = (byte) (getFirstOut() & 0xFF);
        sendData[2] = (byte) (getNumOut());
        if ((receiveData = device.sendPacket((byte) 0x60, sendData, 0)) != null) {

            // Reply bytes 0 and 1 are a big-endian count. When it matches numOut, values start at
            // byte 2; otherwise the reply is read as covering outputs from 0, so this operator's
            // slice starts at firstOut + 2, byte 32 for firstOut 30.
            int nodeCount = (((int) receiveData[0] & 0xFF) << 8) | ((int) receiveData[1] & 0xFF);
            if (nodeCount == getNumOut()) {
                for (int i = 0; i < getNumOut(); i++) {
                    outputs[i] = (byte) ((int) receiveData[i + 2] & 0xFF);
                }
            } else {
                for (int i = 0; i < getNumOut(); i++) {
                    outputs[i] = (byte) (receiveData[getFirstOut() + i + 2]);
                }
            }
        } else {
            // With no reply, outputs keeps its previous values.
            return false;
        }
        return true;
    }
}
