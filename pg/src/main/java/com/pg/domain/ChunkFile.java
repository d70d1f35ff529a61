/*
 * Describes one chunk of a backed-up file: its name, checksum, paths, source, size, upload time,
 * storage location and product type, held in a mutable bean with no validation.
 */
package com.pg.domain;

public class ChunkFile {

	private String id;

	private String fileName;

	private String md5;

	/**
	 * The accessors for this field are getfSPath and setfSPath, with a lowercase f. Renaming them
	 * changes the property name that reflection-based bean tools derive from them.
	 */
	private String fSPath;

	private String fileId;

	private String fileSource;

	private long size;

	/**
	 * Spelled uploadedTimeStamp, whereas BackupFile uses uploadedTimestamp. Any copy between the
	 * two types has to map this field by hand, not by name.
	 */
	private long uploadedTimeStamp;

	private String cloudStoragePath;

	private String productType;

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

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileSource() {
		return fileSource;
	}

	public void setFileSource(String fileSource) {
		this.fileSource = fileSource;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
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
