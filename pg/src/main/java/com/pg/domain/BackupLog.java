/*
 * Records one backup run on a device: its id, restart counter, device UUID, and the files that
 * failed.
 */
package com.pg.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class BackupLog {

	private ObjectId id;

	private int restartId;

	private String deviceUUID;

	/**
	 * Null until setFailedFiles is called; it is never initialised to an empty list.
	 */
	private List<BackupFile> failedFiles;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getRestartId() {
		return restartId;
	}

	public void setRestartId(int restartId) {
		this.restartId = restartId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public List<BackupFile> getFailedFiles() {
		return failedFiles;
	}

	public void setFailedFiles(List<BackupFile> failedFiles) {
		this.failedFiles = failedFiles;
	}
}
