package com.pg.service;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.DeletedBackUpImage;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SearchIndex;
import com.parablu.pcbd.domain.User;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

/**
 * Lookup and update operations for users, devices, backup files and clouds. OneDriveUtil passes 1
 * as the type argument.
 */
public interface UtilService {

	public String getEncryptionKey(int type, String userName);

	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int type, String userName,
			String deviceUUID, String backUpType);

	public boolean isUserStorageLimitReached(int type, double fileSize, String userName, Device device);

	public List<CloudUsersElement> getAllUsers(int type);

	public long getThreadSize(int type, String userName);

	public void updateBackupImageTable(String userName, String cloudName);

	public void saveBackupFileInfoInMainDB(BackupFile backupFile, String deviceUUID, String org, String empKey);

	public List<ChunkFile> getBackupFileIfExists(String orgId, String empKey, String path, String md5);

	public void deleteBackupFiles(int type, String filePath, String userName, String deviceUUID, String md5);

	public Map<String, List<String>> getAllDeviceUUIDS(int type);

	public List<DeletedUsersElement> getAllDeletedUsers(int type);

	public List<ChunkFile> getSyncFileIfExists(String md5);

	public FileInfo getFileInfo(String orgId, String empKey, String path, String md5);

	public boolean isDeviceFullBackup(int type, String deviceUUID);

	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int type, String userName);

	public void addFileToTable(SearchIndex searchIndexObj, String userName);

	public long getCountOfTable(int type, String groupName, String userName);

	public List<BackupFile> getBackupFiles(int type, String orgId, String empKey, int size);

	public List<String> getDeletedBackupIds(int type, String orgId, String empKey, List<String> backupIds);

	public List<CloudUsersElement> getAllClouds(int type);

	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int type);

	public List<String> getAllDeviceByUserName(int type, String userId);

	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciTokenElement, String userName);

	public List<CloudCustomisableDetails> getCloudLicenseDetails(String name);

	public PciAuthorizationTokenElement getPCITokenElement(int type, ObjectId objectId);

	/**
	 * OneDriveUtil reads the sync and backup storage paths from the result without a null check,
	 * so it needs a user for every name that uploads.
	 */
	public User getUserInfoByName(int type, String userName);

	public String getUserNameFromDevice(int type, String deviceUUID);

	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int type);

	public boolean isBackupRestoreCompletedOrFailed(int type, String deviceUUID);

	public Cloud getCloud(int type);

	public BackupFile getBackupLatestFile(int type, String userName, String md5);

	public int getchunkFileCountForGivenPath(int type, String orgId, String empKey, String path);

	public void saveSyncFileInfo(int type, String userName, String deviceUUID, BackupFile backupFile);

	public BackupFile getSyncFile(int type, String deviceUUID, String userName, String filePath);

	public void updateBackupLog(int type, String userName, BackupLog backupLog);

	public String getBackupIDForMd5(int type, String deviceUUID, String md5);

	public void deleteUnReferencedChunks(int type);

	public void saveSyncOverview(int type, long existingCount, long newObjectCount, long updatedObjectCount, long failedCount);

	public Device getDeviceForUUID(int type, String deviceUUID);

	public boolean isSyncUserStorageLimitReached(int type, double existingCloudStorage, String deviceUUID, String userName);

	public List<FileRevision> getAllFilesTobeDeleted(int type, long offSetCurrentTime);

	public void deleteRevision(int type, FileRevision deleteRevision);

	public void saveDailyUserBackupOverView(int type, DailyUserBackupOverView backUpOverView);

	public Map<String, List<Device>> getAllDeviceForUser(int type);

	/**
	 * OneDriveUtil calls this with the folder it moved to, such as "7" or "4/1", after meeting a
	 * full one. It passes the same isSync flag it uses to pick between the sync and backup paths
	 * returned by getUserInfoByName.
	 */
	public void updateUserStoragePath(int type, String userName, String cloudStoragePath, boolean isSync);

	public void saveFileInfo(FileInfo fileInfo, boolean isSync, String userName);

	public void deleteRevision(int type, String tableName, String whereCondition);

	public void deleteBackupFile(int type, String backupId);

}
