package org.openjfx.programmerfx.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP transfers to and from a device. Each call opens its own session (connect, login, transfer,
 * logout) and shows its progress on the status bar.
 */
public class FtpClient {
	private static final Logger log = LoggerFactory.getLogger(FtpClient.class);

	private final StatusBarController statusBar;
	private final String host;
	private final String user;
	private final String password;
	private final String localDir;
	private final String remoteDir;
	private final int port;

	/**
	 * @param localDir  local directory of downloads, "" for the working directory
	 * @param remoteDir remote directory of all remote paths, "" for the login directory
	 * @param port      null for the default FTP port
	 */
	public FtpClient(StatusBarController statusBar, String host, String user, String password, String localDir,
			String remoteDir, Integer port) {
		this.statusBar = statusBar;
		this.host = host;
		this.user = user;
		this.password = password;
		this.localDir = localDir;
		this.remoteDir = remoteDir;
		this.port = port == null ? Reference.FTP_DEFAULT_PORT : port;
	}

	/**
	 * Downloads the remote file to a local file of the same name.
	 */
	public boolean download(String remote) throws IOException {
		File local = Paths.get(localDir, remote).toFile();
		return session(ftp -> {
			String size = ftp.getSize(remotePath(remote));
			showProgress(ftp, size == null ? 0 : Long.parseLong(size.trim()));
			try (OutputStream out = new FileOutputStream(local)) {
				return ftp.retrieveFile(remotePath(remote), out);
			}
		});
	}

	public boolean upload(String local, String remote) throws IOException {
		return session(ftp -> {
			showProgress(ftp, new File(local).length());
			try (InputStream in = new FileInputStream(local)) {
				return ftp.storeFile(remotePath(remote), in);
			}
		});
	}

	/**
	 * Creates the remote directory with its missing parents; existing ones are kept.
	 */
	public void mkdir(String dir) throws IOException {
		session(ftp -> {
			String path = null;
			for (String part : remotePath(dir).split("/")) {
				path = path == null ? part : path + "/" + part;
				ftp.makeDirectory(path);
			}
			return true;
		});
	}

	private String remotePath(String path) {
		return remoteDir.isEmpty() ? path : remoteDir + "/" + path;
	}

	private void showProgress(FTPClient ftp, long size) {
		ftp.setCopyStreamListener(new CopyStreamAdapter() {
			private int percent = 0;

			@Override
			public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
				if (size > 0 && totalBytesTransferred * 100 / size != percent) {
					percent = (int) (totalBytesTransferred * 100 / size);
					statusBar.setProgress(Math.min(percent, 99));
				}
			}
		});
	}

	private interface Transfer {
		boolean run(FTPClient ftp) throws IOException;
	}

	private boolean session(Transfer transfer) throws IOException {
		FTPClient ftp = new FTPClient();
		statusBar.setProgress(0);
		boolean done = false;
		try {
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
				throw new IOException(String.format("FTP login to (%s) failed: %s", host, ftp.getReplyString()));
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			done = transfer.run(ftp);
			if (!done) {
				log.warn(String.format("FTP transfer with (%s) failed: %s", host, ftp.getReplyString()));
			}
			ftp.logout();
			return done;
		} finally {
			if (ftp.isConnected()) {
				ftp.disconnect();
			}
			if (!done) {
				statusBar.setStatus(ResourceBundleUtil.getString("DownloadFailedStatus"));
			}
			statusBar.setProgress(100);
		}
	}
}
