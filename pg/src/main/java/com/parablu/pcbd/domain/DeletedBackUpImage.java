/*
 * Mutable MongoDB-mapped record carrying the location fields that ChunkDetail has: checksum, cloud
 * chunk name, container, storage path and product type. It has no reference count or version, so
 * its saves are not version-checked.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeletedBackUpImage {

	private ObjectId id;

	/**
	 * Only a string; no reference ties this record to a ChunkDetail or BackUpImage document.
	 */
	private String md5;

	private String cloudChunkName;

	private String containerName;

	private String cloudStoragePath;

	private String productType;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCloudChunkName() {
		return cloudChunkName;
	}

	public void setCloudChunkName(String cloudChunkName) {
		this.cloudChunkName = cloudChunkName;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
