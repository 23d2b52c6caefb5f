/*
 * Declares the operations needed on an FTP server. These cover listing and inspecting entries,
 * moving between directories, copying files or whole directories in either direction, creating,
 * deleting and renaming, sending raw commands, and stopping a transfer.
 */
package org.openjfx.programmerfx.ftp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;

public interface FTPOperationImpl {

	public List<FTPFile> getListOfFiles( String remoteDirPath ) throws IOException;

	public List<FTPFile> getMListOfFiles( String remoteDirPath ) throws IOException;

	public FTPFile getFileInformation( String remotePath ) throws IOException;

	public String getCurrentDirPath() throws IOException;

	public void changeDirectory( String remoteDirPath  ) throws Exception;

	public void changeToParentDirectory() throws IOException;

	/**
	 * Download overloads take the remote source first. The boolean form reports whether a single
	 * file succeeded, and the list form copies each remote path into localDir.
	 */
	public boolean downloadFile( String remotePath, String localPath ) throws IOException;

	public void downloadFile( List<String> remotePathList, String localDir ) throws IOException;

	/**
	 * Arguments come in this order: remote parent directory, local parent directory, then the name
	 * of the new directory.
	 */
	public void downloadDirectory( String remoteParentDirPath, String localParentDir, String newDirName ) throws IOException;

	/**
	 * Upload overloads reverse the order of download: local source first, remote target second.
	 */
	public boolean uploadFile( String localPath, String remotePath ) throws IOException;

	public void uploadFile( List<File> files, String remoteDirPath ) throws IOException, FileNotFoundException;

	public void uploadFile( String localPath, String remotePath, String name ) throws Exception;

	public void uploadDirectory( String localDirPath, String remotePath, String filename ) throws IOException;

	public void createDirectory( String newDir ) throws IOException;

	public void delete( String filePath ) throws IOException;

	public void delete( List<String> filesList ) throws IOException;

	public void rename( String fromFile, String toFile ) throws IOException;

	public void remove( List<String> fileList, String parentDir ) throws IOException;

	public void sendCommand( String command ) throws IOException;

	public void stopTransfer() throws IOException;

}
