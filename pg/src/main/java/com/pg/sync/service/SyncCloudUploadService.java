/*
 * Declares the sync cloud operations: upload a FileInfo to a named cloud, delete uploaded or
 * stored BackupFile data, report a per-cloud thread size and fetch a file by id.
 */
package com.pg.sync.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;

public interface SyncCloudUploadService {

	public boolean uploadAllSyncFilesToCloud(String cloudName, FileInfo fileInfo, String gatewayName, Cloud cloud);

	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName);

	public long getThreadSize(String cloudName);

	public void deleteFile(Cloud cloud, BackupFile backupFile);

	public FileInfo getFileFromPG(String cloudName, String id, boolean sync);

}
