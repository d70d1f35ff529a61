package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway settings, read once from pg.properties on the class path; a system property of the same
 * name takes precedence over the file. A key that is missing gets
 * its default, and a number that does not parse gets its default too, so no getter throws. A
 * key that is present but empty is returned as the empty string, which lets a String flag such
 * as pg.upload.to.onedrive be switched off.
 */
public final class PCHelperConstant {

	private static final Logger logger = LoggerFactory.getLogger(PCHelperConstant.class);

	private static final String PROPERTY_FILE = "pg.properties";

	private static final String CLOUD_NAME_TOKEN = "{cloudName}";

	private static final Properties PROPERTIES = new Properties();

	/** Status of a backed up file revision; toString() is the value stored on the record. */
	public enum REVISION_STATUS {
		ADDED, MODIFIED, DELETED
	}

	static {
		ClassLoader classLoader = PCHelperConstant.class.getClassLoader();
		try (InputStream in = classLoader == null ? null : classLoader.getResourceAsStream(PROPERTY_FILE)) {
			if (in == null) {
				logger.warn(PROPERTY_FILE + " not found on the class path, using the defaults");
			} else {
				PROPERTIES.load(in);
			}
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Unable to read " + PROPERTY_FILE + ", using the defaults: " + e.getMessage());
		}
	}

	private PCHelperConstant() {
	}

	/** Identifier of the local store; it also names this gateway. */
	public static String getPropertyFileValueForLocalDBUrl() {
		return getString("pg.local.db.url", "127.0.0.1:27017");
	}

	/** Base URL of the main server, without a trailing "/paracloud". */
	public static String getPropertyFileValueForParacloudUrl() {
		return getString("pg.paracloud.url", "http://127.0.0.1:8090");
	}

