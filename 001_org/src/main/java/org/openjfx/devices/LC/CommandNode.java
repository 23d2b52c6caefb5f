/*
 * Models one node of an LC device, which binds a command handler (cmd) to an output position,
 * delay, dim value, address and function key, and exposes these as JavaFX properties for views.
 * Methods that change the device build a byte packet and pass it to cmd.getDevice().sendPacket.
 * Local fields change only when that call returns a non-null reply, so a failed send leaves the
 * node as it was. Per-output background and paint properties start from the handler's colors and
 * are recolored through updateOutput. The display name is rebuilt whenever name changes, and
 * serialization stores the handler only as its number.
 */
package org.openjfx.devices.LC;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Paint;

import org.openjfx.devices.LC.CommandHandler.CommandHandler;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.enums.SwitchType;
import org.openjfx.programmerfx.models.PatternModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandNode implements Serializable {

	private final static Logger log = LoggerFactory.getLogger(CommandNode.class);
    /**
     * Shared by every node, so all nodes use one data format identifier when placed on a clipboard
     * or drag board.
     */
    private static DataFormat dataformat = new DataFormat("com.lokstoredigital.LC.node");

    /**
     * Absolute output position on the device; values of 100 and above belong to the second branch
     * used by getBusPos and getOutPosDisplay.
     */
    private int outPos;
    private transient IntegerProperty nodeIdx = new SimpleIntegerProperty();
    private transient IntegerProperty addr = new SimpleIntegerProperty();
    private transient IntegerProperty fkey = new SimpleIntegerProperty();
    /**
     * Stored in 20 ms steps; zero makes getDelayDisplay fall back to the device's global delay.
     */
    private int delay;
    private transient LCOperator op;
    private transient CommandHandler cmd;

    private transient IntegerProperty state = new SimpleIntegerProperty();
    private transient IntegerProperty aspects = new SimpleIntegerProperty();
    private transient IntegerProperty numOuts = new SimpleIntegerProperty();
    private transient IntegerProperty groupDelay = new SimpleIntegerProperty();

    private transient IntegerProperty dimmValue = new SimpleIntegerProperty();

    private transient StringProperty name = new SimpleStringProperty();
    private transient StringProperty displayName = new SimpleStringProperty();
    private transient StringProperty script = new SimpleStringProperty();

    
    /**
     * Both lists are indexed by output number and hold cmd.getNumOuts() entries at the time they
     * were built.
     */
    private transient ArrayList<ObjectProperty<Background>> bgColors = new ArrayList<ObjectProperty<Background>>(); // node output background color
    private transient ArrayList<ObjectProperty<Paint>> bgPaintColors = new ArrayList<ObjectProperty<Paint>>(); // node output paint drawing color
    
    /**
     * Filled by getGroupSettings from the device reply.
     */
    private ArrayList<PatternModel> patterns = new ArrayList<PatternModel>();
    /**
     * Holds 0 up to aspects minus one, filled once in the constructor from the handler given then.
     */
    private ObservableList<Integer> aspectList = FXCollections.observableArrayList();
    
    private String logMsg;

    /**
     * cmd must be non-null here, because its output count, aspect count and colors are read at
     * once.
     */
    public CommandNode(CommandHandler cmd,int nodeIdx, int outPos, int delay, int dimValue, int addr, int fkey) {
        this.cmd = cmd;
        this.outPos = outPos;
        this.nodeIdx.set(nodeIdx);
        this.delay = delay;
        this.dimmValue.setValue(dimValue);
        this.addr.setValue(addr);
        this.fkey.setValue(fkey);
        this.groupDelay.set(0);
        
        // Each output starts at color level 160 for both the Background fill and the Paint.
        for(int i=0 ; i < cmd.getNumOuts() ; i++) {
        	ObjectProperty<Background> prop = new SimpleObjectProperty<Background>();
        	bgColors.add(prop);
        	prop.set(new Background(new BackgroundFill(getCmd().getColor(i,160), CornerRadii.EMPTY, Insets.EMPTY)));

        	ObjectProperty<Paint> prop2 = new SimpleObjectProperty<Paint>();
        	bgPaintColors.add(prop2);
        	prop2.set(Paint.valueOf(getCmd().getColor(i,160).toString()));
        }
        
        // For a handler with 3 aspects the list becomes [0, 1, 2].
        for(int i=0 ; i < cmd.getAspects() ; i++ ) {
        	aspectList.add(i);
        }
        
        // Keeps displayName in step with every later name change, including those made by
        // setNodeName and readObject callers.
        name.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            updateDisplayName();
        });
        
        updateDisplayName();
    }
    
    public static DataFormat getNodeDataFormat() {
        return dataformat;
    }

    /**
     * New property objects replace the old ones, so a view bound to the earlier objects must fetch
     * them again after this call.
     */
    public void updateBgColors() {
    	bgColors.clear();
    	bgPaintColors.clear();
    	
    	for(int i=0 ; i < cmd.getNumOuts() ; i++) {
    		ObjectProperty<Background> prop = new SimpleObjectProperty<Background>();
    		bgColors.add(prop);
    		prop.set(new Background(new BackgroundFill(getCmd().getColor(i,160), CornerRadii.EMPTY, Insets.EMPTY)));
    		
    		ObjectProperty<Paint> prop2 = new SimpleObjectProperty<Paint>();
    		bgPaintColors.add(prop2);
    		prop2.set(Paint.valueOf(getCmd().getColor(i,160).toString()));
    	}
    }
    
    /**
     * Written after the default fields in this order (handler number, state, name), and readObject
     * reads them back in the same order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeInt(cmd.getHandlerNr());
        s.writeInt(state.getValue());
        s.writeUTF(name.getValueSafe());
    }

    /**
     * Field initializers do not run on deserialization, so only state and name are rebuilt here;
     * cmd and the other transient properties stay null until set again.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        state = new SimpleIntegerProperty();
        name = new SimpleStringProperty();
        // handler number is read but not used
        s.readInt();
        state.setValue(s.readInt());
        name.setValue(s.readUTF());
    }

    /**
     * Wraps back to zero after the last aspect: with 3 aspects, state 2 becomes 0. The local state
     * changes even if the send fails, because the send result is ignored.
     */
    public int incNodeState() {
    	setState(state.getValue()+1 >= cmd.getAspects() ? 0 :state.getValue()+1);
    	sendNodeState();
        return state.getValue();
    }

    public IntegerProperty stateProperty() {
        return state;
    }

    public int getGroupDelay() {
		return groupDelay.getValue();
	}

	public void setGroupDelay(int delay) {
		groupDelay.setValue(delay);
	}

	public int getAspects() {
		return cmd.getAspects();
	}

	public void setAspects(int aspects) {
		this.aspects.setValue(aspects);
	}

	public int getNumOuts() {
        return cmd.getNumOuts();
    }
    
    public void setNumOuts(int numouts) {
    	numOuts.setValue(numouts);
    }
    
    /**
     * Group handlers have no outputs of their own, so a dash is shown.
     */
    public String getDisplayNumOuts() {
    	if(cmd.getType() == SwitchType.Group.getValue())
    		return "-";
    	
    	return Integer.toString(cmd.getNumOuts());
    }

		
    public ObservableList<Integer> getAspectList() {
    	return aspectList;
    }

    public int getState() {
        return state.getValue();
    }

    public void setState(int newState) {
        state.setValue(newState);
    }

    public IntegerProperty dimmValueProperty() {
        return dimmValue;
    }
    
    public int getDimmValue() {
        return dimmValue.getValue();
    }

    public void setDimmValue(int value) {
        dimmValue.setValue(value);
    }

    /**
     * name can be null after deserialization, which this check covers.
     */
    public String getName() {
    	if(name != null)
            return name.getValueSafe();
    	
    	return "";
    }

    public void setName(String newName) {
        name.setValue(newName);
    }
    
    public String getScript() {
    	return script.getValue();
    }
    
    public void setScript(String script) {
    	this.script.setValue(script);
    }

    /**
     * With name "Main" and handler name "Signal" the result is "Main (Signal)"; an empty name
     * shows only the handler name.
     */
    public void updateDisplayName() {
        if (cmd == null) {
        	displayName.set("");
            return;
        }
        
        if(name.isEmpty().getValue()) {
        	displayName.set(cmd.getName());
        }else {
        	displayName.set(name.getValue()+" ("+cmd.getName()+")");
        }
        
        log.debug(String.format("Cmd (%d), DisplayName (%s)",cmd.getHandlerNr(),displayName.get()));
    }

    public StringProperty displayNameProperty() {
        return displayName;
    }

    public String getDisplayName() {
       	return displayName.getValue();
    }
    
    /**
     * Only type codes 0, 2 and 4 get their own text; every other code shows the signal text.
     */
    public String getTypeDisplay() {
    	if(cmd == null)
    		return ResourceBundleUtil.getString("label.unknown.text");
    	
    	switch(cmd.getType()) {
	    	case 0: 
	    		return ResourceBundleUtil.getString("SwitchText"); 	
	    	case 2:
	    		return ResourceBundleUtil.getString("OthersText");
	    	case 4:
	    		return ResourceBundleUtil.getString("GroupText");
	    	default:
	    		return ResourceBundleUtil.getString("SignalText");
    	}
    }

    public int getOutPos() {
        return outPos;
    }

    public void setOutPos(int outPos) {
        this.outPos = outPos;
    }

    public int getNodeIdx() {
        return nodeIdx.get();
    }

    /**
     * Moves the node on the device: the name and the setting are cleared at the old index, then
     * the saved handler, position and delay are sent again under the new index. cmd is saved first
     * because a successful clear sets it to null, and setNodeSetting needs it to reach the device.
     * The saved name is restored only locally.
     */
    public void setNodeIdx(int nodeIdx) {
        String nodeName = getName();
    	CommandHandler cmd = getCmd();
    	int delay = getDelay();
    	int outPos = getOutPos();
    	setNodeName("");
    	setNodeSetting(null,0,0);
    	this.nodeIdx.set(nodeIdx);
    	this.cmd = cmd;
    	// The address is always one above the index, as in updateNode.
    	this.addr.set(nodeIdx + 1);
    	setNodeSetting(cmd,outPos,delay);
    	setName(nodeName);
    }
    
    /**
     * Changes the index locally only; no packet is sent and addr is left as it is.
     */
    public void setIdx(int idx) {
    	nodeIdx.set(idx);
    }

    public IntegerProperty nodeIdxProperty() {
        return nodeIdx;
    }

    public int getAddr() {
        return addr.get();
    }

    public void setAddr(int addr) {
        this.addr.set(addr);
    }

    public IntegerProperty addrProperty() {
        return addr;
    }

    public int getFkey() {
        return fkey.get();
    }

    public void setFkey(int fkey) {
        this.fkey.set(fkey);
    }

    public IntegerProperty inchProperty() {
        return fkey;
    }
    
    public int getDelay() {
		return delay;
	}

	public CommandHandler getCmd() {
        return cmd;
    }

    public void setCmd(CommandHandler cmd) {
        this.cmd = cmd;
    }

    /**
     * ************************************
     * 
     * Special functions specifically for LC models
     * 
     * *************************************
     */

    public int getOutPosDisplay() {
        // Both branches count from one: outPos 103 shows 4 and outPos 7 shows 8.
        return outPos >= 100 ? outPos - 100 + 1 : outPos + 1;
    }

    public int getDimmValue(int pos) {
    	// pos is relative to this node's first output and is added to outPos to get the
    	// device-wide output.
    	return cmd.getDevice().getDimmValue(getOutPos()+pos);
    }
    
    /**
     * Returns null for an output number beyond the list, so callers must check.
     */
    public ObjectProperty<Background> getBackgroundProperty(int outNum) {
    	if(outNum < bgColors.size()) {
    		return bgColors.get(outNum);
    	}
    	
    	return null;
    }
    
    public ObjectProperty<Paint> getBackgroundPaintProperty(int outNum) {
    	if(outNum < bgPaintColors.size()) {
    		return bgPaintColors.get(outNum);
    	}
    	
    	return null;
    }
    
    public LCOperator getOperator() {
        return cmd.getDevice().getOperator(this);
    }

    public String getBusPos() {
    	LCOperator op = getOperator();
    	
        if(op == null) return "";
        
        // Operators whose first output is below 100 are listed under the device's first item, the
        // others under its second. The third operator of the second item gives "2 - 03"; an
        // operator not found gives index -1 and so "00".
        if(op.getFirstOut() < 100) {
        	return String.format("1 - %02d",((TreeObject)op.getDevice().getItems().get(0)).getItems().indexOf(op) + 1);
        }else {
        	return String.format("2 - %02d",((TreeObject)op.getDevice().getItems().get(1)).getItems().indexOf(op) + 1);
        }
    }
    
    public String getOperatorName() {
    	LCOperator op = getOperator();
    	if(op != null) {
    		return op.getDisplayName();
    	}
    	
    	return "";
    }
    
    public int getOutOnOperator() {
    	LCOperator op = getOperator();
    	
    	if(op != null) {
    		// Output number counted from one within the operator: outPos 12 on an operator
    		// starting at 8 gives 5.
    		return outPos - op.getFirstOut()+1;
    	}else {
    		return 0;
    	}
    }
    
    public String getOuts() {
    	if(cmd.getType() == SwitchType.Group.getValue())
    		return "-";
    	
    	if(cmd.getNumOuts() == 1) {
    		return String.valueOf(outPos+1);
    	}else {
    		// One-based range of the outputs used: outPos 4 with 3 outputs gives "5 - 7".
    		return String.format("%d - %d",outPos+1,outPos+cmd.getNumOuts());
    	}
    }
    
    public String getOutsOnOperator() {
    	LCOperator op = getOperator();
    	
    	if(op != null) {
    		if(cmd.getNumOuts() == 1) {
        		return String.valueOf(outPos - op.getFirstOut()+1);
        	}else {
        		return String.format("%d - %d",outPos-op.getFirstOut()+1,outPos-op.getFirstOut()+cmd.getNumOuts());
        	}
    	}
    	
    	return "";
    }
    
    public int getNodeIdxDisplay() {
        return nodeIdx.get() + 1;
    }

    /**
     * Builds a new 30 by 30 icon from the handler's graphics path on each call. It is mouse
     * transparent so clicks reach the control underneath.
     */
    public Node getIcon() {
        SVGContent content = SVGLoader.load(cmd.gfx.getValue().toString());
        content.scaleTo(30d, 30d);
        content.setMouseTransparent(true);
        Group group = new Group();
        group.getChildren().add(content);
        
        return group;
    }
    
    public String getDelayDisplay() {
    	if(cmd.getType() == SwitchType.Group.getValue())
    		return "-";
    	
    	int delay = 0;
    	
    	// A handler without delay support shows a dash. Otherwise a zero node delay uses the
    	// device's global delay: with a global delay of 10 the text is "200 ms".
    	if( cmd.getDelay()) {
	    	delay = this.delay==0 ? cmd.getDevice().globalDelay : this.delay;
	    	delay *= 20; // delay in ms
    	}else {
    		return "-";
    	}
    	
    	return String.format("%d ms", delay);
	}
    
    public String getGroupDelayDisplay() {
    	// 255 means a random delay and 0 means none; any other value is in 20 ms steps, so 3 shows
    	// "60 ms".
    	if(groupDelay.getValue() == 255) {
    		return ResourceBundleUtil.getString("UseRandomText");
    	}else if(groupDelay.getValue() == 0) {
    		return ResourceBundleUtil.getString("none.text");
    	}else {
    		return String.format("%d ms", groupDelay.getValue()*20);
    	}
    }
    
	public ArrayList<PatternModel> getPatterns() {
		return patterns;
	}

	/**
	 * pos must be below the number of outputs; here an out-of-range pos throws, while the
	 * three-argument overload catches and prints the error.
	 */
	public void updateOutput(int pos, int level) {
		bgColors.get(pos).set(new Background(new BackgroundFill(getCmd().getColor(pos,level), CornerRadii.EMPTY, Insets.EMPTY)));
		bgPaintColors.get(pos).set(getCmd().getColor(pos,level));
	}

	public void updateOutput(int state, int pos, int level) {
		try {
		bgColors.get(pos).set(new Background(new BackgroundFill(getCmd().getColor(state,pos,level), CornerRadii.EMPTY, Insets.EMPTY)));
		bgPaintColors.get(pos).set(getCmd().getColor(state,pos,level));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Packet of three bytes: a fixed 0x01, the node index and the low byte of the state. Returns
	 * true only when the device gives a reply.
	 */
	public boolean sendNodeState() {
		byte[] sendData = new byte[3]; 
	
		sendData[0] = 0x01;
		sendData[1] = (byte)nodeIdx.get();
		sendData[2] =  (byte) (state.getValue() & 0xFF);
	
		byte[] z = cmd.getDevice().sendPacket((byte) 108,sendData,0);
		if(z != null) {
			return true;
		}else {
			return false;
		}
	}
	
    public boolean setNodeSetting() {
    	return setNodeSetting(cmd,outPos,delay);
    }
    
	/**
	 * Packet layout: two fixed leading bytes, a fixed 0x01, outPos as a 16-bit big-endian value,
	 * the handler number (0 for a null handler), the delay and the node index. The packet goes
	 * through the current cmd's device, so cmd must be non-null even when newCmd is null.
	 */
	public boolean setNodeSetting(CommandHandler newCmd, int newOutPos, int newDelay) {
		byte[] sendData = new byte[8];

		sendData[0] = (byte) 0xAA;
		sendData[1] = (byte) 0x55;
		sendData[2] = (byte) 0x01;
		sendData[3] = (byte) (newOutPos >> 8);
		sendData[4] = (byte) (newOutPos & 0xFF);
		sendData[5] = (byte) (newCmd == null ? 0 : newCmd.getHandlerNr());
		sendData[6] = (byte) (newDelay);
		sendData[7] = (byte)nodeIdx.get();

		byte[] z = cmd.getDevice().sendPacket((byte) 103, sendData, 0);
		
		// The new handler, position and delay are kept only after a reply, so a failed send leaves
		// the old setting in place.
		if(z != null) {
			cmd = newCmd;
			delay = newDelay;
			outPos = newOutPos;

			updateDisplayName();
			
			return true;
		}else {
			return false;
		}
	}
   
    /**
     * newCmd must be non-null, since its handler number is used to find the pattern before
     * anything is sent. A null script takes the pattern's script.
     */
    public boolean setNodeSetting2(CommandHandler newCmd, int newOutPos, int newDelay, int newFkey, String nodename, String newscript) {
		int pos = 0;
		PatternModel p = cmd.getDevice().getPattern(newCmd.getHandlerNr());
		
		if(p == null) {
			log.error(String.format("Unable to find handlerNr (%d) in config file (%s) ...",newCmd.getHandlerNr(),Reference.DIR_CONFIG+File.separator+Reference.PATTERN_FILE));
			return false;
		}
		
		if(newscript == null)
			newscript = p.getScript();
		
		// The 14 fixed bytes are the two-byte header, two position bytes, the handler, delay,
		// index, outputs, aspects, dim value, type and fkey bytes, and the two-byte name length.
		// With name "A1", an empty script and handler name "Sig" the buffer is 14+2+2+0+2+3 = 23
		// bytes.
		byte[] sendData = new byte[14+nodename.length()+2+newscript.length()+2+p.getName().length()];
		
		sendData[pos++] = (byte) 0xAA;
		sendData[pos++] = (byte) 0x55;
		
		sendData[pos++] = (byte) (newOutPos >> 8);
		sendData[pos++] = (byte) (newOutPos & 0xFF);
		sendData[pos++] = (byte) (newCmd == null ? 0 : newCmd.getHandlerNr());
		sendData[pos++] = (byte) (newDelay);
		sendData[pos++] = (byte) nodeIdx.get();
		sendData[pos++] = (byte) (p.getNumouts() & 0xFF);
		
		sendData[pos++] = (byte) (p.getAspects() & 0xFF);
		sendData[pos++] = (byte) (p.getDimmValue() & 0xFF);
		sendData[pos++] = (byte) (p.getType() & 0xFF);
		
		sendData[pos++] = (byte) (newFkey);
		System.out.println("Fkey = "+newFkey);
		// Each string is sent as a 16-bit big-endian length followed by its bytes from the
		// platform default charset.
		sendData[pos++] = (byte)(nodename.length() >> 8);
		sendData[pos++] = (byte)(nodename.length() & 0xFF);
		byte[] name = nodename.getBytes();
		for(int i=0 ; i < nodename.length() ; i++) {
			sendData[pos++] = (byte)(name[i] & 0xFF);
		}
		
		sendData[pos++] = (byte)(newscript.length() >> 8);
		sendData[pos++] = (byte)(newscript.length() & 0xFF);
		byte[] script = newscript.getBytes();
		for(int i=0 ; i < newscript.length() ; i++) {
			sendData[pos++] = (byte)(script[i] & 0xFF);
		}
		
		sendData[pos++] = (byte)(p.getName().length() >> 8);
		sendData[pos++] = (byte)(p.getName().length() & 0xFF);
		byte[] handlername = p.getName().getBytes();
		for(int i=0 ; i < p.getName().length() ; i++) {
			sendData[pos++] = (byte)(handlername[i] & 0xFF);
		}
		
		
		if(cmd.getDevice().sendPacket((byte) 110, sendData, 0) != null) {
			cmd = newCmd;
			delay = newDelay;
			outPos = newOutPos;
			fkey.set(newFkey);

			updateDisplayName();

			return true;
		}else {
			return false;
		}
	}
	
	
	public boolean getGroupSettings() {
		byte[] sendData = new byte[1]; 
		byte[] receiveData;
		// Cleared first, so after a failed request the list is empty.
		patterns.clear();

		sendData[0] = (byte) (nodeIdx.get() & 0xFF);
		
		if((receiveData = cmd.getDevice().sendPacket((byte) 117,sendData,0)) != null) {
			// first byte is the number of patterns, each pattern has 3 bytes
			int pos = 0, len = (receiveData[pos++] & 0xFF)*3;
			
			// A reply of [2, a, b, c, d, e, f] yields two PatternModels built from (a, b, c) and
			// (d, e, f).
			while(len > 0 ) {
				patterns.add(new PatternModel((receiveData[pos] & 0xFF),(receiveData[pos+1] & 0xFF),(receiveData[pos+2] & 0xFF)));
				pos+=3;
				len-=3;
			}
			
			return true;
		}else
			return false;
	}

	/**
	 * Packet: two leading bytes, node index, count, patternLen as 16-bit big-endian, then the
	 * pattern bytes. pattern must hold at least patternLen bytes.
	 */
	public boolean setGroupSetting(int count, int patternLen, byte[] pattern) {
		byte[] sendData = new byte[6+patternLen]; 
			
		sendData[0] = (byte) 0xAA;
		sendData[1] = (byte) 0x55;
			
		sendData[2] = (byte) (nodeIdx.get() & 0xFF);
		sendData[3] = (byte) (count & 0xFF);
		sendData[4] = (byte) (patternLen >> 8);
		sendData[5] = (byte) (patternLen & 0xFF);
			
		for(int i=0 ; i < patternLen ; i++)
			sendData[i+6] = (byte) (pattern[i] & 0xFF);

		if(cmd.getDevice().sendPacket((byte) 105,sendData,0) != null) {
			return true;
		}else
			return false;
	}
	
	public boolean setNodeName(String newName) {
		// At most 80 characters are sent, each as its low 8 bits, and the length fits in one byte.
		// A 100-character name sends an 82-byte packet.
		int len = Math.min(80,newName.length());
		
		byte[] sendData = new byte[2+len];
		int pos = 0;
		
		sendData[pos++] = (byte)nodeIdx.get();
		sendData[pos++] = (byte)len;
		
		for(int i=0 ; i < len ; i++)
			sendData[pos++] = (byte)newName.charAt(i);
		
		if(cmd.getDevice().sendPacket((byte) 112, sendData, 0) != null) {
			// On success the local name takes the whole string given, not the truncated one sent.
			this.name.setValue(newName);
			return true;
		}
		
		return false;
	}
	
    /**
     * Stores the operator given, then places the node as the one-argument overload does.
     */
    public void updateNode(LCOperator op,int newPos) {
    	this.op = op;
    	
    	updateNode(newPos);
    }
	
    /**
     * Does nothing without a handler. A node with a negative index has not been placed yet: it
     * takes a free index from the device, registers itself there and then sends its setting. If no
     * index is free it returns and stays unplaced. A placed node only moves to the new position
     * and sends again.
     */
    public void updateNode(int newPos) {
        int idx;

        if(cmd == null) return;

        if(nodeIdx.get() < 0) {
        	if((idx = cmd.getDevice().getFreeNodeIdx()) < 0)
                return;

            addr.set(idx+1);
            nodeIdx.set(idx);
            outPos = newPos;
        	
        	cmd.getDevice().addNode(this);
        	setNodeSetting();
        }
        else {
            // outPos is set before sending, so it keeps the new value even if the send fails.
            outPos = newPos;
        	setNodeSetting();
        }
    }
    
    /**
     * Prepends the node index to data and returns the device's reply as it is; the other senders
     * treat a null reply as failure.
     */
    public byte[] recvScSpecial(byte[] data) {
    	int i=0;
		byte[] sendData = new byte[1+data.length];
		sendData[i++] = (byte)getNodeIdx();
		
		for(int j=0 ; j < data.length ; j++)
			sendData[i+j] = data[j];
		
		return getCmd().getDevice().sendPacket((byte) 116, sendData, 0);
    }
    
}
