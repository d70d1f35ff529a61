package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;
import java.io.File;

/**
 * Cloud operations keyed by user, organisation and storage location. isSync selects sync storage
 * rather than backup storage.
 */
public interface CloudSupportService {

	public boolean uploadToCloud(String cloudName, String userName, String orgName, String storageLocation, String path,
			File file, String fileStoragePath, boolean isSync);

	/**
	 * Unlike the boolean overload, this one returns a FileStatusElement. It takes the folder of an
	 * earlier copy of the file and a Guava RateLimiter for pacing.
	 */
	public FileStatusElement uploadToCloud(Cloud cloudDetails, String userName, File encryptedFile,
			String storageLocation, boolean isSync, String lastStoragePathForSameFile, RateLimiter rateLimiter,
			BackupFile backupFile);

	public BufferedInputStream downloadFile(Cloud cloud, String userName, String orgName, String storageLocation,
			String path, String fileStoragePath, ChunkFile chunkFile, boolean isSync, BackupFile backupFile,
			FileStatusElement fileStatusElement);

	public boolean deleteFromCloud(Cloud cloudDetails, String userName, String orgName, String storageLocation,
			boolean isSync);

	public void deleteFile(Cloud cloud, BackupFile backupFile);

}
