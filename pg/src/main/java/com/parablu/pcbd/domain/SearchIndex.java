/*
 * Plain mutable record of one indexed entry. Each getter returns exactly what its setter stored,
 * with no checks, copies or derived values, so callers must keep any rules between fields. The
 * ObjectId fields are BSON ids as used by MongoDB: one for the entry itself and one pointing at a
 * consolidated image. A new instance starts with null references, false flags and a cloudId of 0.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class SearchIndex {

	private ObjectId id;

	private int cloudId;

	private ObjectId consolidatedImageId;

	private boolean present;

	private String cloudName;

	private String abstractFolderUrl;

	private String fileName;

	private boolean folder;

	/**
	 * Size is kept as text, so it is neither parsed nor checked here; callers convert it to a
	 * number themselves.
	 */
	private String size;

	/**
	 * Also kept as text, so entries cannot be ordered by time without parsing it first.
	 */
	private String lastModifiedTime;

	private String fsPath;

	private boolean miniCloud;

	private String userName;

	private String status;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public ObjectId getConsolidatedImageId() {
		return consolidatedImageId;
	}

	public void setConsolidatedImageId(ObjectId consolidatedImageId) {
		this.consolidatedImageId = consolidatedImageId;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getAbstractFolderUrl() {
		return abstractFolderUrl;
	}

	public void setAbstractFolderUrl(String abstractFolderUrl) {
		this.abstractFolderUrl = abstractFolderUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getFsPath() {
		return fsPath;
	}

	public void setFsPath(String fsPath) {
		this.fsPath = fsPath;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
