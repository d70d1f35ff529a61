/*
 * A mutable bean for one shared file: four Strings, a boolean and a long, each exposed through a
 * plain getter and setter with no validation.
 */
package com.pg.element;

public class SharedFileImageElement {

	private String fileName;

	private String cloudName;

	private String userName;

	private boolean sharedForDownload;

	/**
	 * Zero on a new instance; the code fixes no unit or epoch for it, so callers must agree on
	 * one.
	 */
	private long sharedTimeStamp;

	private String devicePath;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isSharedForDownload() {
		return sharedForDownload;
	}

	public void setSharedForDownload(boolean sharedForDownload) {
		this.sharedForDownload = sharedForDownload;
	}

	public long getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(long sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}
}
