package org.openjfx.programmerfx.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The device link's two-byte length framing, against a server socket on 127.0.0.1:11092. */
class TcpClientTest {

	@Test
	void framesRequestsAndReadsFramedReplies() throws Exception {
		try (ServerSocket server = new ServerSocket(11092, 1, InetAddress.getByName("127.0.0.1"))) {
			TcpClient client = new TcpClient("127.0.0.1", 11092);
			assertTrue(client.sendTcpData(new byte[] { 0x20, 0x0F, 0x01 }));
			// A null payload still sends a frame with length 0, as the trailing 0, 0 of the
			// request shows.
			assertTrue(client.sendTcpData(null));
			try (Socket device = server.accept()) {
				DataInputStream in = new DataInputStream(device.getInputStream());
				byte[] request = new byte[7];
				in.readFully(request);
				assertArrayEquals(new byte[] { 0, 3, 0x20, 0x0F, 0x01, 0, 0 }, request);

				device.getOutputStream().write(new byte[] { 0, 4, 0x21, 0x0F, 0x01, 0x09 });
				assertEquals(4, client.readPacketLen());
				assertArrayEquals(new byte[] { 0x21, 0x0F, 0x01, 0x09 }, client.readTcpExact(4));

				device.close();
				// Once the peer has closed the connection, readPacketLen returns -1 and not a
				// length.
				assertEquals(-1, client.readPacketLen());
			}
			client.closeTcpSocket();
		}
	}

	@Test
	void readsAReplyThatArrivesInParts() throws Exception {
		try (ServerSocket server = new ServerSocket(11092, 1, InetAddress.getByName("127.0.0.1"))) {
			TcpClient client = new TcpClient("127.0.0.1", 11092);
			assertTrue(client.sendTcpData(new byte[] { 0x20 }));
			try (Socket device = server.accept()) {
				// The length 0x8000 (32768) arrives one byte at a time, with a pause between them.
				// Reading must wait for the second byte, and it must treat the high bit as part of
				// an unsigned value, not as a sign.
				device.getOutputStream().write(new byte[] { (byte) 0x80 });
				device.getOutputStream().flush();
				Thread.sleep(50);
				byte[] frame = new byte[0x8000];
				frame[0] = 0x21;
				frame[0x7FFF] = 0x09;
				device.getOutputStream().write(new byte[] { 0 });
				device.getOutputStream().write(frame, 0, 100);
				device.getOutputStream().flush();
				Thread.sleep(50);
				// The payload comes as a 100-byte part and then the rest, so readTcpExact has to
				// keep reading until all 32768 bytes are in.
				device.getOutputStream().write(frame, 100, frame.length - 100);

				assertEquals(0x8000, client.readPacketLen());
				assertArrayEquals(frame, client.readTcpExact(0x8000));
			}
			client.closeTcpSocket();
		}
	}
}
