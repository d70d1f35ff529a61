package com.pg.util;

/**
 * Counts the bytes being transferred by the whole gateway, to compare them with an upload speed
 * limit.
 */
public final class NetworkThrottlingUtil {

	private static final NetworkThrottlingUtil INSTANCE = new NetworkThrottlingUtil();

	private long bytesInTransfer;

	private NetworkThrottlingUtil() {
	}

	public static NetworkThrottlingUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds bytesDelta to the running count (a negative delta releases bytes; the count never
	 * goes below 0) and tells whether the count is now above uploadSpeed.
	 */
	public synchronized boolean isThrottleLimitReached(long bytesDelta, long uploadSpeed) {
		bytesInTransfer = Math.max(0, bytesInTransfer + bytesDelta);
		return bytesInTransfer > uploadSpeed;
	}
}
