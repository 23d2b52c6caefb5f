/*
 * Runs transfers and remote housekeeping through the one FTPClient given to the constructor, so
 * all methods share its connection and working directory, and relative paths resolve against the
 * directory changeDirectory last set. Single-file transfers return the client's success flag, and
 * the list variants repeat them per entry, joining remote paths with "/". downloadDirectory walks
 * the remote tree with a queue of FTPOperationElement entries, while uploadDirectory recurses over
 * the local tree.
 */
package org.openjfx.programmerfx.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * The FTPOperationImpl operations on a connected and logged-in FTPClient.
 */
public class FTPOperation implements FTPOperationImpl {

	/**
	 * Type tags of FTPOperationElement: downloadDirectory creates a DIR entry locally and lists
	 * it, and fetches a FILE entry.
	 */
	private static final String DIR = "dir";
	private static final String FILE = "file";

	private final FTPClient ftp;

	public FTPOperation(FTPClient ftp) {
		this.ftp = ftp;
	}

	@Override
	public List<FTPFile> getListOfFiles(String remoteDirPath) throws IOException {
		return Arrays.asList(ftp.listFiles(remoteDirPath));
	}

	@Override
	public List<FTPFile> getMListOfFiles(String remoteDirPath) throws IOException {
		return Arrays.asList(ftp.mlistDir(remoteDirPath));
	}

	@Override
	public FTPFile getFileInformation(String remotePath) throws IOException {
		return ftp.mlistFile(remotePath);
	}

	@Override
	public String getCurrentDirPath() throws IOException {
		return ftp.printWorkingDirectory();
	}

	@Override
	public void changeDirectory(String remoteDirPath) throws Exception {
		if (!ftp.changeWorkingDirectory(remoteDirPath)) {
			// A negative reply only shows as false, so the server's reply text goes into the
			// exception.
			throw new Exception(String.format("Unable to change to (%s): %s", remoteDirPath, ftp.getReplyString()));
		}
	}

	@Override
	public void changeToParentDirectory() throws IOException {
		ftp.changeToParentDirectory();
	}

	@Override
	public boolean downloadFile(String remotePath, String localPath) throws IOException {
		// Opening the stream creates or truncates localPath before the transfer starts, so a
		// failed retrieve can leave an empty or partial file; try-with-resources closes the stream
		// either way.
		try (OutputStream out = new FileOutputStream(localPath)) {
			return ftp.retrieveFile(remotePath, out);
		}
	}

	@Override
	public void downloadFile(List<String> remotePathList, String localDir) throws IOException {
		for (String remotePath : remotePathList) {
			// The local name is the last path segment, e.g. "/logs/a.txt" with localDir "C:/tmp"
			// gives "C:/tmp/a.txt"; equal names overwrite one another.
			downloadFile(remotePath, new File(localDir, new File(remotePath).getName()).getPath());
		}
	}

	/**
	 * Downloads the remote directory with all its content into localParentDir/newDirName.
	 */
	@Override
	public void downloadDirectory(String remoteParentDirPath, String localParentDir, String newDirName) throws IOException {
		Deque<FTPOperationElement> queue = new ArrayDeque<>();
		// The root entry lists remoteParentDirPath itself; e.g. ("/data", "C:/x", "copy") creates
		// C:/x/copy and queues /data/a.txt with local parent C:/x/copy.
		queue.add(new FTPOperationElement(newDirName, DIR, remoteParentDirPath, localParentDir));
		while (!queue.isEmpty()) {
			FTPOperationElement element = queue.poll();
			File local = new File(element.getLocalParentDirPath(), element.getName());
			// For a FILE entry the remote field holds the file's full path.
			if (FILE.equals(element.getType())) {
				downloadFile(element.getRemoteDirPath(), local.getPath());
				continue;
			}
			local.mkdirs();
			for (FTPFile f : ftp.listFiles(element.getRemoteDirPath())) {
				// Queuing the "." and ".." entries that some servers list would revisit the same
				// or parent directory without end.
				if (!f.getName().equals(".") && !f.getName().equals("..")) {
					queue.add(new FTPOperationElement(f.getName(), f.isDirectory() ? DIR : FILE,
							element.getRemoteDirPath() + "/" + f.getName(), local.getPath()));
				}
			}
		}
	}

	@Override
	public boolean uploadFile(String localPath, String remotePath) throws IOException {
		try (InputStream in = new FileInputStream(localPath)) {
			return ftp.storeFile(remotePath, in);
		}
	}

	@Override
	public void uploadFile(List<File> files, String remoteDirPath) throws IOException, FileNotFoundException {
		for (File file : files) {
			uploadFile(file.getPath(), remoteDirPath + "/" + file.getName());
		}
	}

	@Override
	public void uploadFile(String localPath, String remotePath, String name) throws Exception {
		uploadFile(localPath, remotePath + "/" + name);
	}

	/**
	 * Uploads the local directory with all its content to remotePath/filename.
	 */
	@Override
	public void uploadDirectory(String localDirPath, String remotePath, String filename) throws IOException {
		String remoteDir = remotePath + "/" + filename;
		ftp.makeDirectory(remoteDir);
		// listFiles returns null when localDirPath is no directory or cannot be read; then only
		// the remote folder is made.
		File[] children = new File(localDirPath).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					uploadDirectory(child.getPath(), remoteDir, child.getName());
				} else {
					uploadFile(child.getPath(), remoteDir + "/" + child.getName());
				}
			}
		}
	}

	@Override
	public void createDirectory(String newDir) throws IOException {
		ftp.makeDirectory(newDir);
	}

	@Override
	public void delete(String filePath) throws IOException {
		ftp.deleteFile(filePath);
	}

	@Override
	public void delete(List<String> filesList) throws IOException {
		for (String filePath : filesList) {
			delete(filePath);
		}
	}

	@Override
	public void rename(String fromFile, String toFile) throws IOException {
		ftp.rename(fromFile, toFile);
	}

	/**
	 * Removes files and empty directories of parentDir.
	 */
	@Override
	public void remove(List<String> fileList, String parentDir) throws IOException {
		for (String name : fileList) {
			String path = parentDir + "/" + name;
			// If the server refuses the file delete, as it does for a directory, the path is
			// removed as a directory instead.
			if (!ftp.deleteFile(path)) {
				ftp.removeDirectory(path);
			}
		}
	}

	@Override
	public void sendCommand(String command) throws IOException {
		ftp.sendCommand(command);
	}

	@Override
	public void stopTransfer() throws IOException {
		ftp.abort();
	}
}
