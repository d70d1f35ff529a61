/*
 * MongoDB-mapped record tying a device UUID string to the size of its backup on the cloud. The
 * size is a byte count held as a long that reads 0 until set.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupJob {

	private ObjectId id;

	private String deviceUUID;

	private long backupSizeOnCloudInBytes;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getBackupSizeOnCloudInBytes() {
		return backupSizeOnCloudInBytes;
	}

	public void setBackupSizeOnCloudInBytes(long backupSizeOnCloudInBytes) {
		this.backupSizeOnCloudInBytes = backupSizeOnCloudInBytes;
	}
}
