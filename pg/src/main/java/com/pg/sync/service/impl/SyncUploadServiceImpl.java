package com.pg.sync.service.impl;

import com.parablu.pcbd.dao.FileRevisionDao;
import com.parablu.pcbd.dao.UserBackupPolicyMappingDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ConsolidatedImage;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;
import com.pg.element.SyncFileElement;
import com.pg.sync.service.SyncUploadService;

/**
 * Records synced files in the main database and reads the sync settings of their users.
 */
public class SyncUploadServiceImpl implements SyncUploadService {

	private FileRevisionDao fileRevisionDao;

	private UserBackupPolicyMappingDao userBackupPolicyMappingDao;

	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}

	public void setUserBackupPolicyMappingDao(UserBackupPolicyMappingDao userBackupPolicyMappingDao) {
		this.userBackupPolicyMappingDao = userBackupPolicyMappingDao;
	}

	/**
	 * Saves the file's consolidated image, then a new revision that refers to it. The revision's
	 * modified time is the time it is recorded, which the expiry of sync files goes by.
	 */
	@Override
	public FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud, SyncFileElement syncFileElement,
			int miniCloudId, String deviceUUID, boolean isCompressed) {
		ConsolidatedImage consolidatedImage = new ConsolidatedImage();
		consolidatedImage.setFileName(syncFileElement.getFileName());
		consolidatedImage.setMiniCloud(miniCloudId > 0);
		fileRevisionDao.saveConsolidatedImage(cloudId, consolidatedImage);

		FileRevision revision = new FileRevision();
		revision.setConsolidatedImage(consolidatedImage);
		revision.setCompressed(isCompressed);
		revision.setUserName(syncFileElement.getUserName());
		revision.setLastModifiedTime(System.currentTimeMillis());
		fileRevisionDao.saveRevision(cloudId, revision);
		return revision;
	}

	/**
	 * The chunk size in bytes of the user's sync policy, as the only element. It is 0 when the user
	 * has no sync policy, and the splitting then takes its default size.
	 */
	@Override
	public int[] getChunkSizeForSyncUser(int cloudId, String cloudName, String userName) {
		UserBackupPolicyMapping mapping = userBackupPolicyMappingDao.getUserBackupPolicyMapping(cloudId, userName);
		int chunkSize = 0;
		if (mapping != null && mapping.getSyncPolicy() != null) {
			chunkSize = mapping.getSyncPolicy().getChunkSize();
		}
		return new int[] { chunkSize };
	}
}
