/*
 * Mutable MongoDB-mapped device record with a UUID, name, OS type and temp path, linked by DBRef
 * to its User and its DeviceBackupOverView. BackUpImage in turn references Device, so reading an
 * image can load its device, user and overview in one chain.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class Device {

	private ObjectId id;

	private String deviceUUID;

	private String deviceName;

	private String osType;

	private String deviceTempPath;

	/**
	 * Both references are resolved when the device is read and are not saved along with it; each
	 * target needs an id first.
	 */
	@DBRef
	private User user;

	@DBRef
	private DeviceBackupOverView deviceBackupOverView;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getDeviceTempPath() {
		return deviceTempPath;
	}

	public void setDeviceTempPath(String deviceTempPath) {
		this.deviceTempPath = deviceTempPath;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public DeviceBackupOverView getDeviceBackupOverView() {
		return deviceBackupOverView;
	}

	public void setDeviceBackupOverView(DeviceBackupOverView deviceBackupOverView) {
		this.deviceBackupOverView = deviceBackupOverView;
	}
}
