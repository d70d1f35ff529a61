package com.pg.element;

/**
 * Holds the request details for one file: user and cloud names, file name and paths, gateway,
 * device, size, version retention and OS type. It is a plain mutable bean with no validation.
 */
public class BluKryptElement {

	private String userName;

	private String cloudName;

	private String fileName;

	private String gatewayName;

	/**
	 * Kept alongside filePath and fileName, with no check that the three agree.
	 */
	private String fileCompletePath;

	private String filePath;

	private String deviceUUID;

	/**
	 * Defaults to 0 until it is set.
	 */
	private long fileSize;

	/**
	 * Held as a String, so any numeric use requires the caller to parse it and handle null or
	 * non-numeric text.
	 */
	private String versionsToKeep;

	/**
	 * A free-form String; no allowed values are checked here.
	 */
	private String osType;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getFileCompletePath() {
		return fileCompletePath;
	}

	public void setFileCompletePath(String fileCompletePath) {
		this.fileCompletePath = fileCompletePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getVersionsToKeep() {
		return versionsToKeep;
	}

	public void setVersionsToKeep(String versionsToKeep) {
		this.versionsToKeep = versionsToKeep;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}
}
