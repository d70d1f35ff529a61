/*
 * Records uploaded backup files as versioned BackUpImage entries and keeps per-device storage
 * totals and chunk reference counts in step. uploadExternalFileToBackUp is the entry point. It
 * normalises the path. For a server-backup container it trims the container's children; otherwise
 * it compares the upload with the latest stored version. It then prunes versions beyond the
 * retention limit and adds the signed storage change to the device overview. Finally it saves a
 * new record through uploadExternalFile and createParentsAndSaveEntryForExternalBackup, which
 * first creates ancestor folder records when the immediate parent is missing. Deletions go through
 * removeBackupImage, which lowers the reference count of each chunk the removed record listed
 * unless the cloud has the ODB entry. Sizes are tracked in kilobytes, rounded up.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.dao.UserBackupPolicyMappingDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;
import com.pg.element.BackupElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.util.PathConversionHelper;
import com.pg.util.PathGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;

/**
 * Each DAO is dereferenced without a null check, so its setter has to run before any method that
 * uses it.
 */
@Service
public class BackupServiceImpl implements BackupService {

	private static Logger logger = LoggerFactory.getLogger(BackupServiceImpl.class);

	private BackUpImageDao backUpImageDao;

	/**
	 * Log prefix shared by the statements that report a new file's size in kilobytes.
	 */
	private static final String GET_CURRENT_FILE_SIZE = " get current file size  ";

	private BackupOverViewDao backupOverViewDao;

	private UserBackupPolicyMappingDao userBackupPolicyMappingDao;

	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	private CloudDao cloudDao;

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setBackupOverViewDao(BackupOverViewDao backupOverViewDao) {
		this.backupOverViewDao = backupOverViewDao;
	}

