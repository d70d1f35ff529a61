package com.pg.exception;

/**
 * A backup or restore failure carrying the HTTP status code to report to the client.
 */
public class ParacloudBackupException extends BaseException {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public ParacloudBackupException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
