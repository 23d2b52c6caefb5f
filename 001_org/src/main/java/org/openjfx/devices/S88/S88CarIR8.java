/*
 * Models an eight-channel S88 module whose channels report occupancy, short circuit, current and
 * DCC addresses, and keeps per-channel detect, shortcut and RailCom levels locally. initChannels
 * creates one S88RailComInputChannel per channel and refreshes the status text whenever occupancy
 * or shortcut changes. The recv methods query the module at its bus address through the commander
 * and copy the reply into the channels or the level arrays. sendSettings writes one channel's
 * three cached levels back.
 */
package org.openjfx.devices.S88;

import com.pixelduke.control.ribbon.RibbonGroup;

import javafx.application.Platform;
import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProductName;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class S88CarIR8 extends S88ModulObject {

	/**
	 * Indexed by channel 0..7; recvSettings fills these arrays and sendSettings reads them.
	 */
	private byte detectLevels[] = new byte[8];
	private byte shortcutLevels[] = new byte[8];
	private byte railcomLevels[] = new byte[8];

	public S88CarIR8(int addr, S88Commander dev, S88BusObject me) {
		super("Car-IR8", addr, dev, me);

		this.setPower(true);
	}

	@Override
	public final ImageView getIcon() {
		return new ImageView(Reference.LODI_CARIR8_ICON);
	}

	@Override
	public int getId() {
		return ProductName.LODI_CARIR8.getValue();
	}

	@Override
	public byte getType() {
		// Only the low 8 bits of the product id are kept.
		return (byte) getId();
	}

	@Override
	public String getObjectType() {
		return ResourceBundleUtil.getString("product.objtype.lodi.s88.module.carir8");
	}

	@Override
	public RibbonGroup getRibbonGroup() {
		return null;
	}

	@Override
	public void setRibbonGroup(RibbonGroup g) {
	}

	@Override
	public RootLayoutController getRootLayoutController() {
		return null;
	}

	@Override
	public String getDeviceImageUrl() {
		return "Devices/LoDi-Car-IR8.png";
	}

	@Override
	public boolean isProgrammable() {
		return true;
	}

	@Override
	public int getNumOut() {
		// 16 input bits: the low 8 are occupancy and the high 8 are shortcut flags, matching
		// setInput and setInputs.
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
		return 0x3000;
	}

	@Override
	public int getEndAddr() {
		return 0xf800;
	}

	@Override
	public Boolean autoReboot() {
		return false;
	}

	@Override
	public String getProductName() {
		return ResourceBundleUtil.getString("product.name.lodi.s88.module.carir8");
	}

	@Override
	protected void initChannels() {
		for(int idx = 0; idx < getChannelCnt(); idx++) {
			channels[idx] = new S88RailComInputChannel(idx, this);
			channels[idx].occupiedProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());
			((S88RailComInputChannel)channels[idx]).shortcutProperty().addListener((obs, oldStatus, newStatus) -> updateStatusText());
		}
	}

	/**
	 * Indices 0-7 set occupancy. Indices 8-15 set the shortcut of channel index minus 8, e.g. 11
	 * sets channel 3's shortcut. Larger indices are ignored.
	 */
	@Override
	public void setInput(int channelIdx, boolean status) {
		if(channelIdx < getChannelCnt()) {
			channels[channelIdx].setOccupied(status);
		} else if(channelIdx < (2 * getChannelCnt())) {
			((S88RailComInputChannel)channels[channelIdx - getChannelCnt()]).setShortcut(status);
		}
	}

	/**
	 * After the superclass handles the value, bits 8 to 15 set each channel's shortcut, e.g.
	 * inputs 0x0200 sets channel 1's shortcut.
	 */
	@Override
	public void setInputs(Integer inputs) {
		super.setInputs(inputs);

		for(int i=0; i<getChannelCnt(); i++) {
			((S88RailComInputChannel)channels[i]).setShortcut((inputs & (1 << (i + 8))) > 0);
		}
	}

	/**
	 * Channel numbers of 8 or more read as 0 here and are ignored by the setters.
	 */
	public byte getDetectLevel(int channelNr) {
		if(channelNr < detectLevels.length) return detectLevels[channelNr];
		return 0;
	}

	public void setDetectLevel(int channelNr, byte value) {
		if(channelNr < detectLevels.length) detectLevels[channelNr] = value;
	}

	public byte getShortcutLevel(int channelNr) {
		if(channelNr < shortcutLevels.length) return shortcutLevels[channelNr];
		return 0;
	}

	public void setShortcutLevel(int channelNr, byte value) {
		if(channelNr < shortcutLevels.length) shortcutLevels[channelNr] = value;
	}

	public byte getRailcomLevel(int channelNr) {
		if(channelNr < railcomLevels.length) return railcomLevels[channelNr];
		return 0;
	}

	public void setRailcomLevel(int channelNr, byte value) {
		if(channelNr < railcomLevels.length) railcomLevels[channelNr] = value;
	}

	@Override
	protected boolean recvSpecial() {
		return true;
	}


	/**
	 * Returns true in every case. The reply is applied only when its first byte is at least the
	 * channel count; byte 1+i is then channel i's current as 0..255, set on the JavaFX thread.
	 */
	public boolean recvCurrentLevel() {
		byte[] receiveData;
		// Receive current levels
		byte[] sendData = new byte[1];
		sendData[0] = (byte) (getAddr().intValue() & 0xff);
		if ((receiveData = dev.sendPacket((byte) 0xaa, sendData, 0)) != null) {
			if(receiveData.length > 0) {
				if (receiveData[0] >= getChannelCnt()) {
					Platform.runLater(() -> {
						for (int i = 0; i < getChannelCnt(); i++) {
							((S88RailComInputChannel) getChannel(i)).setCurrent(receiveData[1 + i] & 0xff);
						}
					});
				}
			}
		}
		return true;
	}


	/**
	 * The reply is a count byte followed by 3-byte records: a channel, then a 15-bit address whose
	 * high byte's top bit is passed as the flag. Example: record 2, 0x81, 0x10 adds address 0x0110
	 * = 272, flag set, to channel 2.
	 */
	public boolean recvLokAddrs() {
		byte[] receiveData;

		// Receive transponder address list
		byte[] sendData = new byte[1];
		sendData[0] = (byte) (getAddr().intValue() & 0xff);
		if ((receiveData = dev.sendPacket((byte) 0xa7, sendData, 0)) != null) {
			if (receiveData.length > 0) {
				Platform.runLater(() -> {
					int cnt = receiveData[0] & 0xff;
					for (int i = 0; i < cnt; i++) {
						int chan = receiveData[1 + 3*i];
						S88RailComInputChannel channel = (S88RailComInputChannel) getChannel(chan);
						channel.addDccAddr(((receiveData[1+3*i+1] & 0x7f) << 8) | (receiveData[1+3*i+2] & 0xff), (receiveData[1+3*i+1] & 0x80) != 0);
					}
				});
			}
		}
		return true;
	}


	/**
	 * The reply needs at least 24 level bytes after the count byte: bytes 1-8 are detect levels,
	 * 9-16 shortcut levels and 17-24 RailCom levels. Shorter replies leave the arrays unchanged.
	 * Unlike the other recv methods, this one writes on the calling thread.
	 */
	public boolean recvSettings() {
		byte[] receiveData;

		// Receive channel settings
		byte[] sendData = new byte[1];
		sendData[0] = (byte) (getAddr().intValue() & 0xff);
		if ((receiveData = dev.sendPacket((byte) 0xa8, sendData, 0)) != null) {
			if(receiveData.length > 0) {
				if (receiveData[0] >= (3 * getChannelCnt())) {
					for(int i=0; i < getChannelCnt(); i++) {
						detectLevels[i] = receiveData[1+i];
						shortcutLevels[i] = receiveData[1+i+8];
						railcomLevels[i] = receiveData[1 + i + 16];
					}
				}
			}
		}
		return true;
	}


	public boolean sendSettings(int channelNr) {
		// Rejects channel numbers outside 0..7. Otherwise it sends the address, a fixed 0x04, the
		// channel and its three cached levels as they stand, and returns whether a reply came
		// back.
		if((channelNr < 0) || (channelNr >= getChannelCnt())) return false;

		byte[] sendData = new byte[6];
		sendData[0] = (byte) (getAddr().intValue() & 0xff);
		sendData[1] = 0x04;
		sendData[2] = (byte) channelNr;
		sendData[3] = detectLevels[channelNr];
		sendData[4] = shortcutLevels[channelNr];
		sendData[5] = railcomLevels[channelNr];

		return dev.sendPacket((byte) 0xa9, sendData, 0) != null;
	}

}
