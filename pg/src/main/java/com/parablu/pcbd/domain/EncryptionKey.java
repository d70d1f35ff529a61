/*
 * Mutable MongoDB-mapped record holding a salt key string, a product type and a long timestamp
 * beside its ObjectId. Nothing here generates, checks or transforms the salt.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EncryptionKey {

	private ObjectId id;

	private String saltKey;

	private String productType;

	private long timeStamp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getSaltKey() {
		return saltKey;
	}

	public void setSaltKey(String saltKey) {
		this.saltKey = saltKey;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
