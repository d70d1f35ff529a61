/*
 * Declares the cloud storage operations, with two upload overloads that differ in how the target
 * is described and how the result comes back. It holds no logic of its own.
 */
package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;
import java.io.File;

/**
 * Uploads, downloads and deletes files in a cloud's configured storage. isSync selects sync storage
 * rather than backup storage.
 */
public interface CloudSupportService {

	/**
	 * Takes the provider credentials and endpoint directly and reports only success or failure.
	 */
	public boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl, String containerName,
			File file, String directoryName, boolean isSync);

	/**
	 * Works from a Cloud record and reports through a FileStatusElement. It also takes the folder
	 * last used for the same file and a Guava RateLimiter.
	 */
	public FileStatusElement uploadToCloud(Cloud cloudDetails, String containerName, File encryptedFile,
			String userName, boolean isSync, String lastStoragePathForSameFile, RateLimiter rateLimiter,
			BackupFile backupFile);

	/**
	 * Returns the file content as a buffered stream and also receives the caller's
	 * FileStatusElement.
	 */
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload, String userName,
			String deviceUUID, String containerName, ChunkFile chunkFile, boolean isSync, BackupFile backupFile,
			FileStatusElement fileStatusElement);

	public boolean deleteFromCloud(Cloud cloudDetails, String containerName, String fileName, String userName,
			boolean isSync);

	public void deleteFile(Cloud cloud, BackupFile backupFile);

}
