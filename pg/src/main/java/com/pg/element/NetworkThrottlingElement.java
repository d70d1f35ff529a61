/*
 * Describes one network throttling rule: its id and name, a time window given as start and end
 * strings, upload and download speeds, the gateway it applies to, and its type. It is a plain
 * mutable bean with no validation.
 */
package com.pg.element;

public class NetworkThrottlingElement {

	private String id;

	private String networkThrottlingName;

	/**
	 * Held as text; no time format is parsed or checked here, and nothing requires the start to
	 * come before endTime.
	 */
	private String startTime;

	private String endTime;

	/**
	 * A long that defaults to 0 when it is never set; no unit is defined here.
	 */
	private long uploadSpeed;

	private long downloadSpeed;

	private String privacyGatewayName;

	/**
	 * A free-form String; no allowed values are enforced.
	 */
	private String throttleType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNetworkThrottlingName() {
		return networkThrottlingName;
	}

	public void setNetworkThrottlingName(String networkThrottlingName) {
		this.networkThrottlingName = networkThrottlingName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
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
