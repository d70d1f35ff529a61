/*
 * Mutable MongoDB-mapped record of one stored chunk: its cloud name, container, checksum, storage
 * path, product type and a reference count. Saves are guarded by an optimistic-locking version.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Version;

public class ChunkDetail {

	private ObjectId id;

	/**
	 * Spring Data raises this on each save and rejects a save whose value no longer matches the
	 * stored one. For example, two writers that both read 3 cannot both save: the first makes it
	 * 4, and the second then fails with OptimisticLockingFailureException.
	 */
	@Version
	private Long version;

	private int refCount;

	private String cloudChunkName;

	private String containerName;

	private String md5;

	private String cloudStoragePath;

	private String productType;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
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

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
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
