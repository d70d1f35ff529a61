/*
 * Holds one user's storage utilized as a double, keyed by an ObjectId; User refers to it through a
 * DBRef.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class UserSyncOverView {

	private ObjectId id;

	private double storageUtilized;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public double getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(double storageUtilized) {
		this.storageUtilized = storageUtilized;
	}
}
