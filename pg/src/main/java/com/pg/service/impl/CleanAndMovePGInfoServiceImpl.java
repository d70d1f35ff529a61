package com.pg.service.impl;

import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.service.CleanAndMovePGInfoService;
import com.pg.service.UtilService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the gateway's local records of files already stored in the cloud to the main server, then
 * removes them locally. A record is removed only after the main server accepted it.
 */
public class CleanAndMovePGInfoServiceImpl extends BaseUploadService implements CleanAndMovePGInfoService {

	private static Logger logger = LoggerFactory.getLogger(CleanAndMovePGInfoServiceImpl.class);

	private FileDao fileDao;

	private UtilService utilService;

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	public void getInfoFromLocalPGAndSaveToMainDB(String cloudName, String gatewayName) {
		List<BackupFile> backupFiles = fileDao.getFileInfoForTrends(cloudName, gatewayName);
		logger.debug(backupFiles.size() + " files to move to the main server for cloud " + cloudName);
		for (BackupFile backupFile : backupFiles) {
			String userName = utilService.getUserNameFromDevice(1, backupFile.getDeviceUUID());
			saveBackupFileInfoInMainDB(backupFile, cloudName, userName, gatewayName);
			fileDao.deleteFileInfoForTrends(backupFile, cloudName, gatewayName);
		}
	}
}
