/*
 * Mutable MongoDB-mapped record of one revision of a file: owner, last modified time, storage
 * place and compression flag.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class FileRevision {

	private ObjectId id;

	/**
	 * Stored as a reference to a ConsolidatedImage document. That document is loaded when the
	 * revision is read and is not saved along with it, so it must already have an id.
	 */
	@DBRef
	private ConsolidatedImage consolidatedImage;

	private boolean compressed;

	private String userName;

	private long lastModifiedTime;

	private String storagePlace;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ConsolidatedImage getConsolidatedImage() {
		return consolidatedImage;
	}

	public void setConsolidatedImage(ConsolidatedImage consolidatedImage) {
		this.consolidatedImage = consolidatedImage;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}
}
