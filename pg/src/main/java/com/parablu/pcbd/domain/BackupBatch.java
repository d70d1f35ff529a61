/*
 * Minimal MongoDB-mapped record pairing a batch ObjectId with a status string; both stay null
 * until set.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BackupBatch {

	private ObjectId id;

	private String status;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
