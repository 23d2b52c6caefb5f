/*
 * Models one command node of a device: it holds the node index, output position, delay, state and
 * name, and mirrors them to the device through its command handler's device. The setters that
 * touch the device (setNodeSetting, setNodeName, sendNodeState) build a small byte payload and
 * send it with sendPacket. setNodeSetting and setNodeName change the local fields only when
 * sendPacket returns non-null. The command handler and the JavaFX properties are transient, so
 * custom serialization writes the handler number, state and name after the default fields, and
 * reads them back in the same order. The per-output background and paint properties feed the UI
 * and are updated through updateOutput.
 */
package org.openjfx.devices.SC;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;

import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.TreeObject;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command node representation of ShiftCommander device
 * Node contains command, bus outputs and delay
 */
public class CommandNode implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(CommandNode.class);

    /**
     * Shared clipboard/drag format for node objects; returned by getNodeDataFormat.
     */
    private static final DataFormat dataformat = new DataFormat("com.lokstoredigital.sc.node");

    private transient IntegerProperty nodeIdx = new SimpleIntegerProperty();
    private int outPos;
    private int delay;
    private transient CommandHandler cmd;

    private transient IntegerProperty state = new SimpleIntegerProperty();

    private transient StringProperty name = new SimpleStringProperty();
    private transient StringProperty displayName = new SimpleStringProperty();

    /**
     * One entry per handler output, filled in the constructor; updateOutput and the getters index
     * into these lists by output number.
     */
    private transient ArrayList<ObjectProperty<Background>> bgColors = new ArrayList<>();
    private transient ArrayList<ObjectProperty<Paint>> bgPaintColors = new ArrayList<>();


    /**
     * Constructor
     *
     * @param cmd     command handler linked to node
     * @param nodeIdx node index if >=0, if <0 node idx must be allocated first
     * @param outPos  turnout output position
     * @param delay   transition delay
     */
    public CommandNode(CommandHandler cmd, int nodeIdx, int outPos, int delay) {
        this.cmd = cmd;
        this.outPos = outPos;
        this.nodeIdx.set(nodeIdx);
        this.delay = delay;

        // Creates one Background and one Paint property per output, both coloured at level 160, so
        // that the output-indexed getters have an entry for each output.
        for (int i = 0; i < cmd.getNumOuts(); i++) {
            ObjectProperty<Background> val = new SimpleObjectProperty<>();
            bgColors.add(val);
            val.set(new Background(new BackgroundFill(getCmd().getColor(i, 160), CornerRadii.EMPTY, Insets.EMPTY)));

            ObjectProperty<Paint> valPaint = new SimpleObjectProperty<>();
            bgPaintColors.add(valPaint);
            valPaint.set(Paint.valueOf(getCmd().getColor(i, 160).toString()));
        }
        // Keeps displayName in step with later name changes; the explicit call below sets it once
        // for the initial empty name.
        name.addListener((observable, oldValue, newValue) -> updateDisplayName());
        updateDisplayName();
    }

    public static DataFormat getNodeDataFormat() {
        return dataformat;
    }

    @Serial
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Extra values follow the default fields, and readObject must consume them in exactly this
        // order.
        out.writeInt(cmd.getHandlerNr());
        out.writeInt(state.getValue());
        out.writeUTF(name.getValueSafe());
    }

    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The transient properties are null after default deserialization, so each is recreated
        // here before use; cmd stays null, and updateDisplayName handles that case.
        in.defaultReadObject();
        nodeIdx = new SimpleIntegerProperty();
        state = new SimpleIntegerProperty();
        name = new SimpleStringProperty();
        displayName = new SimpleStringProperty();
        bgColors = new ArrayList<>();
        bgPaintColors = new ArrayList<>();
        // The handler number is read only to keep the stream aligned with writeObject; it is not
        // assigned to any field.
        in.readInt();
        state.setValue(in.readInt());
        name.setValue(in.readUTF());
    }

    public int incNodeState() {
        // Cycles the state through the handler's aspects and wraps to 0; with 3 aspects, state 2
        // becomes 0. The new state is then sent to the device.
        setState(state.getValue() + 1 >= cmd.getAspects() ? 0 : state.getValue() + 1);
        sendNodeState();
        return state.getValue();
    }

    public IntegerProperty stateProperty() {
        return state;
    }

    public int getState() {
        return state.getValue();
    }

    public void setState(int state) {
        this.state.setValue(state);
    }

    public String getName() {
        return name != null ? name.getValueSafe() : "";
    }

    public void setName(String name) {
        this.name.setValue(name);
    }

    /**
     * Builds "name (handler name)", or just the handler name when the node name is empty; with no
     * handler it is set to an empty string and nothing is logged.
     */
    public void updateDisplayName() {
        if (cmd == null) {
            displayName.set("");
            return;
        } else {
            if (name.isEmpty().getValue())
                displayName.set(cmd.getName());
            else
                displayName.set(name.getValue() + " (" + cmd.getName() + ")");
        }
        log.info(String.format("Cmd (%d), DisplayName (%s)", cmd.getHandlerNr(), displayName.get()));
    }

    public StringProperty displayNameProperty() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName.getValue();
    }

    public int getOutPos() {
        return outPos;
    }

    public int getNodeIdx() {
        return nodeIdx.get();
    }

    /**
     * Moves the node to a new index: it clears the name and setting at the old index on the
     * device, switches the index, then sends the saved setting and name for the new index.
     */
    public void setNodeIdx(int nodeIdx) {
        String oldName = getName();
        CommandHandler oldCmd = getCmd();
        int oldDelay = getDelay();
        int oldOutPos = getOutPos();

        setNodeName("");
        setNodeSetting(null, 0, 0);

        this.nodeIdx.set(nodeIdx);
        // setNodeSetting(null, ...) sets cmd to null on success, so it is restored here; the
        // following setNodeSetting needs cmd to reach the device.
        cmd = oldCmd;

        setNodeSetting(oldCmd, oldOutPos, oldDelay);
        setNodeName(oldName);
    }

    public IntegerProperty nodeIdxProperty() {
        return nodeIdx;
    }

    public int getDelay() {
        return delay;
    }

    public CommandHandler getCmd() {
        return cmd;
    }

    public int getOutPosDisplay() {
        // Output positions of 100 or more belong to the second bus, so both 5 and 105 are shown as
        // 6.
        return outPos >= 100 ? outPos - 100 + 1 : outPos + 1;
    }

    public int getDimmValue(int pos) {
        return cmd.getDevice().getDimmValue(getOutPos() + pos);
    }

    public ObjectProperty<Background> getBackgroundProperty(int outNum) {
        return (outNum < bgColors.size()) ? bgColors.get(outNum) : null;
    }

    public ObjectProperty<Paint> getBackgroundPaintProperty(int outNum) {
        return (outNum < bgPaintColors.size()) ? bgPaintColors.get(outNum) : null;
    }

    public SCOperator getOperator() {
        return cmd.getDevice().getOperator(this);
    }

    /**
     * Gives "bus - position": the operator's 1-based index within the first or second child list
     * of its device, chosen by whether its first output is below 100, for example "2 - 03".
     */
    public String getBusPos() {
        SCOperator op = getOperator();
        if (op == null)
            return "";
        else {
            if (op.getFirstOut() < 100)
                return String.format("1 - %02d", ((TreeObject<SCOperator>) op.getDevice().getItems().get(0)).getItems().indexOf(op) + 1);
            else
                return String.format("2 - %02d", ((TreeObject<SCOperator>) op.getDevice().getItems().get(1)).getItems().indexOf(op) + 1);
        }
    }

    public String getOperatorName() {
        SCOperator op = getOperator();
        return op != null ? op.getDisplayName() : "";
    }

    public int getOutOnOperator() {
        SCOperator op = getOperator();
        return op != null ? (outPos - op.getFirstOut() + 1) : 0;
    }

    public String getOutsOnOperator() {
        SCOperator op = getOperator();
        // For a handler with 2 outputs at outPos 10 on an operator whose first output is 8, this
        // gives "3 - 4"; with one output it gives only "3".
        if (op != null)
            return cmd.getNumOuts() == 1 ? String.valueOf(outPos - op.getFirstOut() + 1) : String.format("%d - %d", outPos - op.getFirstOut() + 1, outPos - op.getFirstOut() + cmd.getNumOuts());
        else
            return "";
    }

    public int getNodeIdxDisplay() {
        return nodeIdx.get() + 1;
    }

    public Node getIcon() {
        SVGContent g = SVGLoader.load(cmd.gfx.getValue());
        g.scaleTo(30, 30);
        g.setMouseTransparent(true);
        Group grp = new Group();
        grp.getChildren().add(g);
        return grp;
    }

    public String getDelayDisplay() {
        // A delay of 0 means the device's global delay is used; units are 20 ms, so a delay of 5
        // shows as "100 ms".
        int delay = (this.delay == 0) ? cmd.getDevice().globalDelay : this.delay;
        delay *= 20;
        return String.format("%d ms", delay);
    }

    public void updateOutput(int pos, int level) {
        // pos must be below the handler's output count, or the list lookup throws.
        bgColors.get(pos).set(new Background(new BackgroundFill(getCmd().getColor(pos, level), CornerRadii.EMPTY, Insets.EMPTY)));
        bgPaintColors.get(pos).set(getCmd().getColor(pos, level));
    }


    /**
     * Sends this node's current state for one node; the state is cut to its low byte, and the
     * result reports whether the device answered.
     */
    public boolean sendNodeState() {
        byte[] sendData = new byte[3];

        sendData[0] = 1;    // num nodes
        sendData[1] = (byte) nodeIdx.get();
        sendData[2] = (byte) (state.getValue() & 0xFF);

        return cmd.getDevice().sendPacket((byte) 0x6C, sendData, 0) != null;
    }

    public boolean setNodeSetting() {
        return setNodeSetting(cmd, outPos, delay);
    }

    /**
     * Packs the output position big-endian into two bytes (260 gives 0x01, 0x04) and the handler
     * number, delay and node index into one byte each. A null handler is sent as 0. The packet
     * goes through the current cmd's device, so cmd must be non-null when this is called.
     */
    public boolean setNodeSetting(CommandHandler newCmd, int newOutPos, int newDelay) {
        byte[] sendData = new byte[8];

        sendData[0] = (byte) 0xAA;  // magic numbers
        sendData[1] = (byte) 0x55;
        sendData[2] = 1;    // num nodes
        sendData[3] = (byte) (newOutPos >> 8);
        sendData[4] = (byte) (newOutPos & 0xFF);
        sendData[5] = (byte) (newCmd == null ? 0 : newCmd.getHandlerNr());
        sendData[6] = (byte) newDelay;
        sendData[7] = (byte) nodeIdx.get();

        if (cmd.getDevice().sendPacket((byte) 0x67, sendData, 0) != null) {
            cmd = newCmd;
            delay = newDelay;
            outPos = newOutPos;
            updateDisplayName();
            return true;
        } else
            return false;
    }

    public boolean setNodeName(String name) {
        // The device receives at most 16 characters, each cut to its low 8 bits; the local name
        // keeps the full string.
        int len = Math.min(16, name.length());

        byte[] nameData = new byte[2 + len];

        nameData[0] = (byte) nodeIdx.get();
        nameData[1] = (byte) len;
        for (int i = 0; i < len; i++)
            nameData[2 + i] = (byte) name.charAt(i);

        if (cmd.getDevice().sendPacket((byte) 0x70, nameData, 0) != null) {
            this.name.setValue(name);
            return true;
        } else
            return false;
    }

    /**
     * A negative index means the node is new, so a free index is taken from the device first; if
     * none is free, the node is left unchanged and is not added.
     */
    public void updateNode(int newPos) {
        if (cmd == null)
            return;

        if (nodeIdx.get() < 0) // add node ?
        {
            int idx = cmd.getDevice().getFreeNodeIdx();
            if (idx < 0)
                return;

            nodeIdx.set(idx);
            outPos = newPos;
            cmd.getDevice().addNode(this);
            setNodeSetting();
        } else  // update node
        {
            outPos = newPos;
            setNodeSetting();
        }
    }

    /**
     * Prefixes the caller's bytes with this node's index and returns the device's reply, or null
     * when sendPacket gives none.
     */
    public byte[] recvScSpecial(byte data[]) {
        byte[] sendData = new byte[1 + data.length];

        sendData[0] = (byte) getNodeIdx();
        System.arraycopy(data, 0, sendData, 1, data.length);

        return getCmd().getDevice().sendPacket((byte) 0x74, sendData, 0);
    }
}
