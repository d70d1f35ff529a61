/*
 * Lists the chunk names that make up one file, together with the file's full path, name, checksum
 * and device.
 */
package com.pg.element;

import java.util.List;

public class ChunkFileElement {

	/**
	 * Null until set; the list returned is the stored instance, not a copy.
	 */
	private List<String> fileChunks;

	private String fileCompletePath;

	private String fileName;

	/**
	 * The accessors are getMd5checksum and setMd5checksum, with a lowercase c, which differs from
	 * md5Checksum in BackupElement.
	 */
	private String md5checksum;

	private String deviceUUID;

	public List<String> getFileChunks() {
		return fileChunks;
	}

	public void setFileChunks(List<String> fileChunks) {
		this.fileChunks = fileChunks;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5checksum() {
		return md5checksum;
	}

	public void setMd5checksum(String md5checksum) {
		this.md5checksum = md5checksum;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}
}
