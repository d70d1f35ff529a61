/*
 * Mutable MongoDB-mapped backup policy: a legal-hold flag, a per-user size limit, a thread-size
 * value and the cloud credentials to use.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupPolicy {

	private ObjectId id;

	private boolean legalHoldEnabled;

	/**
	 * An int, so the largest limit it can hold is 2147483647.
	 */
	private int userSizeAllowed;

	private long threadSize;

	/**
	 * Embedded in the policy document rather than referenced, so each policy carries its own copy
	 * of the credentials.
	 */
	private CloudCredentials cloudCredentials;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public int getUserSizeAllowed() {
		return userSizeAllowed;
	}

	public void setUserSizeAllowed(int userSizeAllowed) {
		this.userSizeAllowed = userSizeAllowed;
	}

	public long getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(long threadSize) {
		this.threadSize = threadSize;
	}

	public CloudCredentials getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(CloudCredentials cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}
}
