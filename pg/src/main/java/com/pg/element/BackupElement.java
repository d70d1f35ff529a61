/*
 * Describes one file or folder entry for a backup: its name and full path, whether it is present,
 * whether it is a folder, its checksum, size and last client modification time, a base-backup
 * flag, and the gateway and container it belongs to. It is a plain mutable bean; boolean fields
 * default to false and long fields to 0 until they are set.
 */
package com.pg.element;

public class BackupElement {

	private String fileName;

	/**
	 * Stored separately from fileName; nothing here keeps the two consistent.
	 */
	private String fileCompletePath;

	/**
	 * Defaults to false, so an element on which this is never set reads as not present.
	 */
	private boolean present;

	/**
	 * When this is true, md5Checksum and size may still hold values; nothing here clears them.
	 */
	private boolean folder;

	private String md5Checksum;

	private long size;

	/**
	 * A long with no unit enforced here; the value is stored as given.
	 */
	private long lastClientModifiedTime;

	private boolean baseBackup;

	private String gatewayName;

	private String containerName;

	/**
	 * A free-form String; no set of allowed values is checked.
	 */
	private String containerType;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}
}
