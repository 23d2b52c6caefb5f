/*
 * Contract for holding an FTP client and ending its session.
 */
package org.openjfx.programmerfx.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

public interface FTPConnectionImpl {

	public void disconnect() throws IOException;

	public FTPClient getConnection() throws Exception;
}
