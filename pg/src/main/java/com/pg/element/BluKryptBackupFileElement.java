/*
 * Carries a backed-up file's data in the same shape as BackupFile, with two differences. backupId
 * is a String rather than an ObjectId, and chunkFiles has no initial list. Fields hold exactly
 * what the setters last received.
 */
package com.pg.element;

import com.pg.domain.ChunkFile;
import java.util.List;

public class BluKryptBackupFileElement {

	/**
	 * A String here, so copying from BackupFile requires converting its ObjectId, for example with
	 * toHexString.
	 */
	private String backupId;

	/**
	 * Null until set, unlike BackupFile, which starts with an empty list; callers must check for
	 * null before iterating.
	 */
	private List<ChunkFile> chunkFiles;

	private String fileName;

	private String filePath;

	private String md5;

	private long size;

	/**
	 * Defaults to 0 when never set.
	 */
	private long uploadedTimestamp;

	private String deviceUUID;

	private boolean compressed;

	private String dedupBackupId;

	private String cloudStoragePath;

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this element.
	 */
	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}
}
