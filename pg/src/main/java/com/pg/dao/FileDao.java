/*
 * FileDaoImpl stores each pending FileInfo in MongoDB and queues it over JMS, keeping backup and
 * sync records apart. getBackupFile and getSyncFile return what is held for an id, and the trends
 * methods handle files already stored in the cloud. A FileInfo must be saved before its upload job
 * can read it, and saveFileInfoForTrends then also drops the pending backup record.
 */
package com.pg.dao;

import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;

import java.util.List;

/**
 * The gateway's own store of the files it holds, and the queues that hand them on to the upload jobs.
 */
public interface FileDao {

	public void saveFileInfo(FileInfo fileInfo, String cloudName, String userName, String gatewayName);

	/**
	 * isBackup picks the backup path or the sync path; in FileDaoImpl both paths pass an empty
	 * gateway name.
	 */
	public void saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName);

	public void saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName);

	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName);

	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String backupId);

	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String backupId);

	public void deleteFile(FileInfo fileInfo, String cloudName);

	public void saveFileInfoForTrends(BackupFile backupFile, String cloudName, String gatewayName, String storageType);

	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync);

	public BackupFile getSyncFile(String userName, String cloudName, String backupId, String gatewayName);

	public void deleteSyncFile(FileInfo fileInfo, String cloudName, String gatewayName);

	public long getThreadSize(String cloudName);

	public List<BackupFile> getFileInfoForTrends(String cloudName, String gatewayName);

	public void deleteFileInfoForTrends(BackupFile backupFile, String cloudName, String gatewayName);

}
