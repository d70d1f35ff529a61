/*
 * Mutable MongoDB-mapped snapshot of one user's storage use on one device for a stored date. It
 * holds a single total and a map of further totals by key.
 */
package com.parablu.pcbd.domain;

import java.util.Map;
import org.bson.types.ObjectId;

public class DailyUserBackupOverView {

	private ObjectId id;

	private String userName;

	private String deviceUUID;

	private String deviceName;

	private long storageUtilizedInPg;

	/**
	 * Null until set, unlike the list fields elsewhere that start empty. Each map key becomes a
	 * field name in the stored document. The values are boxed Longs, so a key can map to null.
	 */
	private Map<String, Long> blukryptStorageUtilized;

	private long storageDate;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public long getStorageUtilizedInPg() {
		return storageUtilizedInPg;
	}

	public void setStorageUtilizedInPg(long storageUtilizedInPg) {
		this.storageUtilizedInPg = storageUtilizedInPg;
	}

	public Map<String, Long> getBlukryptStorageUtilized() {
		return blukryptStorageUtilized;
	}

	public void setBlukryptStorageUtilized(Map<String, Long> blukryptStorageUtilized) {
		this.blukryptStorageUtilized = blukryptStorageUtilized;
	}

	public long getStorageDate() {
		return storageDate;
	}

	public void setStorageDate(long storageDate) {
		this.storageDate = storageDate;
	}
}