	public void setUserBackupPolicyMappingDao(UserBackupPolicyMappingDao userBackupPolicyMappingDao) {
		this.userBackupPolicyMappingDao = userBackupPolicyMappingDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	/**
	 * Returns the new record's id as a string, or an empty string if no id came back. For an
	 * unchanged latest version it returns "ALREADY_EXISTS", or that version's id on a full backup.
	 * A ParacloudBackupException is rethrown with its own response code; any other exception
	 * becomes one with code 500.
	 */
	@Override
	public String uploadExternalFileToBackUp(int cloudId, String cloudName, BackupElement fileElement,
			int maxVersionsTokeep, Device device, boolean isWriteConcernReplicaSafe, String userUnderLegalHold,
			boolean isFullBackup) {
		logger.trace("Uploading file ");
		String backupId = "";
		ObjectId id = null;
		String fileName = null;
		String newStatus = null;
		BackUpImage backUpImage = null;
		try {
			// Must run first: the normalised path is written back into fileElement, and both the
			// version lookup and the new record use it.
			convertToServerPath(fileElement, device);
			fileName = fileElement.getFileName();
			boolean readPreference = false;
			// Only the getVersions query in the non-server branch reads this flag.
			if (PCHelperConstant.isReadPreferenceFromSecondary()) {
				logger.debug(" Readpreference to Secondary getVersions .......");
				readPreference = true;
			}

			// Signed change in kilobytes added to the device overview; negative when pruning frees
			// more than the new file takes.
			long storageUtilized;
			
			// Server backup of container content (any type but flatfiles) versions the whole
			// container. The children list is trimmed from its tail to one below
			// maxVersionsTokeep, unless it is 0 (unlimited), and the new version is ADDED. The
			// storage freed by removing folder trees is offset against the new file's size, so
			// storageUtilized can be negative.
			if (isFeatureEnabled(cloudId,"Server Backup Enabled") && !("flatfiles".equalsIgnoreCase(fileElement.getContainerType()))) {
				// Example with maxVersionsTokeep 3 and five children: indexes 4, 3 and 2 are
				// removed and the loop stops at a count of 2, leaving room for the new version to
				// make 3. The tail goes first, so the DAO's ordering decides which entries are
				// removed.
				List<BackUpImage> backUpImages = backUpImageDao.getContainerChildren(cloudId,
						fileElement.getContainerName(), device);
				long totalStorageUtilizedByAllDeletedRevision = 0;
				int currentNumberOfVersions = backUpImages.size();
				logger.debug("SRVR BKP > currentNumberOfVersions > " + currentNumberOfVersions + " > maxVersionsTokeep > "
						+ maxVersionsTokeep);
				newStatus = PCHelperConstant.REVISION_STATUS.ADDED.toString();
				if (currentNumberOfVersions >= maxVersionsTokeep && maxVersionsTokeep > 0) {
					while (currentNumberOfVersions >= maxVersionsTokeep) {
						BackUpImage toDeleteBackupImage = backUpImages.get(currentNumberOfVersions - 1);
						logger.debug("toDeleteBackupImage..getContainerName() > "
								+ toDeleteBackupImage.getContainerName() + " getDevicePath() > "
								+ toDeleteBackupImage.getDevicePath() + " getFileName() > "
								+ toDeleteBackupImage.getFileName());
						// Each call starts from 0 and its result is added to the running sum; the
						// figure counts only files found beneath a folder entry.
						long storageUtilizedByDeletedRevision = removeAllBackupImages(toDeleteBackupImage, cloudId,
								cloudName, device, 0);
						totalStorageUtilizedByAllDeletedRevision = totalStorageUtilizedByAllDeletedRevision
								+ storageUtilizedByDeletedRevision;
						currentNumberOfVersions--;
						logger.debug("totalStorageUtilizedByDeletedRevision > "
								+ totalStorageUtilizedByAllDeletedRevision);
					}
				}

				long fileSizeinBytes = fileElement.getSize();
				// Bytes to kilobytes rounded up: 1500 bytes gives ceil(1.46) = 2, 1024 gives 1, 0
				// gives 0.
				long filesizeInKB = (long) Math.ceil(fileSizeinBytes / 1024d);
				logger.debug(GET_CURRENT_FILE_SIZE + filesizeInKB);
				// Example: a 2 KB file after freeing 10 KB gives -8, which lowers the device
				// total.
				storageUtilized = filesizeInKB - totalStorageUtilizedByAllDeletedRevision;
			} else {
				logger.debug(" Before calling getVersions ........device id ..." + device.getId() + " PATH "
						+ fileElement.getFileCompletePath() + " FILE NAME " + fileName);
				// The code treats index 0 as the latest version and trims from the tail, so it
				// depends on the DAO's ordering.
				List<BackUpImage> backUpImages = backUpImageDao.getVersions(cloudId, cloudName, fileName,
						fileElement.getFileCompletePath(), device, readPreference);
				logger.debug(" end of calling getVersions ...........");
				boolean lastRecordPresent = false;
				if (backUpImages != null && (!backUpImages.isEmpty())) {

					// A latest version marked DELETED counts as no prior record, so the upload is
					// stored as ADDED without a checksum comparison.
					if (!(backUpImages.get(0).getStatus().contentEquals(PCHelperConstant.REVISION_STATUS.DELETED.toString()))) {
						backUpImage = backUpImages.get(0);
						logger.debug(backUpImage.getDevicePath() + " *&*&*&*file already present .............."
								+ backUpImage.getFileName());
						lastRecordPresent = true;
					}
				}
				boolean noChange = false;
				if (lastRecordPresent) {
					noChange = isRevisionUnchanged(fileElement, backUpImage);
				}

				// if the checksum is same means there is not change in the file so no new
				// version is required to be created
				if (lastRecordPresent && noChange) {
					// On an incremental backup this marker is returned and nothing is written.
					String alreadyExist = "ALREADY_EXISTS";
					id = backUpImage.getId();

					// On a full backup the unchanged record is kept but detached from its chunks.
					// Each chunk's reference count (looked up with the fixed argument 1) is
					// lowered, and the chunk list is emptied. The storage place is cleared, the
					// server time is refreshed, and the record's id is returned instead of the
					// marker.
					if (isFullBackup) {
						alreadyExist = id.toString();
						List<ChunkFile> chunks = backUpImage.getChunkFiles();

						if (!chunks.isEmpty()) {
							for (ChunkFile chunk : chunks) {
								ChunkDetail chunkDetail = this.externalStorageBackupFileDao.getChunkDetailForMd5(1,
										chunk.getMd5());
								// Chunks without a detail are skipped; unlike removeBackupImage, a
								// failed save here is not retried and ends the upload with code
								// 500.
								if (chunkDetail != null) {
									chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
									this.externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
								}
							}
						}

						backUpImage.setChunkFiles(new ArrayList<ChunkFile>());
						backUpImage.setLastServerModifiedTime(System.currentTimeMillis());
						backUpImage.setStoragePlace(null);
						backUpImage.setGatewayName(fileElement.getGatewayName());
						this.backUpImageDao.saveImageToBackUp(cloudId, backUpImage,isWriteConcernReplicaSafe);
					}

					return alreadyExist;
				}

				if (lastRecordPresent) {
					newStatus = PCHelperConstant.REVISION_STATUS.MODIFIED.toString();
				} else {
					newStatus = PCHelperConstant.REVISION_STATUS.ADDED.toString();
				}

				logger.debug(" ############### newStatus    " + newStatus);

				// For a modification, the storage change comes from
				// getStorageUtilizedAfterRevisionChange; a first upload adds its own size in
				// kilobytes.
				if (lastRecordPresent) {
					storageUtilized = getStorageUtilizedAfterRevisionChange(cloudId, cloudName, backUpImage,
							maxVersionsTokeep, backUpImages, userUnderLegalHold);
				} else {
					logger.debug(GET_CURRENT_FILE_SIZE);
					long fileSizeinBytes = fileElement.getSize();
					long filesizeInKB = (long) Math.ceil(fileSizeinBytes / 1024d);
					logger.debug(GET_CURRENT_FILE_SIZE + filesizeInKB);
					storageUtilized = filesizeInKB;
				}
			}

			// The total is saved before the new record, so a failure while saving the record
			// leaves the total already changed.
			updateStorageUtilized(cloudId, device, storageUtilized);
			id = uploadExternalFile(cloudId, cloudName, fileElement, device, fileName, newStatus,
					isWriteConcernReplicaSafe);
			logger.debug("!!!Insert to Backup    completed  " + newStatus + " ... id.... " + id);

		} catch (ParacloudBackupException e) {
			logger.error("@ResourceFunnelException@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl" + e, e.getResponseCode());

		} catch (Exception e) {
			logger.error("@Exception@", e);
			throw new ParacloudBackupException("Exception occured in uploadImpl" + e, 500);
		}
		if (id != null) {
			backupId = id.toString();
		}
		return backupId;
	}

	/**
	 * Android devices get their own conversion; the device must have an OS type, since equals is
	 * called on it.
	 */
	private void convertToServerPath(BackupElement fileElement, Device device) {
		String ostype = device.getOsType();
		boolean isAndroid = ostype.equals("Android");
		String convertedPath = PathConversionHelper.getServerCompatiblePath(fileElement.getFileCompletePath(), isAndroid);
		fileElement.setFileCompletePath(convertedPath);

	}

	/**
	 * A folder compared with a file, or two files, falls through to the MD5 comparison, so the
	 * stored record must have a checksum.
	 */
	private boolean isRevisionUnchanged(BackupElement fileElement, BackUpImage backUpImage) {
		// return true if both are folders or the checksum is unchanged
		if (backUpImage.isFolder() && fileElement.isFolder())
			return true;
		if (backUpImage.getMd5Checksum().equals(fileElement.getMd5Checksum()))
			return true;

		return false;

	}

	/**
	 * Devices without an overview are skipped, so their usage is not tracked here.
	 */
	private void updateStorageUtilized(int cloudId, Device device, long storageUtilized) {
		if (device.getDeviceBackupOverView() != null) {
			logger.debug(" get getDeviceBackupOverView file size  ");
			DeviceBackupOverView backupOverView = device.getDeviceBackupOverView();
			long existingStorage = backupOverView.getStorageUtilized();
			logger.debug(existingStorage + " get getDeviceBackupOverView file size  ... " + storageUtilized);
			backupOverView.setStorageUtilized(existingStorage + storageUtilized);
			updateDeviceBackupOverView(cloudId, backupOverView);
			
		}

	}

	/**
	 * Starts from the size of backUpImage, the latest existing version, not the new file, and
	 * subtracts the size of each version removed. Pruning is skipped under legal hold, for a limit
	 * of 0, or when fewer versions exist than the limit. Example: limit 3 and four versions of 5,
	 * 4, 3 and 2 KB: indexes 3 and 2 are removed, giving 5 - 2 - 3 = 0.
	 */
	public long getStorageUtilizedAfterRevisionChange(int cloudId, String cloudName, BackUpImage backUpImage, int maxVersionsToKeep,
			List<BackUpImage> backUpImages, String userUnderLegalHold) {
		// when delete the storage freed should be saved
		long storageUtilized = 0;
		if (backUpImage != null)
			storageUtilized = backUpImage.getSize();
		int currentNoOfVersions = backUpImages.size();
		boolean isUserUnderLegalHold = false;
		logger.debug(" User under legal hold from agent .... " + userUnderLegalHold);
		// An empty flag from the agent means the user's backup policy decides. Any other value is
		// parsed, so only a case-insensitive "true" enables the hold. With no backUpImage, an
		// empty flag parses as false.
		if (StringUtils.isEmpty(userUnderLegalHold) && backUpImage != null) {
			UserBackupPolicyMapping backupPolicyMapping = userBackupPolicyMappingDao.getUserBackupPolicyMapping(1,backUpImage.getUserName());
			if (backupPolicyMapping != null && backupPolicyMapping.getBackupPolicy() != null) {
				isUserUnderLegalHold = backupPolicyMapping.getBackupPolicy().isLegalHoldEnabled();
			}
		} else {
			isUserUnderLegalHold = Boolean.parseBoolean(userUnderLegalHold);
		}
		logger.debug(" Is User under legal hold .... " + isUserUnderLegalHold);

		if (isUserUnderLegalHold) {
			return storageUtilized;
		}
		logger.debug("maxVersionsToKeep..................." + maxVersionsToKeep + "current no of versions........"
				+ currentNoOfVersions);
		// With exactly as many versions as the limit, pruning still runs and removes one.
		if ((maxVersionsToKeep > currentNoOfVersions) || (maxVersionsToKeep == 0)) {
			return storageUtilized;
		}

		while (currentNoOfVersions >= maxVersionsToKeep) {
			logger.debug("deleting version..................." + (currentNoOfVersions - 1));
			BackUpImage toDeleteBackupImage = backUpImages.get(currentNoOfVersions - 1);
			removeBackupImage(toDeleteBackupImage, cloudId, cloudName);
			currentNoOfVersions--;
			storageUtilized = storageUtilized - toDeleteBackupImage.getSize();
		}
		return storageUtilized;
	}

	/**
	 * convertToBackUpImage first stores the size in bytes; the later setSize replaces it with
	 * kilobytes. Keep that order so record sizes match the kilobyte totals used elsewhere.
	 */
	private ObjectId uploadExternalFile(int cloudId, String cloudName, BackupElement fileElement, Device device, String fileName, String newStatus,
			boolean isWriteConcernReplicaSafe) throws IOException, NoSuchAlgorithmException {

		String intermediateUploadFolder = device.getDeviceTempPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "backup";

		File intermediateFile = new File(intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);

		BackUpImage backUpImage = new BackUpImage();
		String fsPath = getFsPathForFile(fileElement.getMd5Checksum());
		convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device, fileElement.isBaseBackup(),
				fsPath, newStatus);

		long fileSizeinBytes = fileElement.getSize();
		long filesizeInKB = (long) Math.ceil(fileSizeinBytes / 1024d);
		backUpImage.setSize(filesizeInKB);
		backUpImage.setGatewayName(fileElement.getGatewayName());

		return createRevisionForExternalBackupFile(cloudId, cloudName, intermediateFile, backUpImage, filesizeInKB,
				isWriteConcernReplicaSafe);
	}

