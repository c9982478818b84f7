/*
 * Holds the details of a file attached to a chat message: its name, size, server directory and
 * address, node id, offline path and type, and local path. It is plain getters and setters with no
 * checks, so every field stays null, or 0 for the size, until it is set.
 */
package org.jivesoftware.smack.util;

/**
 * File node of a chat message: where an offline file lies on the server and where it lies here.
 */
public class FileNode {

	private String fileName;
	/**
	 * This is a long, so sizes above the int range fit. It reads 0 until set.
	 */
	private long fileSize;
	private String serverDir;
	private String serverAddr;
	private String fileNodeId;
	private String offlineFullPath;
	private String offlinefileType;
	private String localfullpath;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getServerDir() {
		return serverDir;
	}

	public void setServerDir(String serverDir) {
		this.serverDir = serverDir;
	}

	public String getServerAddr() {
		return serverAddr;
	}

	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	/**
	 * The accessor names add an "m" and change case from the field name, so callers must use
	 * getmFileNodeID and setmFileNodeID.
	 */
	public String getmFileNodeID() {
		return fileNodeId;
	}

	public void setmFileNodeID(String fileNodeId) {
		this.fileNodeId = fileNodeId;
	}

	public String getOfflineFullPath() {
		return offlineFullPath;
	}

	public void setOfflineFullPath(String offlineFullPath) {
		this.offlineFullPath = offlineFullPath;
	}

	/** "http" or "ftp". */
	public String getOfflinefileType() {
		return offlinefileType;
	}

	public void setOfflinefileType(String offlinefileType) {
		this.offlinefileType = offlinefileType;
	}

	public String getLocalfullpath() {
		// Nothing links this to offlineFullPath. Each path is set on its own.
		return localfullpath;
	}

	public void setLocalfullpath(String localfullpath) {
		this.localfullpath = localfullpath;
	}
}
