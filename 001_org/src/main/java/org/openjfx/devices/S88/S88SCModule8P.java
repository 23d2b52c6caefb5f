/*
 * Models the GBM 8P, an eight-channel occupancy module with RailCom and a rain-mode flag. Its
 * channels are S88RailComInputChannel objects fed from a 16-bit word of eight occupancy and eight
 * shortcut bits. The controller type reported by the commander picks the v2 or the original
 * variant for id, image and name. Device exchanges go through the commander over UDP or TCP,
 * depending on its network type. They read current, DCC addresses and level settings into the
 * channels and three local arrays, write one channel's levels back, and read or write the
 * rain-mode flag.
 */
package org.openjfx.devices.S88;

import com.pixelduke.control.ribbon.RibbonGroup;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.NetworkType;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class S88SCModule8P extends S88ModulObject {
    /**
     * Local copy of the rain-mode state: recvRainmodeStatus updates it from the device and
     * setRainmode changes it only locally, while sendRainmodeStatus takes its value from an
     * argument, not from this property.
     */
    private final BooleanProperty rainmode = new SimpleBooleanProperty();
    /**
     * Per-channel level caches, index 0..7; they stay zero until recvSettings reads a complete
     * reply, and sendSettings transmits whatever they hold.
     */
    private final byte detectLevels[]  = new byte[8];
    private final byte shortcutLevels[]  = new byte[8];
    private final byte railcomLevels[] = new byte[8];
    
    public S88SCModule8P(int addr, S88Commander dev, S88BusObject me) {
        super("GBM 8P", addr, dev, me);
    }
    
    @Override
    public final ImageView getIcon() {
        return new ImageView(Reference.LODI_GBM8P_ICON);
    }
    
    @Override
    public int getId() {
        // Only an exact match with the v2 product value selects v2; every other controller type
        // falls back to the original 8P, and getDeviceImageUrl and getProductName use the same
        // test.
        if (dev.getControllerType() == ProductName.LODI_8_GBM_P_V2.getValue())
            return ProductName.LODI_8_GBM_P_V2.getValue();
        else
            return ProductName.LODI_8_GBM_P.getValue();
    }
    
    @Override
    public byte getType() {
        return (byte)getId();
    }
    
    @Override
    public String getObjectType() {
        return ResourceBundleUtil.getString("product.objtype.lodi.s88.module.8gbm.p");
    }
    
    @Override
    public RibbonGroup getRibbonGroup() {
        return null;
    }
    
    @Override
    public void setRibbonGroup(RibbonGroup group) {
    }
    
    @Override
    public RootLayoutController getRootLayoutController() {
        return null;
    }
    
    @Override
    public String getDeviceImageUrl() {
        if (dev.getControllerType() == ProductName.LODI_8_GBM_P_V2.getValue())
            return "Devices/LoDi-8-GBM-P-v2.png";
        else
            return "Devices/LoDi-8-GBM-P.png";
    }
    
    @Override
    public boolean isProgrammable() {
        return true;
    }
    
    @Override
    public boolean hasQualityValue() {
        return true;
    }
    
    @Override
    public int getNumOut() {
        // 16 inputs for 8 channels: the low 8 bits are occupancy, the next 8 are shortcut flags.
        return 16;
    }
    
    @Override
    public int getChannelCnt() {
        return 8;
    }
    
    @Override
    public boolean hasRailCom() {
        return true;
    }
    
    @Override
    public boolean hasCurrent() {
        return true;
    }
    
    @Override
    public int getStartAddr() {
        return 0x0000;
    }
    
    @Override
    public int getEndAddr() {
        return 0xFFFF;
    }
    
    @Override
    public Boolean autoReboot() {
        return true;
    }
    
    @Override
    public String getProductName() {
        if (dev.getControllerType() == ProductName.LODI_8_GBM_P_V2.getValue())
            return ResourceBundleUtil.getString("product.name.lodi.s88.module.8gbm.p.v2");
        else
            return ResourceBundleUtil.getString("product.name.lodi.s88.module.8gbm.p");
    }
    
    @Override
    protected void initChannels() {
        // Channels must be S88RailComInputChannel, since setInput, setInputs and the recv methods
        // cast to it; listening to both occupancy and shortcut keeps the status text current for
        // either change.
        for (int idx = 0; idx < getChannelCnt(); idx++) {
            this.channels[idx] = new S88RailComInputChannel(idx, this);
            this.channels[idx].occupiedProperty().addListener((obs, oldStatus, newStatus) -> {
                updateStatusText();
            });
            ((S88RailComInputChannel)this.channels[idx]).shortcutProperty().addListener((obs, oldStatus, newStatus) -> {
                updateStatusText();
            });
        }
    }
    
    @Override
    public void setInput(int channelIdx, boolean status) {
        // Index 5 sets channel 5's occupancy, index 13 sets channel 5's shortcut, and 16 or more
        // changes nothing.
        if (channelIdx < getChannelCnt()) {
            this.channels[channelIdx].setOccupied(status);
        } else if (channelIdx < (2*getChannelCnt())) {
            ((S88RailComInputChannel)this.channels[channelIdx - getChannelCnt()]).setShortcut(status);
        }
    }
    
    @Override
    public void setInputs(Integer inputs) {
        // Shortcut flags come from bits 8..15 after the base call, e.g. 0x8000 sets only channel
        // 7's shortcut and clears the others.
        super.setInputs(inputs);
        for (int i = 0; i < getChannelCnt(); i++) {
            ((S88RailComInputChannel)this.channels[i]).setShortcut((inputs & (1 << (i+8))) > 0);
        }
    }

    public Boolean getRainmode() {
        return rainmode.get();
    }
    
    public void setRainmode(boolean status) {
        rainmode.set(status);
    }
    
    /**
     * Only indexes below 8 are accessed in all three getter and setter pairs; higher ones read 0
     * and their writes are ignored.
     */
    public byte getDetectLevel(int channelNr) {
        if (channelNr < detectLevels.length) {
            return detectLevels[channelNr];
        }
        return (byte)0x00;
    }
    
    public void setDetectLevel(int channelNr, byte value) {
        if (channelNr < detectLevels.length) {
            detectLevels[channelNr] = value;
        }
    }
    
    public byte getShortcutLevel(int channelNr) {
        if (channelNr < shortcutLevels.length) {
            return shortcutLevels[channelNr];
        }
        return (byte)0x00;
    }
    
    public void setShortcutLevel(int channelNr, byte value) {
        if (channelNr < shortcutLevels.length) {
            shortcutLevels[channelNr] = value;
        }
    }
    
    public byte getRailcomLevel(int channelNr) {
        if (channelNr < railcomLevels.length) {
            return railcomLevels[channelNr];
        }
        return (byte)0x00;
    }
    
    public void setRailcomLevel(int channelNr, byte value) {
        if (channelNr < railcomLevels.length) {
            railcomLevels[channelNr] = value;
        }
    }
    
    @Override
    protected boolean recvSpecial() {
        return true;
    }
        
    public boolean recvRainmodeStatus() {
        byte[] sendData;
        byte[] receiveData;
        
        // Without a commander there is no way to reach the device, so false is returned before any
        // request is built.
        if (null == dev) return false;
        
        sendData = new byte[2];
        sendData[0] = (byte)(this.getAddr() & 0xff);
        // Same command as sendRainmodeStatus, but with 0xFF (-1) in the value position.
        sendData[1] = (byte)-1;
        
        if (dev.getNetworkType() == NetworkType.UDP.getValue()) {
            receiveData = dev.sendPacket((byte)0x9D, sendData, 0);
        } else {
            receiveData = dev.sendTcpPacket((byte)0x9D, sendData);
        }
        // Byte 1 of the reply carries the state, and any nonzero value sets rainmode true; the
        // property is set on the calling thread, and true is returned even when no reply arrived.
        if ((receiveData != null) && (receiveData.length > 1)) {
            rainmode.set(receiveData[1] != 0);
        }
        return true;
    }
    
    public boolean sendRainmodeStatus(int rainmode) {
        byte[] sendData;
        byte[] receiveData;
        
        sendData = new byte[2];
        sendData[0] = (byte)(this.getAddr() & 0xff);
        // Only the low 8 bits of the int are sent, e.g. 257 goes out as 1; rainmode here is the
        // parameter, and the local property is not updated.
        sendData[1] = (byte)rainmode;
        
        if (dev.getNetworkType() == NetworkType.UDP.getValue()) {
            receiveData = dev.sendPacket((byte)0x9D, sendData, 0);
        } else {
            receiveData = dev.sendTcpPacket((byte)0x9D, sendData);
        }
        // True only means a reply arrived.
        return (receiveData != null);
    }
    
    public boolean recvCurrentLevel() {
        byte[] sendData;
        byte[] receiveData;
        
        sendData = new byte[1];
        sendData[0] = (byte)(getAddr() & 0xff);
        
        if (dev.getNetworkType() == NetworkType.UDP.getValue()) {
            receiveData = dev.sendPacket((byte)0xAA, sendData, 0);
        } else {
            receiveData = dev.sendTcpPacket((byte)0xAA, sendData);
        }
        if ((receiveData != null) && (receiveData.length > 0)) {
            // Needs a first byte of at least 8 and at least 9 bytes in all; channel i's current is
            // byte 1+i as 0..255, applied on the JavaFX thread.
            if ((receiveData[0] >= getChannelCnt()) && (receiveData.length > getChannelCnt())) {
                Platform.runLater(() -> {
                    for (int i = 0; i < getChannelCnt(); i++) {
                        ((S88RailComInputChannel)this.getChannel(i)).setCurrent(receiveData[1+i] & 0xFF);
                    }
                });
            }
        }
        return true;
    }
    
    public boolean recvLokAddrs() {
        byte[] sendData;
        byte[] receiveData;
        
        sendData = new byte[1];
        sendData[0] = (byte)(this.getAddr() & 0xff);
        
        if (dev.getNetworkType() == NetworkType.UDP.getValue()) {
            receiveData = dev.sendPacket((byte)0xA7, sendData, 0);
        } else {
            receiveData = dev.sendTcpPacket((byte)0xA7, sendData);
        }
        if ((receiveData != null) && (receiveData.length > 0)) {
            Platform.runLater(() -> { 
                // The count in byte 0 is clipped to the whole entries the reply holds, so a
                // truncated reply cannot overrun; e.g. bytes 0x00, 0x12, 0x34 add address 0x1234
                // (4660) to channel 0 with direction false, and addDccAddr ignores an address the
                // channel already has.
                int cnt = Math.min(receiveData[0] & 0xFF, (receiveData.length - 1) / 3);
                // each entry: channel, high byte (bit 7 = direction), low byte
                for (int i = 0; i < cnt; i++) {
                    int channelNr = receiveData[1+3*i] & 0xFF;
                    if (channelNr >= getChannelCnt()) {
                        continue;
                    }
                    S88RailComInputChannel channel = (S88RailComInputChannel)this.getChannel(channelNr);
                    channel.addDccAddr((receiveData[1+3*i+1] & 0x7f) << 8 | receiveData[1+3*i+2] & 0xff, 
                            (receiveData[1+3*i+1] & 0x80) != 0);
                }
            });
        }
        return true;
    }
    
    public boolean recvSettings() {
        byte[] sendData;
        byte[] receiveData;
        
        sendData = new byte[1];
        sendData[0] = (byte)(this.getAddr() & 0xff);
        
        if (dev.getNetworkType() == NetworkType.UDP.getValue()) {
            receiveData = dev.sendPacket((byte)0xA8, sendData, 0);
        } else {
            receiveData = dev.sendTcpPacket((byte)0xA8, sendData);
        }
        if ((receiveData != null) && (receiveData.length > 0)) {
            // Needs 24 level bytes after the count, with offsets 1, 9 and 17 starting the detect,
            // shortcut and RailCom blocks; the arrays are updated directly on the calling thread.
            if ((receiveData[0] >= 3*getChannelCnt()) && (receiveData.length > 3*getChannelCnt())) {
                for (int i = 0; i < getChannelCnt(); i++) {
                    detectLevels[i] = receiveData[1+i];
                    shortcutLevels[i] = receiveData[1+i+8];
                    railcomLevels[i] = receiveData[1+i+16];
                }
            }
        }
        return true;
    }       
    
    public boolean sendSettings(int channelNr) {
        byte[] sendData;
        byte[] receiveData;
        
        sendData = new byte[6];
        // Rejects channels outside 0..7 without sending anything.
        if ((channelNr < 0) || (channelNr >= getChannelCnt())) {
            return false;
        }
        sendData[0] = (byte)(this.getAddr() & 0xff);
        // Request layout: address byte, 0x04, channel, then that channel's detect, shortcut and
        // RailCom levels.
        sendData[1] = 0x04;
        sendData[2] = (byte)channelNr;
        sendData[3] = (byte)detectLevels[channelNr];
        sendData[4] = (byte)shortcutLevels[channelNr];
        sendData[5] = (byte)railcomLevels[channelNr];
                
        if (dev.getNetworkType() == NetworkType.UDP.getValue()) {
            receiveData = dev.sendPacket((byte)0xA9, sendData, 0);
        } else {
            receiveData = dev.sendTcpPacket((byte)0xA9, sendData);
        }
        // Returns whether any reply came back, without inspecting it.
        return (receiveData != null);
    }
}
