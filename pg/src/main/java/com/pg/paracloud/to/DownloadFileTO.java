/*
 * Mutable request bean for a portal download. The portal restore looks the stored file up by
 * backupID and uses userName only when the stored record names no owner.
 */
package com.pg.paracloud.to;

public class DownloadFileTO {

	private boolean sync;

	/**
	 * Id passed to the backup image lookup: an unknown id, or an image that is a folder or has no
	 * chunks, fails the portal download with code 449.
	 */
	private String backupID;

	private String cloudName;

	private String fileName;

	private String filePath;

	private String gatewayName;

	/**
	 * Owner used for chunk lookup and decryption only when the stored image's user name is empty.
	 */
	private String userName;

	private String actionType;

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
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

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
}
