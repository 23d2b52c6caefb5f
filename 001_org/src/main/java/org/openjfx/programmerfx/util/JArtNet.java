package org.openjfx.programmerfx.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Art-Net sender: keeps the 512 DMX channels of universe 0 and sends them as one ArtDMX packet to
 * UDP port 6454 of the node.
 */
public class JArtNet {
	private static final Logger log = LoggerFactory.getLogger(JArtNet.class);

	private static final int ARTNET_PORT = 6454;
	private static final int CHANNELS = 512;
	private static final int HEADER = 18;

	private final String ip;
	private final byte[] packet = new byte[HEADER + CHANNELS];

	public JArtNet(String ip) {
		this.ip = ip;
		byte[] id = "Art-Net\0".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(id, 0, packet, 0, id.length);
		packet[8] = 0x00; // OpDmx 0x5000, low byte first
		packet[9] = 0x50;
		packet[10] = 0; // protocol version 14, high byte first
		packet[11] = 14;
		// 12 sequence (0 = off), 13 physical, 14-15 universe 0
		packet[16] = (byte) (CHANNELS >> 8); // data length, high byte first
		packet[17] = (byte) (CHANNELS & 0xFF);
	}

	/**
	 * @param channel 0-based channel index
	 * @param value   0 to 255
	 */
	public void set(int channel, int value) {
		packet[HEADER + channel] = (byte) value;
	}

	public void send() {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), ARTNET_PORT));
		} catch (IOException e) {
			log.warn(String.format("Unable to send Art-Net packet to (%s). Error is (%s).", ip, e.getMessage()));
		}
	}
}