	/** Backup staging root of a cloud; it ends with "/" because callers append the device id. */
	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		return cloudPath("pg.upload.path", "/mnt/{cloudName}/upload/", cloudName);
	}

	/** Sync staging root of a cloud; it ends with "/" because callers append the device id. */
	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		return cloudPath("pg.sync.upload.path", "/mnt/{cloudName}/sync-upload/", cloudName);
	}

	/** Temporary root of incoming chunks; it ends with "/" because callers append the device id. */
	public static String getMntTempChunkPath() {
		return withTrailingSeparator(getString("pg.temp.chunk.path", "/mnt/tmp-chunks/"));
	}

	/** Folder of the local storage and directory on the sync FTP server. */
	public static String getPropertyFileValueSyncUploadPath() {
		return getString("pg.storage.upload.path", "/mnt/storage-upload");
	}

	/** Mount point whose free space is checked before a file is accepted. */
	public static String getPropertyFileValueParacloudMountPoint() {
		return getString("pg.mount.point", "/mnt");
	}

	/** "true" encrypts chunks before they go to the cloud. */
	public static String getPropertyFileValueEncryptionEnabled() {
		return getString("pg.encryption.enabled", "true");
	}

	public static boolean getPropertyFileValueLocalStorageEnabled() {
		return getBoolean("pg.local.storage.enabled", false);
	}

	public static boolean getPropertyFileValueSyncFtpEnabled() {
		return getBoolean("pg.sync.ftp.enabled", false);
	}

	/** Any non-empty value enables the upload to OneDrive. */
	public static String getPropertyFileValueUploadToOneDrive() {
		return getString("pg.upload.to.onedrive", "true");
	}

	public static String getSyncFtpHostProperty() {
		return getString("pg.sync.ftp.host", "127.0.0.1");
	}

	public static String getSyncFtpUserProperty() {
		return getString("pg.sync.ftp.user", "pg");
	}

	public static String getSyncFtpPwdProperty() {
		return getString("pg.sync.ftp.password", "pg");
	}

	public static String getProxyUserName() {
		return getString("pg.proxy.user", "");
	}

	public static String getProxyPassword() {
		return getString("pg.proxy.password", "");
	}

	public static String getProxyHost() {
		return getString("pg.proxy.host", "");
	}

	/** A value of 0 or less means no proxy. */
	public static int getProxyPort() {
		return getInt("pg.proxy.port", -1);
	}

	/** Thread count used when the cloud's own setting is 0; at least 1, as it sizes a thread pool. */
	public static int getThreadLimit() {
		return Math.max(1, getInt("pg.thread.limit", 2));
	}

	/** At least 1, as it sizes a thread pool. */
	public static int getJobThreadLimit() {
		return Math.max(1, getInt("pg.job.thread.limit", 2));
	}

	/** Number of backup records written before the gateway pauses for getPGWriteDelayTime(). */
	public static int getReplicaSetLimit() {
		return getInt("pg.replica.set.limit", 1000);
	}

	/** Milliseconds. */
	public static long getPGWriteDelayTime() {
		return getLong("pg.write.delay.ms", 1000L);
	}

	/** Maximum number of devices backing up at the same time. */
	public static int getPGOverloadLimit() {
		return getInt("pg.overload.limit", 50);
	}

	/** Milliseconds after which an idle device may be replaced by a waiting one. */
	public static long getPGOverLoadInactivityPeriod() {
		return getLong("pg.overload.inactivity.period.ms", 300000L);
	}

	/** At least 1, since callers stop retrying when their count reaches this value. */
	public static int getMaxRetryForChunkUpdate() {
		return Math.max(1, getInt("pg.chunk.update.max.retry", 3));
	}

	/** 0 or less disables the removal of expired sync files. */
	public static int getExpiryDaysForDeleteSyncFiles() {
		return getInt("pg.sync.delete.expiry.days", 0);
	}

	public static boolean isPgToEbmsEnabled() {
		return getBoolean("pg.to.ebms.enabled", false);
	}

	public static boolean isReadPreferenceFromSecondary() {
		return getBoolean("pg.read.from.secondary", false);
	}

	/**
	 * SharePoint REST URL of the folder {@code <pbFolderName>/<accountId>[/<userName>]/<cloudStoragePath>};
	 * empty parts are left out. Callers append "/Files/add(...)" or "/itemcount".
	 */
	public static String getParabluLibraryUrl(String sharePointUrl, String accountId, String userName,
			String cloudStoragePath, String pbFolderName) {
		return folderUrl(sharePointUrl, serverRelativePath(pbFolderName, accountId, userName, cloudStoragePath));
	}

	/**
	 * SharePoint REST URL of the user's base folder {@code <pbFolderName>/<accountId>[/<userName>]}; the
	 * storage path is not part of it.
	 */
	public static String getParabluFolderUrl(String sharePointUrl, String accountId, String userName,
			String cloudStoragePath, String pbFolderName) {
		return folderUrl(sharePointUrl, serverRelativePath(pbFolderName, accountId, userName));
	}

	/** SharePoint REST URL that returns the bytes of a file in the folder of getParabluLibraryUrl. */
	public static String getLibraryDownloadUrl(String sharePointUrl, String fileName, String accountId,
			String userName, String cloudStoragePath, String pbFolderName) {
		String filePath = serverRelativePath(pbFolderName, accountId, userName, cloudStoragePath, fileName);
		return baseUrl(sharePointUrl) + "/_api/web/GetFileByServerRelativeUrl('" + filePath + "')/$value";
	}

	private static String folderUrl(String sharePointUrl, String folder) {
		return baseUrl(sharePointUrl) + "/_api/web/GetFolderByServerRelativeUrl('" + folder + "')";
	}

	private static String baseUrl(String sharePointUrl) {
		return StringUtils.removeEnd(StringUtils.trimToEmpty(sharePointUrl), GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
	}

	/** Joins the non-empty parts with "/", without leading or trailing separators. */
	private static String serverRelativePath(String... parts) {
		StringBuilder path = new StringBuilder();
		for (String part : parts) {
			String trimmed = StringUtils.strip(StringUtils.trimToEmpty(part), GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
			if (StringUtils.isEmpty(trimmed)) {
				continue;
			}
			if (path.length() > 0) {
				path.append(GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
			}
			path.append(trimmed);
		}
		return path.toString();
	}

	private static String cloudPath(String key, String defaultPattern, String cloudName) {
		String pattern = getString(key, defaultPattern);
		return withTrailingSeparator(StringUtils.replace(pattern, CLOUD_NAME_TOKEN, String.valueOf(cloudName)));
	}

	private static String withTrailingSeparator(String path) {
		if (path.endsWith(GeneralHelperConstant.CLOUD_PATH_SEPARATOR)) {
			return path;
		}
		return path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	private static String getString(String key, String defaultValue) {
		String value = lookup(key);
		return value == null ? defaultValue : value.trim();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		String value = lookup(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	private static String lookup(String key) {
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	private static int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(getString(key, Integer.toString(defaultValue)));
		} catch (NumberFormatException e) {
			logger.warn("Invalid number for " + key + ", using " + defaultValue);
			return defaultValue;
		}
	}

	private static long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(getString(key, Long.toString(defaultValue)));
		} catch (NumberFormatException e) {
			logger.warn("Invalid number for " + key + ", using " + defaultValue);
			return defaultValue;
		}
	}
}
