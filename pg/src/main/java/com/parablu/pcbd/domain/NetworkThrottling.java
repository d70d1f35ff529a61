/*
 * Mutable MongoDB-mapped throttling rule: a name, a start and end time, upload and download
 * speeds, the privacy gateway it applies to and a throttle type.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class NetworkThrottling {

	private ObjectId id;

	private String networkThrottlingName;

	/**
	 * The setters store any long as given, including negative values or an end before the start.
	 */
	private long startTime;

	private long endTime;

	private long uploadSpeed;

	private long downloadSpeed;

	/**
	 * A plain name string, not a reference, so Spring Data loads nothing for it when the rule is
	 * read.
	 */
	private String privacyGatewayName;

	/**
	 * Free-form string; no set of allowed values is enforced here.
	 */
	private String throttleType;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getNetworkThrottlingName() {
		return networkThrottlingName;
	}

	public void setNetworkThrottlingName(String networkThrottlingName) {
		this.networkThrottlingName = networkThrottlingName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getUploadSpeed() {
		return uploadSpeed;
	}

	public void setUploadSpeed(long uploadSpeed) {
		this.uploadSpeed = uploadSpeed;
	}

	public long getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(long downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public String getPrivacyGatewayName() {
		return privacyGatewayName;
	}

	public void setPrivacyGatewayName(String privacyGatewayName) {
		this.privacyGatewayName = privacyGatewayName;
	}

	public String getThrottleType() {
		return throttleType;
	}

	public void setThrottleType(String throttleType) {
		this.throttleType = throttleType;
	}
}
