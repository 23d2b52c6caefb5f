/*
 * Exercises FtpClient against an embedded FTP server that FxmlTestSupport starts on a temporary
 * home directory. The finally block stops the server even when an assertion fails. The client gets
 * a StatusBarController subclass that records every progress value and does not show it. The test
 * downloads a file, uploads it under a new name, and creates a nested directory twice.
 */
package org.openjfx.programmerfx.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.StatusBarController;

/** FtpClient's download, upload and mkdir against an FTP server on 127.0.0.1. */
class FtpClientTest {

	@Test
	void downloadsUploadsAndMakesDirectories(@TempDir Path serverHome, @TempDir Path localDir) throws Exception {
		DefaultFtpServer server = FxmlTestSupport.ftpServer(serverHome);
		try {
			// The port is read from the running listener, not fixed, so the client connects to the
			// port the server actually got.
			int port = server.getListener("default").getPort();
			List<Integer> progress = new ArrayList<>();
			StatusBarController statusBar = new StatusBarController() {
				@Override
				public void setProgress(int p) {
					progress.add(p);
				}
			};
			FtpClient ftp = new FtpClient(statusBar, "127.0.0.1", "lokstore", "secret", localDir.toString(), "", port);

			// 70000 bytes are filled with i cast to byte, so a truncated or corrupted transfer
			// shows up in the byte comparison.
			byte[] db = new byte[70000];
			for (int i = 0; i < db.length; i++) {
				db[i] = (byte) i;
			}
			Files.write(serverHome.resolve("lok.db"), db);
			assertTrue(ftp.download("lok.db"));
			assertArrayEquals(db, Files.readAllBytes(localDir.resolve("lok.db")));
			// Progress must start at 0 and end at 100; the values in between are not checked.
			assertEquals(0, progress.get(0));
			assertEquals(100, progress.get(progress.size() - 1));

			assertTrue(ftp.upload(localDir.resolve("lok.db").toString(), "lok.db.new"));
			assertArrayEquals(db, Files.readAllBytes(serverHome.resolve("lok.db.new")));

			ftp.mkdir("loks/Upload");
			// The second call on a path that already exists must not throw.
			ftp.mkdir("loks/Upload");
			assertTrue(Files.isDirectory(serverHome.resolve("loks/Upload")));
		} finally {
			server.stop();
		}
	}
}
