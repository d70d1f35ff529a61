/*
 * Holds two integer limits, an allowed user size and a chunk size, under an ObjectId key. Both
 * start at 0 and are stored without checks; UserBackupPolicyMapping refers to this class through a
 * DBRef.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class SyncPolicy {

	private ObjectId id;

	private int userSizeAllowed;

	private int chunkSize;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getUserSizeAllowed() {
		return userSizeAllowed;
	}

	public void setUserSizeAllowed(int userSizeAllowed) {
		this.userSizeAllowed = userSizeAllowed;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
}
