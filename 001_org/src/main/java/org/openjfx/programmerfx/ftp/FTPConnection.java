/*
 * Opens an FTP session in the constructor by connecting, checking the server's reply and logging
 * in. It then hands out the client and ends the session when asked.
 */
package org.openjfx.programmerfx.ftp;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPConnection implements FTPConnectionImpl {

	private FTPClient ftp = null;

	public FTPConnection(String host, int port, String user, String pwd, Boolean sysout) throws IOException, Exception {

		this.ftp = new FTPClient();
		// A null sysout throws NullPointerException when unboxed. If it is true, every command and
		// reply is echoed to standard output.
		if (sysout)
			this.ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));

		this.ftp.connect(host, port);

		// connect does not fail on a negative reply, so the reply code is checked here, and the
		// socket is closed before the exception is thrown.
		int reply = this.ftp.getReplyCode();

		if (!FTPReply.isPositiveCompletion(reply)) {
			this.ftp.disconnect();
			throw new Exception("Exception in connecting to FTP Server");
		}

		if (!this.ftp.login(user, pwd)) {
			this.ftp.disconnect();
			throw new Exception("Exception in logging in to FTP Server");
		}
		// Binary mode transfers file bytes unchanged. Passive mode makes the client open each data
		// connection itself.
		this.ftp.setFileType(FTP.BINARY_FILE_TYPE);
		this.ftp.enterLocalPassiveMode();
	}

	@Override
	public void disconnect() throws IOException {
		// Sends QUIT over the open control connection and then closes the socket; it does nothing
		// if already disconnected.
		if (this.ftp.isConnected()) {
			this.ftp.logout();
			this.ftp.disconnect();
		}
	}

	@Override
	public FTPClient getConnection() throws Exception {
		if (this.ftp != null) {
			return this.ftp;
		}
		throw new Exception("Connection is not initialized");
	}
}
