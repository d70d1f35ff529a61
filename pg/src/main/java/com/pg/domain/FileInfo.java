/*
 * Carries everything about a staged file that a consumer needs: its identity and checksum, size,
 * device, batch, owner, chunk names, compression flag, and the ids of its dedup, previous backup
 * and server job. Every field is a String, a primitive or a list of Strings, which keeps the whole
 * object serializable.
 */
package com.pg.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file staged on the gateway. It travels to the upload jobs as the body of a JMS ObjectMessage.
 */
public class FileInfo implements Serializable {

	/**
	 * Fixed at 1, so a message serialized before a compatible field change still deserializes.
	 * Changing this value makes older serialized instances fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String fileName;

	private String filePath;

	private String md5;

	private long size;

	private String deviceUUID;

	private String batchId;

	/**
	 * Starts as an ArrayList, which is serializable. A List passed to setChunkFiles must also be
	 * serializable, or writing the object throws NotSerializableException.
	 */
	private List<String> chunkFiles = new ArrayList<String>();

	private boolean compressed;

	private String userName;

	private String dedupBackupId;

	/**
	 * Every id field is stored as a plain String, which keeps the serialized form free of driver
	 * types.
	 */
	private String prevBackupId;

	private String serverBackupJobId;

	/**
	 * Defaults to 0 until it is set, so 0 cannot be told apart from a timestamp that was never
	 * filled in.
	 */
	private long uploadedTimestamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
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

	public String getDedupBackupId() {
		return dedupBackupId;
	}

	public void setDedupBackupId(String dedupBackupId) {
		this.dedupBackupId = dedupBackupId;
	}

	public String getPrevBackupId() {
		return prevBackupId;
	}

	public void setPrevBackupId(String prevBackupId) {
		this.prevBackupId = prevBackupId;
	}

	public String getServerBackupJobId() {
		return serverBackupJobId;
	}

	public void setServerBackupJobId(String serverBackupJobId) {
		this.serverBackupJobId = serverBackupJobId;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}
}
