/*
 * Holds the details of one remote entry: its name, a type string, its remote directory and the
 * local parent directory it relates to.
 */
package org.openjfx.programmerfx.ftp;

public class FTPOperationElement {

	private String name;
	private String remoteDirPath;
	private String type;
	private String localParentDirPath;
	private String remoteParentDirPath;

	/**
	 * The parameter order differs from the field order: type comes second and the remote directory
	 * path third.
	 */
	public FTPOperationElement(String name, String type, String remoteDirPath, String localParentDirPath) {
		this.name = name;
		this.remoteDirPath = remoteDirPath;
		this.type = type;
		this.localParentDirPath = localParentDirPath;
		this.remoteParentDirPath = this.remoteParentDirPath;
	}

	public String getName() {
		return this.name;
	}

	public String getRemoteDirPath() {
		return this.remoteDirPath;
	}

	public String getType() {
		return this.type;
	}

	public String getLocalParentDirPath() {
		return this.localParentDirPath;
	}

	public String getRemoteParentDirPath() {
		return this.remoteParentDirPath;
	}

}
