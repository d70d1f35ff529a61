/*
 * A mutable bean carrying the values of one restore: six String properties and a boolean, each
 * with a plain getter and setter that store and return the value with no check or copy.
 */
package com.pg.element;

public class RestoreElement {

	private String deviceUUID;

	private String cloudName;

	private String restoreBatchId;

	private String devicePath;

	private String fileName;

	/**
	 * False on a new instance, while the String fields stay null until their setters are called.
	 */
	private boolean downloadAllVersions;

	/**
	 * Set on its own; nothing here ties it to restoreBatchId or checks that the two agree.
	 */
	private String backupId;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getRestoreBatchId() {
		return restoreBatchId;
	}

	public void setRestoreBatchId(String restoreBatchId) {
		this.restoreBatchId = restoreBatchId;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isDownloadAllVersions() {
		return downloadAllVersions;
	}

	public void setDownloadAllVersions(boolean downloadAllVersions) {
		this.downloadAllVersions = downloadAllVersions;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}
}
