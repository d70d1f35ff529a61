package com.pg.service;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;

/**
 * File metadata and cloud upload operations, each keyed by cloud name, user name and gateway name,
 * with the backup id where a single file is meant.
 */
public interface UploadService {

	public void saveFileInfo(String cloudName, String userName, String gatewayName, FileInfo fileInfo);

	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	public String getOneDriveAccessToken(PciAuthorizationTokenElement pciTokenElement);

	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String backupId);

	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String backupId);

	public void saveFileInfoForSync(String cloudName, String gatewayName, FileInfo fileInfo);

	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName);

	/**
	 * Reports whether the upload succeeded, pacing it with the given Guava RateLimiter.
	 */
	public boolean uploadAllFilesToCloud(String cloudName, FileInfo fileInfo, Cloud cloudDetails, RateLimiter rateLimiter);

	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean isSync);

}
