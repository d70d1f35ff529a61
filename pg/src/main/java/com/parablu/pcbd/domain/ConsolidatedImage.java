/*
 * MongoDB-mapped record of a file name and a miniCloud flag. FileRevision points at it by DBRef,
 * so it needs an id before such a revision is saved.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class ConsolidatedImage {

	private ObjectId id;

	private String fileName;

	private boolean miniCloud;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}
}
