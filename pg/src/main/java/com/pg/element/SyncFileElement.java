/*
 * A mutable bean describing one synced file or folder: seven Strings, two booleans and a long,
 * each with a plain getter and setter that store the value unchanged.
 */
package com.pg.element;

public class SyncFileElement {

	private String fileName;

	private String metaData;

	private String fileCompletePath;

	/**
	 * Both flags start false, so a new element reads as neither existing nor a folder until they
	 * are set.
	 */
	private boolean exists;

	private boolean folder;

	/**
	 * Kept as given with no format check, so comparing it to another digest depends on both using
	 * the same letter case.
	 */
	private String md5checksum;

	/**
	 * A String, not a number: callers parse it themselves, and it is null until set.
	 */
	private String size;

	private long lastModifiedTimestamp;

	private String userName;

	private String gatewayName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}
}
