package org.openjfx.programmerfx.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The ArtDMX packet JArtNet sends, received on 127.0.0.1:6454. */
class JArtNetTest {

	@Test
	void sendsChannelValuesAsArtDmx() throws Exception {
		try (DatagramSocket node = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 6454))) {
			node.setSoTimeout(5000);
			JArtNet artNet = new JArtNet("127.0.0.1");
			artNet.set(0, 255);
			artNet.set(1, 128);
			artNet.set(511, 7);
			artNet.send();

			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			node.receive(packet);
			// Channel n sits at data[18 + n], after the 18-byte header; channel 2 was never set
			// and stays 0.
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());

			assertEquals(18 + 512, data.length);
			assertArrayEquals(new byte[] { 'A', 'r', 't', '-', 'N', 'e', 't', 0, // ID
					0x00, 0x50, // OpDmx, low byte first
					0, 14, // protocol version
					0, 0, // sequence, physical
					0, 0, // universe 0
					0x02, 0x00 }, // 512 channels
					Arrays.copyOf(data, 18));
			assertEquals((byte) 255, data[18]);
			assertEquals((byte) 128, data[19]);
			assertEquals(0, data[20]);
			assertEquals(7, data[18 + 511]);
		}
	}
}
