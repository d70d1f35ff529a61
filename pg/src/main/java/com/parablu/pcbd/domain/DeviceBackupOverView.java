/*
 * MongoDB-mapped per-device backup summary, referenced by Device through a DBRef. It holds storage
 * used as a long and the last successful backup as a plain string with no date parsing.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {

	private ObjectId id;

	private long storageUtilized;

	private String lastSuccessfulBkp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}
}