	private String getFsPathForFile(String md5) {
		return PathGenerator.getFsPath(md5);
	}

	public BackUpImage readFromBackUpTable(int cloudId, String cloudName,String relativePath, String fileName, Device device) {
		boolean readPreference = false;
		if (PCHelperConstant.isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary readFromBackUpTable .......");
			readPreference = true;
		}
		return backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, relativePath, device, readPreference);
	}

	public static void convertToBackUpImage(BackupElement fileElement, String regID, BackUpImage backUpImage,
			Device device, boolean isBaseBackupFolder, String fsPath, String status) {

		long timeMilliSec = System.currentTimeMillis();

		backUpImage.setDevicePath(fileElement.getFileCompletePath());

		backUpImage.setFileName(fileElement.getFileName());

		backUpImage.setDevice(device);

		backUpImage.setLastServerModifiedTime(timeMilliSec);

		backUpImage.setFolder(fileElement.isFolder());

		backUpImage.setMd5Checksum(fileElement.getMd5Checksum());

		backUpImage.setPresent(fileElement.isPresent());

		backUpImage.setfSPath(fsPath);

		backUpImage.setStatus(status);

		backUpImage.setLastClientModifiedTime(fileElement.getLastClientModifiedTime());

		backUpImage.setBaseBackup(isBaseBackupFolder);

		backUpImage.setSize(fileElement.getSize());

		backUpImage.setUserName(device.getUser().getUserName());

		if (!StringUtils.isEmpty(fileElement.getContainerName())) {
			backUpImage.setContainerName(fileElement.getContainerName());
		}
		if (!StringUtils.isEmpty(fileElement.getContainerType())) {
			backUpImage.setContainerType(fileElement.getContainerType());
		}

	}

	public void updateDeviceBackupOverView(int cloudId, DeviceBackupOverView backupOverView) {
		backupOverViewDao.saveDeviceBackupOverView(cloudId, backupOverView);
	}

	public ObjectId createRevisionForExternalBackupFile(int cloudId, String cloudName, File intermediateUploadPath,
			BackUpImage backUpImage, long fileSize, boolean isWriteConcernReplicaSafe) throws IOException {

		return createParentsAndSaveEntryForExternalBackup(cloudId, cloudName, backUpImage, isWriteConcernReplicaSafe);
	}

	/**
	 * Only when the immediate parent record is missing or not present are ancestor folder records
	 * built and saved, nearest first. The record is then flagged as external storage and saved,
	 * and the id it carries afterwards is returned.
	 */
	public ObjectId createParentsAndSaveEntryForExternalBackup(int cloudId, String cloudName, BackUpImage backUpImage,
			boolean isWriteConcernReplicaSafe) {
		BackUpImage parentBackUpImage = getParentFile(cloudId, cloudName, backUpImage);
		List<BackupElement> fileElementList = null;
		if (parentBackUpImage == null || !parentBackUpImage.isPresent()) {
			fileElementList = getParentfolders(cloudId, cloudName, backUpImage.getDevicePath(), backUpImage.getDevice(), backUpImage.getContainerName(), backUpImage.getContainerType());
			if (fileElementList != null && !fileElementList.isEmpty()) {
				createParentFolders(cloudId, cloudName, fileElementList, backUpImage.getDevice());
			}
		}
		// Container name and type survive only if the last segment of the device path equals the
		// container name.
		if (!StringUtils.isEmpty(backUpImage.getContainerName())) {
			setContainerDetailsForBackupImage(backUpImage);
		}
		backUpImage.setExternalStorage(true);
		backUpImageDao.saveImageToBackUp(cloudId, backUpImage, isWriteConcernReplicaSafe);
		return backUpImage.getId();
	}

	/**
	 * An element is skipped when a present record already has its name and path. Elements with no
	 * path, such as the final ROOT entry from getParentfolders, use the null-path query. New
	 * folder records are saved as ADDED and never as base backups.
	 */
	public void createParentFolders(int cloudId, String cloudName, List<BackupElement> fileElementList, Device device) {
		for (BackupElement fileElement : fileElementList) {
			BackUpImage oldBckupImage;
			if (fileElement.getFileCompletePath() == null) {
				oldBckupImage = backUpImageDao.getBackUpImageForFileWithNullPath(cloudId, cloudName, fileElement.getFileName(), device);
			} else {
				boolean readPreference = false;
				if (PCHelperConstant.isReadPreferenceFromSecondary()) {
					logger.debug(" Readpreference to Secondary createParentFolders .......");
					readPreference = true;
				}
				oldBckupImage = backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileElement.getFileName(), fileElement.getFileCompletePath(), device, readPreference);
			}
			if (oldBckupImage != null && oldBckupImage.isPresent()) {
				continue;
			}
			BackUpImage backUpImage = new BackUpImage();
			convertToBackUpImage(fileElement, device.getDeviceUUID(), backUpImage, device, false, getFsPathForFile(fileElement.getMd5Checksum()), PCHelperConstant.REVISION_STATUS.ADDED.toString());
			backUpImageDao.saveImageToBackUpDao(cloudId, cloudName, backUpImage);
		}
	}

	/**
	 * Splits the child's device path into the last segment, used as the parent's name, and the
	 * rest, used as its folder path. Examples: "/a/b" gives "b" in "/a"; a trailing slash is
	 * dropped first; "/a" gives path ""; "a" gives a null path. An empty or null path returns
	 * null.
	 */
	private BackUpImage getParentFile(int cloudId, String cloudName, BackUpImage childBackUpImage) {
		String parentFilePath = childBackUpImage.getDevicePath();
		if (parentFilePath == null)
			return null;
		int lastIndex = parentFilePath.lastIndexOf('/');
		if (lastIndex == -1 && "".equals(parentFilePath)) {
			return null;
		}
		String fileName;
		if (parentFilePath.endsWith("/")) {
			parentFilePath = parentFilePath.substring(0, lastIndex);
			lastIndex = parentFilePath.lastIndexOf('/');
			fileName = parentFilePath.substring(lastIndex + 1);
		} else {
			fileName = parentFilePath.substring(lastIndex + 1);
		}
		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePath.substring(0, parentFilePath.length() - fileName.length() - 1);
		}
		return getBackUpImage(cloudId, cloudName, fileName, filePath, childBackUpImage.getDevice());
	}

	public BackUpImage getBackUpImage(int cloudId, String cloudName, String fileName, String folderPath, Device device) {
		boolean readPreference = false;
		if (PCHelperConstant.isReadPreferenceFromSecondary()) {
			logger.debug(" Readpreference to Secondary getBackUpImage .......");
			readPreference = true;
		}
		logger.debug("  into get backup image........... ");
		return backUpImageDao.getBackUpImageForFile(cloudId, cloudName, fileName, folderPath, device, readPreference);
	}

	/**
	 * Walks upward, returning folder elements for each ancestor without a present record, nearest
	 * first, and stops at the first ancestor that exists. Example from "/a/b" with nothing stored:
	 * "b" in "/a", "a" in "ROOT", then "ROOT" with a null path, after which the null path ends the
	 * recursion.
	 */
	private List<BackupElement> getParentfolders(int cloudId, String cloudName, String parentFilePath,
			Device device, String containerName, String containerType) {
		String parentFilePathTemp = parentFilePath;
		logger.debug(" parentFilePath ....... > " + parentFilePathTemp);
		List<BackupElement> elements = new ArrayList<BackupElement>();
		BackupElement fileElement = new BackupElement();
		if (parentFilePathTemp == null)
			return null;
		int lastIndex = parentFilePathTemp.lastIndexOf('/');
		if (lastIndex == -1 && "".equals(parentFilePathTemp)) {
			return null;
		}
		String fileName;
		if (parentFilePathTemp.endsWith("/")) {
			parentFilePathTemp = parentFilePathTemp.substring(0, lastIndex);
			lastIndex = parentFilePathTemp.lastIndexOf('/');
			fileName = parentFilePathTemp.substring(lastIndex + 1);
		} else {
			fileName = parentFilePathTemp.substring(lastIndex + 1);
		}
		String filePath = null;
		if (lastIndex != -1) {
			filePath = parentFilePathTemp.substring(0, parentFilePathTemp.length() - fileName.length() - 1);
		}
		BackUpImage backUpImage = getBackUpImage(cloudId, cloudName, fileName, filePath, device);
		if (backUpImage != null && backUpImage.isPresent())
			return null;
		fileElement.setFileName(fileName);
		fileElement.setFolder(true);
		// An empty folder path becomes "ROOT", which the next call then splits as a bare name with
		// no folder path.
		if (filePath != null && filePath.isEmpty()) {
			filePath = "ROOT";
		}
		fileElement.setFileCompletePath(filePath);
		fileElement.setMd5Checksum("null");
		fileElement.setPresent(true);
		fileElement.setSize(0);

		// The container name is kept only on an ancestor whose folder path ends with it. Other
		// ancestors get none, and with no container name or no path the field is left unset.
		if (containerName != null && fileElement.getFileCompletePath() != null) {
			if (!fileElement.getFileCompletePath().endsWith(containerName)) {
				fileElement.setContainerName(null);
			} else {
				fileElement.setContainerName(containerName);
			}
		}
		elements.add(fileElement);
		List<BackupElement> parentElements = getParentfolders(cloudId, cloudName, fileElement.getFileCompletePath(), device, containerName, containerType);
		if (parentElements != null) {
			elements.addAll(parentElements);
		}
		return elements;
	}

	/**
	 * Loads every cloud and returns the first with a matching id, or null when none matches; each
	 * call repeats the full load.
	 */
	private Cloud getCloud(int cloudId) {
		List<Cloud> clouds = cloudDao.getAllClouds();
		Cloud cloud = null;
		for (Cloud cloudVal : clouds) {
			if (cloudVal.getCloudId() == cloudId) {
				cloud = cloudVal;
				break;
			}
		}
		return cloud;
	}

	/**
	 * An entry named "ODB Enabled", ignoring case, is enough; null entries are skipped.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}
	
	/**
	 * A feature counts as enabled when any non-null entry has the given name, ignoring case; no
	 * value of the entry is read.
	 */
	private boolean isFeatureEnabled(int cloudId,String feature) {
		List<CloudCustomisableDetails> list = getCloud(cloudId).getCloudCustomisableDetails();
		for (CloudCustomisableDetails customisableDetails : list) {
			if (customisableDetails != null && !StringUtils.isEmpty(customisableDetails.getName()) 
					&& customisableDetails.getName().equalsIgnoreCase(feature)) {
				return true;
			}
		}
		return false;		
	}
	

	/**
	 * Removes the files under a folder entry, recursing into subfolders. Returns
	 * totalStorageUtilized plus the kilobyte sizes of the removed files. Children are found by
	 * devicePath + "/" + fileName and the device id. A folder record is removed after its
	 * children, and only when the query returned some; for a non-folder argument, the total comes
	 * back unchanged.
	 */
	private long removeAllBackupImages(BackUpImage toDeleteBackupImage, int cloudId, String cloudName,
			Device device, long totalStorageUtilized) {
		long totalStorageUtilizedTemp = totalStorageUtilized;

		if (toDeleteBackupImage.isFolder()) {
			List<BackUpImage> children = backUpImageDao.getChildrenByFolder(cloudId, cloudName,
					toDeleteBackupImage.getDevicePath() + "/" + toDeleteBackupImage.getFileName(), device.getId());

			if (!children.isEmpty()) {
				for (BackUpImage backUpImage : children) {
					if (backUpImage.isFolder()) {
						totalStorageUtilizedTemp = removeAllBackupImages(backUpImage, cloudId, cloudName, device,
								totalStorageUtilizedTemp);
					} else {
						totalStorageUtilizedTemp = totalStorageUtilizedTemp + backUpImage.getSize();
						removeBackupImage(backUpImage, cloudId, cloudName);
					}
				}
				removeBackupImage(toDeleteBackupImage, cloudId, cloudName);
			}
		}

		return totalStorageUtilizedTemp;
	}

	/**
	 * Deletes the revision first. Then, unless the cloud has the ODB entry, it lowers by one the
	 * reference count of each chunk the record lists.
	 */
	private void removeBackupImage(BackUpImage toDeleteBackupImage, int cloudId, String cloudName) {

		// update the chunk references
		backUpImageDao.deleteRevision(cloudId,cloudName,toDeleteBackupImage);
		List<ChunkFile> chunkFiles = toDeleteBackupImage.getChunkFiles();
		
		Cloud cloud = getCloud(cloudId);
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails(); 
		boolean isODBEnabled = isODBEnabled(licenseDetails);

		if (!isODBEnabled) {
			for (ChunkFile chunkFile : chunkFiles) {
				ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, chunkFile.getMd5());

				if (chunkDetail != null) {

					try {
						chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
						externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
						logger.debug(" Chunk updated succcessfully for delete ..........");
					} catch (OptimisticLockingFailureException e) {
						logger.trace("" + e);
						logger.error("Exception while removing backup image :" + e.getMessage());
						int count = 0;
						int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();

						while (true) {
							try {
								logger.debug(" retry chunk update ..............." + chunkFile.getMd5());
								chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, chunkFile.getMd5());
								chunkDetail.setRefCount(chunkDetail.getRefCount() - 1);
								logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);
								externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
								break;
							} catch (Exception ex) {
								logger.trace("" + ex);
								logger.error(" ex ..." + ex.getMessage());
								if (++count == maxTries) {
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Example: device path "/data/db1" with container "DB1" keeps both fields, since the
	 * comparison ignores case; "/data/db1/logs" clears them.
	 */
	private void setContainerDetailsForBackupImage(BackUpImage backUpImage) {
		Path path = Paths.get(backUpImage.getDevicePath());
		String parentFile = path.getFileName().toString();
		if(!parentFile.equalsIgnoreCase(backUpImage.getContainerName())) {
			backUpImage.setContainerName(null);
			backUpImage.setContainerType(null);
		}
		
	}

}
