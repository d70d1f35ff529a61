package com.pg.service.impl;

import com.parablu.pcbd.dao.DeleteExternalStorageDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCredentials;
import com.parablu.pcbd.domain.DeletedBackUpImage;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.service.CloudSupportService;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes data from the cloud's storage: everything of a deleted user, and the chunks put in the
 * trash table. Local storage keeps backups under <endpoint>/backup/<user>/<folder>/ and sync
 * files under <endpoint>/sync/<folder>/; blob stores are given the chunk name, and the S3 delete
 * keys a backup under its user as the upload did.
 */
public class DeleteExternalStorageDataServiceImpl implements DeleteExternalStorageDataService {

	private static Logger logger = LoggerFactory.getLogger(DeleteExternalStorageDataServiceImpl.class);

	private static final String LOCAL_STORAGE = "localStorage";
	private static final String SYNC = "SYNC";
	/** The container the sync upload gives its chunks (the backup upload gives the user's name). */
	private static final String SYNC_CONTAINER = "parablu";

	private UtilService utilService;

	private CloudSupportService cloudSupportService;

	private DeleteExternalStorageDao deleteExternalStorageDao;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	public void setDeleteExternalStorageDao(DeleteExternalStorageDao deleteExternalStorageDao) {
		this.deleteExternalStorageDao = deleteExternalStorageDao;
	}

	@Override
	public void deleteExternalStorageData(String userName, Cloud cloud) {
		if (StringUtils.isEmpty(userName)) {
			return;
		}
		for (CloudCredentials cc : cloud.getCloudCredentials()) {
			if (cc != null && LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				FileUtils.deleteQuietly(new File(cc.getEndPointUrl() + "/backup/" + userName));
			}
		}
		if (!hasBlobStore(cloud)) {
			return;
		}
		int skipValue = 0;
		List<BackupFile> backupFiles = utilService.getBackupFiles(cloud.getCloudId(), cloud.getCloudName(), userName, skipValue);
		while (!backupFiles.isEmpty()) {
			for (BackupFile backupFile : backupFiles) {
				for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
					cloudSupportService.deleteFromCloud(cloud, userName, chunkFile.getFileName(), userName, false);
				}
			}
			skipValue++;
			backupFiles = utilService.getBackupFiles(cloud.getCloudId(), cloud.getCloudName(), userName, skipValue);
		}
		logger.debug("Storage of deleted user removed ..... " + userName);
	}

	/**
	 * Each trashed chunk is removed from storage, then from the trash table. The chunk's container
	 * name is the owner's user name for backups.
	 */
	@Override
	public void deleteExternalChunkData(int cloudId, List<DeletedBackUpImage> deletedBackupImages) {
		if (deletedBackupImages.isEmpty()) {
			return;
		}
		Cloud cloud = utilService.getCloud(cloudId);
		for (DeletedBackUpImage image : deletedBackupImages) {
			boolean isSync = SYNC.equalsIgnoreCase(image.getProductType()) || SYNC_CONTAINER.equals(image.getContainerName());
			String folder = StringUtils.defaultString(image.getCloudStoragePath());
			for (CloudCredentials cc : cloud.getCloudCredentials()) {
				if (cc != null && LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
					String base = isSync ? cc.getEndPointUrl() + "/sync/" : cc.getEndPointUrl() + "/backup/" + image.getContainerName() + "/";
					FileUtils.deleteQuietly(new File(base + folder + "/" + image.getCloudChunkName()));
				}
			}
			if (hasBlobStore(cloud)) {
				cloudSupportService.deleteFromCloud(cloud, image.getContainerName(), image.getCloudChunkName(), image.getContainerName(), isSync);
			}
			deleteExternalStorageDao.deleteBackupImage(cloudId, image);
			logger.debug("Chunk removed from storage ..... " + image.getCloudChunkName());
		}
	}

	private static boolean hasBlobStore(Cloud cloud) {
		for (CloudCredentials cc : cloud.getCloudCredentials()) {
			if (cc != null && !LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {
				return true;
			}
		}
		return false;
	}
}
