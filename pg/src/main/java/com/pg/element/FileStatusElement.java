/*
 * Reports the outcome of one upload: a success flag, a numeric status code, the storage path and
 * the file id.
 */
package com.pg.element;

public class FileStatusElement {

	/**
	 * Defaults to false and is independent of uploadStatuscode; nothing here derives one from the
	 * other.
	 */
	private boolean uploadStatus;

	private String cloudStoragePath;

	/**
	 * Defaults to 0 until it is set.
	 */
	private int uploadStatuscode;

	private String fileId;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
