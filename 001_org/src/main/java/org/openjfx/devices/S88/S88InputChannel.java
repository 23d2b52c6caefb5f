/*
 * Holds one input channel of an S88 module: a name and an occupied flag as JavaFX properties, plus
 * the owning module and the channel number. sendChannelName writes a new name to a programmable
 * module through the module's device, over UDP or TCP depending on its network type, and changes
 * the local name only after a reply arrives.
 */
package org.openjfx.devices.S88;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.openjfx.programmerfx.enums.NetworkType;

public class S88InputChannel {
	public final StringProperty channelNameProperty() {
		return channelName;
	}
	// ------------- Channel Name
	private final StringProperty channelName = new SimpleStringProperty();
	public final String getChannelName() {
		return channelName.get();
	}

	/**
	 * Posts the change to the JavaFX thread, so getChannelName may still return the old value
	 * right after this call.
	 */
	public final void setChannelName(String channelName) {
		Platform.runLater(() -> this.channelName.set(channelName));
	}

	/**
	 * Packet: module address, channel number, name length, then one byte per char (low 8 bits).
	 * Non-programmable modules send nothing. The runLater below calls setChannelName, which posts
	 * again, so the name changes two posts later.
	 */
	public final void sendChannelName(String channelName) {
		if(dev.isProgrammable()) {
			byte sendData[] = new byte[3 + channelName.length()];
			sendData[0] = (byte) (dev.getAddr().intValue() & 0xff);
			sendData[1] = (byte) (channelNum);
			sendData[2] = (byte)channelName.length();
			for (int i = 0; i < channelName.length(); i++) {
				sendData[3 + i] = (byte) (channelName.charAt(i) & 0xff);
			}
			if(dev.getDevice().getNetworkType() == NetworkType.UDP.getValue()) {
				if (dev.getDevice().sendPacket((byte) 0xa4, sendData, 0) != null) {
					Platform.runLater(() -> setChannelName(channelName));
				}
			} else {
				if (dev.getDevice().sendTcpPacket((byte) 0xa4, sendData) != null) {
					Platform.runLater(() -> setChannelName(channelName));
				}
			}
		}
	}

	// ------------- Feedback Status
	public final BooleanProperty occupiedProperty() {
		return occupied;
	}
	private final BooleanProperty occupied = new SimpleBooleanProperty();

	public final Boolean getOccupied() {
		return occupied.get();
	}

	/**
	 * Sets the property on the calling thread, unlike setChannelName.
	 */
	public void setOccupied(Boolean occupied) {
		this.occupied.set(occupied);
	}


	// ------------- internals
	S88ModulObject dev;
	int channelNum;


	/**
	 * channelNum is also the channel byte sent by sendChannelName.
	 */
	S88InputChannel(int channelNum, S88ModulObject dev) {
		this.dev = dev;
		this.channelNum = channelNum;
	}
}
