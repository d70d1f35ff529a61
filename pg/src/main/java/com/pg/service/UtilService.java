/*
 * Declares user, device, backup-file, sync and cloud lookups and updates without implementing
 * them; OneDriveUtil reaches it through an injected field. Most methods take an int cloudId first,
 * while the rest identify records by names and ids alone. Several neighbouring String parameters
 * come in differing orders, so swapped arguments still compile.
 */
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
 * as the cloudId argument.
 */
public interface UtilService {

	public String getEncryptionKey(int cloudId, String productType);

	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId, String cloudName,
			String pgName, String backUpType);

	/**
	 * The backup check takes the Device, whereas isSyncUserStorageLimitReached takes the cloud
	 * name in that place; fileSize is a double in both.
	 */
	public boolean isUserStorageLimitReached(int cloudId, double fileSize, String userName, Device device);

	public List<CloudUsersElement> getAllUsers(int cloudId);

	public long getThreadSize(int cloudId, String cloudName);

	public void updateBackupImageTable(String backupId, String storagePlace);

	/**
	 * Takes cloudName before userName, while getBackupFileIfExists just below takes userName
	 * first; all are Strings, so a swap compiles without complaint.
	 */
	public void saveBackupFileInfoInMainDB(BackupFile backupFile, String cloudName, String userName, String gatewayName);

	public List<ChunkFile> getBackupFileIfExists(String userName, String cloudName, String dedupBackupId, String gatewayName);

	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupedBkId);

	public Map<String, List<String>> getAllDeviceUUIDS(int cloudId);

	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId);

	public List<ChunkFile> getSyncFileIfExists(String dedupBackupId);

	/**
	 * Has the same four String parameters as UploadService.getFileInfo, in the order cloudName,
	 * userName, gatewayName, then the id.
	 */
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId);

	public boolean isDeviceFullBackup(int cloudId, String deviceUUID);

	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName);

	public void addFileToTable(SearchIndex searchIndexObj, String cloudName);

	public long getCountOfTable(int cloudId, String cloudName, String userName);

	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue);

	public List<String> getDeletedBackupIds(int cloudId, String cloudName, String userName, List<String> backupIds);

	public List<CloudUsersElement> getAllClouds(int cloudId);

	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId);

	public List<String> getAllDeviceByUserName(int cloudId, String userName);

	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciTokenElement, String userName);

	public List<CloudCustomisableDetails> getCloudLicenseDetails(String name);

	/**
	 * Looks the token up by the user's ObjectId, while getPciAuthorizationTokensForServiceAccount
	 * looks it up by cloud name.
	 */
	public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId);

	/**
	 * OneDriveUtil reads the sync and backup storage paths from the result without a null check,
	 * so it needs a user for every name that uploads.
	 */
	public User getUserInfoByName(int cloudId, String userName);

	public String getUserNameFromDevice(int cloudId, String deviceUUID);

	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId);

	public boolean isBackupRestoreCompletedOrFailed(int cloudId, String batchId);

	public Cloud getCloud(int cloudId);

	public BackupFile getBackupLatestFile(int cloudId, String cloudName, String userName);

	/**
	 * OneDriveUtil counts the files in its folders through Office365UploadService rather than
	 * through this method.
	 */
	public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath);

	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile);

	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id);

	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog);

	public String getBackupIDForMd5(int cloudId, String userName, String md5);

	public void deleteUnReferencedChunks(int cloudId);

	public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared, long filesDownloaded);

	public Device getDeviceForUUID(int cloudId, String deviceUUID);

	public boolean isSyncUserStorageLimitReached(int cloudId, double fileSize, String userName, String cloudName);

	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate);

	/**
	 * Overloaded with the deleteRevision below that takes revision ids; the compiler picks by
	 * argument types, so passing a FileRevision selects this one.
	 */
	public void deleteRevision(int cloudId, FileRevision deleteRevision);

	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView backUpOverView);

	public Map<String, List<Device>> getAllDevicesByUser(int cloudId);

	/**
	 * OneDriveUtil calls this with the folder it moved to, such as "7" or "4/1", after meeting a
	 * full one. It passes the same isSync flag it uses to pick between the sync and backup paths
	 * returned by getUserInfoByName.
	 */
	public void updateUserStoragePath(int cloudId, String userName, String cloudStoragePath, boolean isSync);

	/**
	 * The flag here is isBackup, so true means backup, the opposite sense of the isSync flag that
	 * updateUserStoragePath and OneDriveUtil use.
	 */
	public void saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName);

	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId);

	public void deleteBackupFile(int cloudId, String backupId);

}
