/*
 * Chooses a OneDrive folder for an encrypted file so that no folder holds 4000 or more files, then
 * uploads the file there and records the result in the given FileStatusElement. Folders are
 * numeric paths such as "7" or "3/12", and a level rolls over after 900. uploadToODB starts from
 * the folder last used for the same file, or else from the user's stored sync or backup path, and
 * asks the upload service how many files that folder holds. It then steps forward through
 * splitPathAndGetFolderDepth and checkOneDriveStoragePathAndCount until a folder has room. When it
 * moves, it writes the new path back to the user record, which checkOneDriveStoragePath reads on
 * later calls. All callers share the one instance from getInstance, and because uploadToODB is
 * synchronized on it, only one choice of folder and upload runs at a time.
 */
package com.pg.odb.util;

import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class OneDriveUtil {

	/**
	 * A folder counts as full at this many files or more; every check uses >=, so a folder holding
	 * exactly 4000 is skipped.
	 */
	private static final int MAX_FILE_COUNT = 4000;

	@Autowired
	private UtilService utilService;

	@Autowired
	private Office365UploadService office365UploadService;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	/**
	 * Created eagerly behind the private constructor. uploadToODB dereferences all three services,
	 * so they must be set, by the setters or by injection, before its first call.
	 */
	private static OneDriveUtil singleton = new OneDriveUtil();
	private static Logger logger = Logger.getLogger(OneDriveUtil.class);

	private OneDriveUtil() {

	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setOffice365UploadService(Office365UploadService office365UploadService) {
		this.office365UploadService = office365UploadService;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public static OneDriveUtil getInstance() {
		return singleton;
	}

	/**
	 * Returns the same fileStatusElement it was given, with the chosen path and the upload status
	 * filled in.
	 */
	public synchronized FileStatusElement uploadToODB(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile) {

		String filePath = null;
		int count;

		// Initially the cloud storage path is 1 or it is fetched from the user table
		if (!StringUtils.isEmpty(lastStoragePathForSameFile)) {
			logger.debug("SAME_FILE...............................");
			logger.error(" lastStoragePathForSameFile exists >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> "
					+ lastStoragePathForSameFile);
			filePath = lastStoragePathForSameFile;
			count = getCountOFFilesInFolder(pciTokenElement, filePath);

			// A full folder of the same file gives way to the user's stored path, counted afresh.
			if (count >= MAX_FILE_COUNT) {
				filePath = checkOneDriveStoragePath(pciTokenElement.getCloudName(), pciTokenElement.getUserName(),
						isSync);
				count = getCountOFFilesInFolder(pciTokenElement, filePath);
			}
		} else {
			logger.debug("DIFFERENT_FILE...............................");
			filePath = checkOneDriveStoragePath(pciTokenElement.getCloudName(), pciTokenElement.getUserName(), isSync);
			logger.error(" lastStoragePathForSameFile does not exist >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + filePath);
			count = getCountOFFilesInFolder(pciTokenElement, filePath);
		}
		synchronized (this) {
			String lastFullPath = null;
			// Starts true when the first folder is already full, because the first loop pass will
			// then leave it.
			boolean pathChanged = count >= MAX_FILE_COUNT;
			logger.error(filePath + " latest COUNT>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + count);
			// Each pass rebuilds the path from its numbers and recounts. If the folder has room,
			// the first pass keeps the same path. If "5" is full, the pass gives "6", then "7" if
			// "6" is full too, and the loop ends once a count is under 4000.
			do {
				ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(filePath);
				filePath = checkOneDriveStoragePathAndCount(folderNameList, count);
				count = getCountOFFilesInFolder(pciTokenElement, filePath);
				if (count >= MAX_FILE_COUNT) {
					lastFullPath = filePath;
					logger.debug(lastFullPath + " ........error case ............. " + filePath);
					pathChanged = true;
				}
			} while (count >= MAX_FILE_COUNT);

			// Set when the loop moved past a full folder.
			if (pathChanged) {
				logger.debug("updating cloud path for user............. " + pciTokenElement.getUserName());
				// Stores the new folder so that checkOneDriveStoragePath returns it for the next
				// different file, and later uploads do not walk past the full folders again.
				utilService.updateUserStoragePath(1, pciTokenElement.getUserName(), filePath, isSync);
			}

			String encodedFileName = office365UploadService.uploadFileToODB(pciTokenElement.getAccessToken(),
					pciTokenElement, encryptedFile, filePath);

			logger.debug(" END OF next file ..... " + filePath);
			fileStatusElement.setCloudStoragePath(filePath);
			fileStatusElement.setUploadStatus(true);
			// An empty encoded name from the upload counts as a failure, yet the chosen path is
			// still recorded in the status.
			if (StringUtils.isEmpty(encodedFileName)) {
				fileStatusElement.setUploadStatus(false);
			}
		}
		return fileStatusElement;
	}

	private synchronized int getCountOFFilesInFolder(PciAuthorizationTokenElement pciTokenElement, String filePath) {

		return office365UploadService.getCountOfFilesInFolder(pciTokenElement, filePath);
	}

	private synchronized String checkOneDriveStoragePath(String cloudName, String userName, boolean isSync) {
		// "1" is the first folder and is used when the user has no stored path for the chosen
		// mode.
		String cloudStoragePath = "1";
		User user = utilService.getUserInfoByName(1, userName);
		if (isSync) {
			if (!StringUtils.isEmpty(user.getCloudSyncStoragePath()))
				cloudStoragePath = user.getCloudSyncStoragePath();
		} else {
			if (!StringUtils.isEmpty(user.getCloudBkpStoragePath()))
				cloudStoragePath = user.getCloudBkpStoragePath();
		}
		if (StringUtils.isEmpty(cloudStoragePath))
			cloudStoragePath = "1";
		logger.debug(userName + "Inside check onedrivepath>>>>>>>>>>>>" + cloudStoragePath);
		return cloudStoragePath;
	}

	/**
	 * Returns the next folder when count is at the limit, or else the same folder. Only the last
	 * level and the one before it are read. For example, [5] full gives "6", [900] full gives
	 * "1/1", [3,17] full gives "3/18", and [3,900] full gives "4/1". The list is updated in place
	 * to match the returned path.
	 */
	private synchronized String checkOneDriveStoragePathAndCount(ArrayList<Integer> folderNameList, int count) {
		int countTemp = count;
		String cloudStoragePath = "";
		int folderDepthSize = folderNameList.size();

		if (folderDepthSize == 1) {
			int folderValue = folderNameList.get(0);
			logger.debug("Folder DEpth Size 1 folder value>>>>>>" + folderValue);
			if (folderValue <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = String.valueOf(folderValue);
					logger.debug("Folder DEpth Size 1 folder value count less than 500>>>>>>." + countTemp);
				} else if (folderValue < 900) {
					countTemp = 0;
					folderNameList.set(0, folderValue + 1);
					cloudStoragePath = String.valueOf(folderValue + 1);
					logger.debug("count >= MAX_FILE_COUNT ........... " + cloudStoragePath);

				} else if (folderValue >= 900) {
					folderNameList.clear();
					countTemp = 0;
					folderNameList.add(0, 1);
					folderNameList.add(1, 1);
					cloudStoragePath = "1/1";
					logger.debug("folderValue >= 900 ........... " + cloudStoragePath);

				}
			} 
			countTemp++;
		} else {
			int lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = folderNameList.get(folderDepthSize - 2);
			if (lastFolder <= 900) {
				if (countTemp < MAX_FILE_COUNT) {
					cloudStoragePath = previousFolder + "/" + lastFolder;
					logger.debug("else count < MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder < 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, lastFolder + 1);
					lastFolder = lastFolder + 1;
					cloudStoragePath = previousFolder + "/" + lastFolder;
					logger.debug("else count >= MAX_FILE_COUNT ........... " + cloudStoragePath);
				} else if (lastFolder >= 900) {
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, 1);
					folderNameList.set(folderDepthSize - 2, previousFolder + 1);
					previousFolder = previousFolder+ 1;
					cloudStoragePath = previousFolder + "/1";
					logger.debug("else lastFolder >= 900 ........... " + cloudStoragePath);
				}
			} 
			countTemp++;
		}
		logger.debug("4000 max size " + cloudStoragePath + " endo of method ........" + countTemp);

		return cloudStoragePath;
	}

	/**
	 * Turns "3/12" into [3, 12], and null or empty into an empty list. Any non-numeric segment
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) {
		ArrayList<Integer> pathListNumbers = new ArrayList<>();
		if (!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}
}
