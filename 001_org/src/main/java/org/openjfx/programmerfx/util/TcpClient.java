/*
 * Manages one TCP connection to a device and exchanges length-prefixed packets over it.
 * openTcpSocket connects the shared clientSocket and caches its buffered output and input streams.
 * sendTcpData, readPacketLen and readTcpExact each call checkConnection first, which reopens the
 * socket when none exists yet or it has never connected. A reply is read in two calls:
 * readPacketLen for the 2-byte big-endian size, then readTcpExact with that size. closeTcpSocket
 * drops the socket so that the next call opens a fresh one, and most failures are logged and
 * reported as false, -1 or null.
 */
package org.openjfx.programmerfx.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpClient {
	private static final Logger log = LoggerFactory.getLogger(TcpClient.class);

	/**
	 * Every connection made by openTcpSocket uses this port, not the port given to the
	 * constructor. Because it is static, all instances share it.
	 */
	private static int commandPort = 11092;
	private String host;
	private int port;
	/**
	 * Null until openTcpSocket runs and null again after closeTcpSocket; checkConnection relies on
	 * that to decide when to reconnect.
	 */
	private Socket clientSocket = null;

	private BufferedOutputStream myDataBufferedOutputStream;
	private OutputStream dataOutputStream;
	private InputStream dataInputStream;

	/**
	 * Wraps the socket output stream; sendTcpData writes each whole frame here and flushes, so the
	 * frame is not held back in the buffer.
	 */
	private BufferedOutputStream dataBufferedOutputStream;
	private String logMsg;

	/**
	 * Constructor.
	 */
	public TcpClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * isSocketAliveUitlitybyCrunchify.
	 */
	public boolean isSocketAliveUitlitybyCrunchify(String hostName, int port) {
		boolean isAlive = false;

		// Probes with a throwaway socket that is separate from clientSocket and waits at most 2000
		// ms; the result is true only if both connect and close succeed.
		SocketAddress socketAddress = new InetSocketAddress(hostName, port);
		Socket socket = new Socket();
		int timeout = 2000;
		log.info(String.format("Hostname: %s, port: %d", hostName, port));

		try {
			socket.connect(socketAddress, timeout);
			socket.close();
			isAlive = true;
		} catch (SocketTimeoutException exception) {
			log.error(String.format("SocketTimeoutException %s:%d. %s", this.host, port, exception.getMessage()));
		} catch (IOException exception) {
			log.error(String.format("IOException - Unable to connect to %s:%d. %s", this.host, port,
					exception.getMessage()));
		}

		return isAlive;
	}

	/**
	 * Open a new or use the existing ethernet connection to a device.
	 * 
	 */
	public boolean openTcpSocket() {

		// Reconnects only when there is no socket or the socket never connected. A socket that
		// connected and was later closed still reports isConnected as true, so it is kept here
		// until closeTcpSocket nulls it.
		if (clientSocket == null | (clientSocket != null && !clientSocket.isConnected())) {
			try {
				SocketAddress sockaddr = new InetSocketAddress(host, commandPort);
				// The new Socket is assigned before connect, so after a failed attempt
				// clientSocket holds an unconnected socket and the next checkConnection tries
				// again.
				clientSocket = new Socket();
				clientSocket.connect(sockaddr, 800); // 800 ms connection timeout

				dataOutputStream = clientSocket.getOutputStream();
				dataBufferedOutputStream = new BufferedOutputStream(dataOutputStream);
				dataInputStream = clientSocket.getInputStream();

				log.info(String.format(">> TCP Open connection: ip (%s), port (%s)", host, commandPort));
				return true;

			} catch (Exception e) {
				log.error(String.format("Unable to open connection: ip (%s), port (%s)", host, commandPort));
				return false;
			}
		}
		// An already connected socket is kept and false is returned, so false here does not by
		// itself mean the link is down.
		return false;
	}

	public boolean isConnected() {
		if (clientSocket == null) {
			return false;
		} else {
			return !clientSocket.isClosed();
		}

	}

	/**
	 * Send a byte array to the device via the open connection.
	 */
	public boolean sendTcpData(byte[] packetData) {
		try {
			if (!checkConnection())
				return false;

			// Get or create the byte array
			byte[] sendData = new byte[2 + (packetData == null ? 0 : packetData.length)];

			// Frame layout is a 2-byte big-endian payload length followed by the payload. For the
			// payload 01 02 03 the bytes sent are 00 03 01 02 03, and a null payload sends only 00
			// 00.
			if (packetData == null) {
				sendData[0] = 0;
				sendData[1] = 0;
			} else {
				sendData[0] = (byte) (packetData.length >> 8); // high byte
				sendData[1] = (byte) (packetData.length & 255); // low byte
				for (int i = 0; i < packetData.length; i++)
					sendData[2 + i] = packetData[i]; // Main data
			}

			// The logged size covers the whole frame including the prefix, so the example above
			// logs 0005.
			logMsg = String.format(">> TCP DATA %04X ", sendData.length);
			for (int i = 0; i < sendData.length; i++) {
				logMsg += String.format("%02X ", sendData[i]);
			}
			log.info(logMsg);

			// Write data
			dataBufferedOutputStream.write(sendData);
			dataBufferedOutputStream.flush();

			return true;

		} catch (Exception e1) {
			log.error(String.format("Unexpected error (%s) while sending data to TCP stream.", e1.getMessage()));
			return false;
		}
	}

	/**
	 * Check if the client socket is still open.
	 */
	private boolean checkConnection() {

		if (clientSocket == null || clientSocket != null && !clientSocket.isConnected()) {
			openTcpSocket();
		}

		// Reflects only whether the socket is closed; each caller treats false as no connection
		// and returns its own error value.
		return !clientSocket.isClosed();
	}

	/**
	 * Read a specific length from the TCP stream (2)
	 */
	public int readPacketLen() {
		byte[] responseBytes = new byte[2];
		int bytesRead = 0, len = 2;
		int length = 0;

		try {
			if (!checkConnection())
				return -1;

			int n;
			// A single read may return fewer bytes than asked for, so this loops until both bytes
			// arrive. A return of 0, or -1 at end of stream, ends the loop early and leaves
			// bytesRead short.
			while (bytesRead < len && (n = dataInputStream.read(responseBytes, bytesRead, len - bytesRead)) > 0)
				bytesRead += n;
			logMsg = String.format(">> TCP SIZE %04X ", responseBytes.length);
			for (int i = 0; i < responseBytes.length; i++) {
				logMsg += String.format("%02X ", responseBytes[i]);
			}
			log.debug(logMsg);
			// Big-endian: the bytes 01 2C give (1 << 8) | 44 = 300. Masking with 0xff keeps bytes
			// above 0x7F from sign-extending.
			length = ((((responseBytes[0] & 0xff) << 8) | (responseBytes[1] & 0xff)));

		} catch (Exception e) {
			log.error(String.format("Unexpected error (%s) while reading data from TCP stream.", e.getMessage()));
			length = -1; // Error
		}

		// Checked after the try, so a short read is also reported as -1, whether it came from end
		// of stream or from an exception partway through.
		if (bytesRead != len) {
			log.warn(String.format("Error reading data from TCP stream. Current length is (%d), expected length is (%d)",
					bytesRead, len));
			length = -1; // Error
		}

		return length;
	}

	/**
	 * Read a specific length from the TCP stream.
	 */
	public byte[] readTcpExact(int length) {
		// length must not be negative, so callers check readPacketLen for -1 first. The array is
		// allocated before the try, so a negative size throws instead of returning null. A length
		// of 0 returns an empty array.
		byte[] responseBytes = new byte[length];
		int bytesRead = 0;
		try {
			if (!checkConnection())
				return null;

			int n;
			while (bytesRead < length
					&& (n = dataInputStream.read(responseBytes, bytesRead, length - bytesRead)) > 0)
				bytesRead += n;
			// A short read is turned into an IOException so it goes through the same catch path
			// and yields null.
			if (bytesRead != length)
				throw new IOException("End of stream");
			logMsg = String.format(">> TCP READ %04X ", responseBytes.length);
			for (int i = 0; i < responseBytes.length; i++) {
				logMsg += String.format("%02X ", responseBytes[i]);
			}
			log.debug(logMsg);
			return responseBytes;

		} catch (IOException e1) {
			log.error(String.format("Unexpected error (%s) while reading data from TCP stream.", e1.getMessage()));

			if (bytesRead != length) {
				log.warn(String.format("Error reading data from TCP stream. Current length is (%d), expected length is (%d)",
						bytesRead, length));
			}

			return null;
		}

	}

	public boolean closeTcpSocket() {
		if (clientSocket != null) {
			try {
				// Nulling the field is what makes the next checkConnection open a new socket. The
				// cached stream fields are not cleared here; they are replaced on the next open.
				clientSocket.close();
				clientSocket = null;
				log.info(String.format(">> TCP Connection: ip (%s:%s) closed ...", host, commandPort));
				return true;
			} catch (IOException ex) {
				log.error(String.format("Unable to close connection: ip (%s), port (%s). Exception is (%s).", host,
						commandPort, ex.getMessage()));
				return false;
			}
		}
		// Also returns false when there was no socket to close.
		return false;
	}

}
