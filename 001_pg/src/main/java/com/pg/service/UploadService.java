package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;

/**
 * File metadata and cloud upload operations, each keyed by organisation id, employee key and path,
 * with md5 where a single version is meant.
 */
public interface UploadService {

	public void saveFileInfo(String orgId, String empKey, String path, FileInfo fileInfo);

	public BackupFile getBackupFile(String orgId, String empKey, String path, String md5);

	public void deleteBackupFile(String orgId, String empKey, String path, String md5);

	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciTokenElement);

	public FileInfo getFileInfo(String orgId, String empKey, String path, String md5);

	public FileInfo getBackupFileInfo(String orgId, String empKey, String path, String md5);

	public void saveFileInfoForSync(String orgId, String empKey, FileInfo fileInfo);

	public void deleteUploadedFiles(FileInfo fileInfo, String userName);

	/**
	 * Reports whether the upload succeeded, pacing it with the given Guava RateLimiter.
	 */
	public boolean uploadAllFilesToCloud(String orgId, FileInfo fileInfo, Cloud cloudDetails, RateLimiter rateLimiter);

	public FileInfo getFileFromPG(String orgId, String empKey, String path, boolean isSync);

}
