/*
 * Mutable MongoDB-mapped record of one backed-up file or folder. It holds a chunk list, container,
 * device, paths, checksum, size, status, owner, several flags and two modification times. The id
 * field maps to the document's _id key. The device is held as a reference to a separate Device
 * document, while the chunks are ChunkFile values embedded in this document, so the two are stored
 * and loaded differently.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class BackUpImage {

	/**
	 * Null on a new object; Spring Data assigns an ObjectId and sets it here when the image is
	 * first saved.
	 */
	private ObjectId id;

	/**
	 * Starts as an empty list, so chunks can be added without a null check. setChunkFiles replaces
	 * the list itself, so a null passed there is kept.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

	private String containerName;

	private String containerType;

	/**
	 * Stored as a reference to a Device document. Reading an image loads that Device, saving an
	 * image does not save it, and the Device needs an id before the image can be saved.
	 */
	@DBRef
	private Device device;

	private String devicePath;

	private String fileName;

	private String md5Checksum;

	private long size;

	private String status;

	private String userName;

	/**
	 * These flags read false on a new object and on stored documents that lack the key.
	 */
	private boolean folder;

	private boolean present;

	private boolean baseBackup;

	private boolean externalStorage;

	private boolean compressed;

	private String gatewayName;

	private long lastServerModifiedTime;

	private long lastClientModifiedTime;

	private String storagePlace;

	private String fSPath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	/**
	 * getfSPath and setfSPath keep the JavaBeans property name fSPath, which is also the key used
	 * in the stored document.
	 */
	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}
}
