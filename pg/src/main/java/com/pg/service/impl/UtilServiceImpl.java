/*
 * Stores and reads backup and sync file records, storage-quota checks, device, user and cloud
 * lookups, authorization tokens and usage totals. It does this by copying data between the gateway
 * types in com.pg and the com.parablu.pcbd types used by the DAOs. Records are copied with
 * BeanUtils.copyProperties, but chunk lists are always rebuilt item by item. Some DAOs are
 * injected by field annotation and the rest only through the setters, so each DAO must be set
 * before a method that uses it runs. Many calls pass cloud id 1 and an empty cloud name instead of
 * the caller's values. Saving a backup file writes its chunks before it updates chunk reference
 * counts, and sync totals are written overall first and then into a per-day record.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.BackupPolicyDao;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DailyUserBackupOverviewDao;
import com.parablu.pcbd.dao.DeleteExternalStorageDao;
import com.parablu.pcbd.dao.DeletedUserDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.dao.FileRevisionDao;
import com.parablu.pcbd.dao.NetworkThrottlingDao;
import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.dao.SearchIndexDao;
import com.parablu.pcbd.dao.UserBackupPolicyMappingDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.dao.UserSyncOverViewDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.parablu.pcbd.domain.BackupPolicy;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.DailySyncOverView;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.DeletedBackUpImage;
import com.parablu.pcbd.domain.DeletedUser;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.NetworkThrottling;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.SearchIndex;
import com.parablu.pcbd.domain.SyncOverView;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;
import com.parablu.pcbd.domain.UserSyncOverView;
import com.pg.dao.BackupFileDao;
import com.pg.dao.BackupLogsDao;
import com.pg.dao.FileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.FileInfo;
import com.pg.element.CloudUsersElement;
import com.pg.element.DeletedUsersElement;
import com.pg.element.NetworkThrottlingElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.UtilService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UtilServiceImpl extends BaseUploadService implements UtilService {

	private static Logger logger = LoggerFactory.getLogger(UtilServiceImpl.class);

	@Autowired
	private UtilDao utilDao;
	/**
	 * These DAOs carry no annotation and are filled only through their setters, some of which
	 * appear further down the class; until a setter runs, the field is null.
	 */
	private UserDao userDao;
	private NetworkThrottlingDao networkThrottlingDao;
	private UserBackupPolicyMappingDao userBackupPolicyMappingDao;
	private DeviceDao deviceDao;
	private CloudDao cloudDao;
	private BackupPolicyDao backupPolicyDao;
	private BackUpImageDao backUpImageDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	private DeleteExternalStorageDao deleteExternalStorageDao;
	private SearchIndexDao searchIndexDao;
	private DeletedUserDao deletedUserDao;
	private BackupLogsDao backupLogsDao;

	@Autowired
	private FileDao fileDao;

	@Autowired
	private DailyUserBackupOverviewDao dailyUserBackupOverviewDao;

	@Autowired
	private BackupFileDao backupFileDao;

	private FileRevisionDao fileRevisionDao;
	private UserSyncOverViewDao userSyncOverViewDao;

	public void setDailyUserBackupOverviewDao(DailyUserBackupOverviewDao dailyUserBackupOverviewDao) {
		this.dailyUserBackupOverviewDao = dailyUserBackupOverviewDao;
	}

	public void setUserSyncOverViewDao(UserSyncOverViewDao userSyncOverViewDao) {
		this.userSyncOverViewDao = userSyncOverViewDao;
	}

	public void setBackupLogsDao(BackupLogsDao backupLogsDao) {
		this.backupLogsDao = backupLogsDao;
	}

	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public void setBackupFileDao(BackupFileDao backupFileDao) {
		this.backupFileDao = backupFileDao;
	}
	
	public void setSearchIndexDao(SearchIndexDao searchIndexDao) {
		this.searchIndexDao = searchIndexDao;
	}
	
	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setBackupPolicyDao(BackupPolicyDao backupPolicyDao) {
		this.backupPolicyDao = backupPolicyDao;
	}

	public void setCloudDao(CloudDao cloudDao) {
		this.cloudDao = cloudDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setNetworkThrottlingDao(NetworkThrottlingDao networkThrottlingDao) {
		this.networkThrottlingDao = networkThrottlingDao;
	}

	public void setUserBackupPolicyMappingDao(UserBackupPolicyMappingDao userBackupPolicyMappingDao) {
		this.userBackupPolicyMappingDao = userBackupPolicyMappingDao;
	}

	public void setPciAuthorizationTokensDao(PciAuthorizationTokensDao pciAuthorizationTokensDao) {
		this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
	}

	@Override
	public String getEncryptionKey(int cloudId, String productType) {
		// The key record is looked up by cloud id and product type together.
		EncryptionKey encryptionKey = utilDao.getEncryptionKey(cloudId, productType);
		// Defaults to an empty string, so a caller gets "" rather than null when no key record
		// exists.
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			// Only the salt key of the record is returned; the record's other values are not
			// exposed here.
			encryptionKeyVal = encryptionKey.getSaltKey();
		}
		return encryptionKeyVal;
	}

	@Override
	public List<NetworkThrottlingElement> getAllNetworkThrottlingForPGByType(int cloudId, String cloudName,
			String pgName, String type) {
		// The DAO filters by cloud id, cloud name, gateway name and throttle type together.
		List<NetworkThrottling> networkThrottlingList = networkThrottlingDao.getNetworkThrottlingsByType(cloudId,
				cloudName, pgName, type);

		List<NetworkThrottlingElement> elements = new ArrayList<NetworkThrottlingElement>();
		for (NetworkThrottling networkThrottling : networkThrottlingList) {
			// A null entry in the DAO list becomes a null element here, because the converter
			// returns null for null input.
			elements.add(getNetworkThrottlingElement(networkThrottling));
		}

		return elements;
	}

	/**
	 * Builds a transport element from a throttling record, or returns null when the record is
	 * null.
	 */
	private NetworkThrottlingElement getNetworkThrottlingElement(NetworkThrottling networkThrottling) {
		NetworkThrottlingElement element = null;
		if (networkThrottling != null) {
			element = new NetworkThrottlingElement();
			element.setNetworkThrottlingName(networkThrottling.getNetworkThrottlingName());
			// Start and end times are turned into text with String.valueOf, so a numeric time of
			// 900 becomes "900" and a null object becomes "null".
			element.setEndTime(String.valueOf(networkThrottling.getEndTime()));
			element.setUploadSpeed(networkThrottling.getUploadSpeed());
			element.setDownloadSpeed(networkThrottling.getDownloadSpeed());
			element.setStartTime(String.valueOf(networkThrottling.getStartTime()));
			element.setPrivacyGatewayName(networkThrottling.getPrivacyGatewayName());
			// The id is carried as text through toString() so the element does not depend on the
			// id type.
			element.setId(networkThrottling.getId().toString());
			element.setThrottleType(networkThrottling.getThrottleType());
		}
		return element;
	}

	@Override
	public boolean isUserStorageLimitReached(int cloudId, double newFileSizeAllowed, String userName, Device device) {

		// The policy mapping is found from the user on the device, not from the userName argument.
		UserBackupPolicyMapping userBackupPolicyMapping = userBackupPolicyMappingDao
				.getUserBackupPolicyMapping(cloudId, device.getUser());
		if (userBackupPolicyMapping != null) {
			Long sizeUsedForUser = new Long(0);
			BackupPolicy backupPolicy = userBackupPolicyMapping.getBackupPolicy();

			// A legal hold always reports the limit as not reached, before any size is measured.
			if (backupPolicy.isLegalHoldEnabled()) {
				return false;
			}
			// Check for unlimited Storage for User
			if (backupPolicy.getUserSizeAllowed() == -1) {
				return false;
			}

			// Without a backup overview on the device, the used size stays 0, so only the new file
			// counts against the allowance.
			DeviceBackupOverView deviceBackupOverView = device.getDeviceBackupOverView();

			if (deviceBackupOverView != null) {
				sizeUsedForUser = deviceBackupOverView.getStorageUtilized();
			}

			logger.debug(" Size for device user from pg ...... " + sizeUsedForUser);
			int userSizeAllowed = backupPolicy.getUserSizeAllowed();

			// The used size is divided by 1024 and the allowance in the policy is multiplied by
			// 1024, so newFileSizeAllowed must be in the unit of those results; for example, a
			// used size of 524288 gives 512.00 and an allowance of 1 gives 1024.00.
			double sizeUsedByUserInMb = getSizeinMb(sizeUsedForUser);
			double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);

			// The check is strict: with 512 used and 1024 allowed, a new size of 512 gives exactly
			// 1024 and passes, while 600 gives 1112 and reports the limit as reached.
			if (sizeUsedByUserInMb + newFileSizeAllowed > userSizeAllowedInMb) {
				logger.error(sizeUsedByUserInMb + "DISK will be FULL  for user ........ " + userSizeAllowedInMb);
				return true;
			}
		}
		return false;
	}

	@Override
	public Device getDeviceForUUID(int cloudId, String deviceUUID) {
		// The empty cloud name means the device is found by cloud id and UUID alone.
		return deviceDao.getDeviceInfoByUUID(cloudId, "", deviceUUID);
	}

	/**
	 * Divides by 1024 and rounds to two decimals; for example, 1536 gives 1.5 and 1000 gives
	 * 0.9765625, which becomes 0.98.
	 */
	public static double getSizeinMb(long size) {

		double m = size / (1024.0);
		// Locale.ROOT makes the decimal separator a dot, so Double.parseDouble can read the
		// formatted text back whatever the default locale is.
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

		return Double.parseDouble(dec.format(m));
	}

	/**
	 * Does the same as getSizeinMb but takes a double, because sync usage is stored as a Double.
	 */
	public static double getSizeinMbForSync(double size) {

		double m = size / (1024.0);
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

		return Double.parseDouble(dec.format(m));
	}

	/**
	 * Multiplies by 1024 instead of dividing; an int allowance of 2 is widened to long and gives
	 * 2048.0.
	 */
	public static double getGBSizeinMb(long size) {

		double m = size * (1024.0);
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

		return Double.parseDouble(dec.format(m));
	}

	@Override
	public List<CloudUsersElement> getAllUsers(int cloudId) {
		List<CloudUsersElement> list = new ArrayList<CloudUsersElement>();
		CloudUsersElement cloudUsersElement = null;
		// The result holds one element for every cloud that getAllClouds returns, whatever cloud
		// id is passed in.
		List<Cloud> cloudsList = cloudDao.getAllClouds();
		for (Cloud cl : cloudsList) {
			cloudUsersElement = new CloudUsersElement();
			cloudUsersElement.setCloudName(cl.getCloudName());
			cloudUsersElement.setCloudId(cl.getCloudId());
			List<String> users = new ArrayList<String>();

			List<User> usersList = userDao.getAllUsers(cl.getCloudId(), cl.getCloudName());
			for (User user : usersList) {
				// Null users and inactive users are left out, so a cloud can end up with an empty
				// name list.
				if (user != null) {
					if (user.isActive()) {
						users.add(user.getUserName());
					}
				}
			}

			cloudUsersElement.setUsers(users);
			list.add(cloudUsersElement);
		}
		return list;
	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		return backupPolicyDao.getThreadSize(cloudId, cloudName);
	}

	@Override
	public void updateBackupImageTable(String backupId, String storagePlace) {
		// The id text must be a valid ObjectId hex string; otherwise the ObjectId constructor
		// throws before the DAO is called.
		backUpImageDao.updateAzureFileStatusinBackupImageTable(1, "", new ObjectId(backupId), storagePlace);
	}

	@Override
	public void saveBackupFileInfoInMainDB(BackupFile backupFile, String cloudName, String userName,
			String gatewayName) {
		// Copies the gateway record into the main-store BackupFile type; the id is then set from
		// backupId.
		com.parablu.pcbd.domain.BackupFile backupFileObj = new com.parablu.pcbd.domain.BackupFile();
		BeanUtils.copyProperties(backupFile, backupFileObj);
		backupFileObj.setId(backupFile.getBackupId());
		logger.debug("Is compresed>>>>" + backupFile.isCompressed() + "copying object" + backupFileObj.isCompressed());

		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
		// Each chunk is converted on its own into the main-store ChunkFile type, because the two
		// chunk classes differ.
		for (com.pg.domain.ChunkFile chunkFile : backupFile.getChunkFiles()) {
			ChunkFile file = new ChunkFile();
			logger.debug(" save chunks for .... " + chunkFile.getCloudStoragePath());
			BeanUtils.copyProperties(chunkFile, file);
			chunkFiles.add(file);
		}
		/* saving it into backup file table */
		externalStorageBackupFileDao.saveChunksForBackup(1, backupFile.getBackupId(), chunkFiles,
				backupFile.isCompressed());

		/*
		 * Maintain ref counts only when neither OneDrive nor Google Drive is enabled
		 */
		String backupId = backupFile.getBackupId().toString();
		// A file deduplicated against an earlier upload has its chunk references counted against
		// that upload; with own id "A" and dedupBackupId "B", updateRefChunks receives "B".
		if (!StringUtils.isEmpty(backupFile.getDedupBackupId())) {
			backupId = backupFile.getDedupBackupId();
		}

		// The license list always comes from cloud 1, whichever cloud the file belongs to.
		Cloud cloud = getCloud(1);
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = isODBEnabled(licenseDetails);
		boolean isGDEnabled = isGDEnabled(licenseDetails);
		
		// Deduplication is on by default; either license entry turns it off, so the only case that
		// counts references is the one where both flags are false.
		boolean isDedupEnabled = true;
		if(isGDEnabled) {
			isDedupEnabled = false;
		}
		
		if(isODBEnabled) {
			isDedupEnabled = false;
		}
		
		if (isDedupEnabled) {
			updateRefChunks(chunkFiles, backupId, externalStorageBackupFileDao, userName);
		}

	}

	/**
	 * Scans the license entries for a name equal to "ODB Enabled", ignoring case; null entries are
	 * skipped and the scan stops at the first match.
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
	 * Works like isODBEnabled, but matches the name "Google Drive Enabled".
	 */
	private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "Google Drive Enabled".equalsIgnoreCase(license.getName())) {
				isGDEnabled = true;
				break;
			}
		}
		return isGDEnabled;
	}

	@Override
	public List<com.pg.domain.ChunkFile> getBackupFileIfExists(String userName, String cloudName, String dedupBackupId,
			String gatewayName) {
		List<com.pg.domain.ChunkFile> chunkList = new ArrayList<com.pg.domain.ChunkFile>();

		logger.debug(" Inside chunkfile dedup direct check......." + dedupBackupId);
		// An empty or null id goes straight to the empty list, so callers always receive a list,
		// never null.
		if (!StringUtils.isEmpty(dedupBackupId) && !dedupBackupId.equalsIgnoreCase(null)) {
			// The backup image for the id is checked first, and the per-user backup file record is
			// read only when no image exists.
			BackUpImage backUpImage = externalStorageBackupFileDao.getBackupImageForId(1, dedupBackupId);
			if (backUpImage != null) {
				logger.debug(" Inside chunkfile dedup direct .bkp file......" + backUpImage.getFileName());
				// Each main-store chunk is copied into a gateway ChunkFile so that callers never
				// hold main-store objects.
				for (ChunkFile chunkFile : backUpImage.getChunkFiles()) {
					com.pg.domain.ChunkFile file = new com.pg.domain.ChunkFile();
					BeanUtils.copyProperties(chunkFile, file);
					chunkList.add(file);
				}
			} else {

				com.parablu.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getBackupFile(1, cloudName,
						userName, dedupBackupId);
				if (backupFile != null) {
					logger.debug(" Inside chunkfile dedup direct backupFile file......" + backupFile.getFileName());
					for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
						com.pg.domain.ChunkFile file = new com.pg.domain.ChunkFile();
						BeanUtils.copyProperties(chunkFile, file);
						chunkList.add(file);
					}
				}
			}
			// The list is empty when neither source has a record for the id.
			return chunkList;
		} else {
			logger.debug(" prev file does not exist.......... ");
			return chunkList;
		}
	}

	@Override
	public Map<String, List<String>> getAllDeviceUUIDS(int cloudId) {
		// The DAO returns devices grouped under user-name keys.
		Map<String, List<Device>> devicesMap = deviceDao.getAllDevicesByUser(cloudId);
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		Iterator<String> iterator = devicesMap.keySet().iterator();

		while (iterator.hasNext()) {
			String userNameKey = iterator.next();
			// Entries with an empty or null user name are skipped and do not appear in the result.
			if (StringUtils.isEmpty(userNameKey)) {
				continue;
			}
			List<Device> devices = devicesMap.get(userNameKey);

			List<String> deviceUUIDs = new ArrayList<String>();
			for (Device device : devices) {
				if (device == null) {
					continue;
				}
				// Only null devices are skipped; a device whose UUID is null still adds a null
				// entry, unlike in getAllDeviceByUserName.
				deviceUUIDs.add(device.getDeviceUUID());

			}
			// A user whose devices are all null still gets a key, mapped to an empty list.
			map.put(userNameKey, deviceUUIDs);
		}
		return map;
	}

	@Override
	public void deleteBackupFiles(int cloudId, String cloudName, String userName, String backupId, String dedupedBkId) {
		// Each of the four deletes runs in its own try block, so a failure such as an invalid
		// ObjectId string in one of them does not stop the others.
		try {
			if (!StringUtils.isEmpty(backupId)) {
				// Both ids are removed from the image store here, while the external-store deletes
				// below receive them as plain strings.
				backUpImageDao.deleteBackupFile(cloudId, cloudName, new ObjectId(backupId));
			}
		} catch (Exception e) {
			// Failures are logged and never rethrown, so the caller cannot tell whether any delete
			// failed.
			logger.trace("" + e);
			logger.error(
					"Exception while deleting backup files with backupId:" + e.getMessage());

		}

		try {
			if (!StringUtils.isEmpty(dedupedBkId)) {
				backUpImageDao.deleteBackupFile(cloudId, cloudName, new ObjectId(dedupedBkId));
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(
					"Exception while deleting backup files with dedupedBkId :" + e.getMessage());
		}

		try {
			if (!StringUtils.isEmpty(backupId)) {
				externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, backupId);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(
					"Exception while deleting external backup files with dedupedBkId :" + e.getMessage());
		}

		try {
			if (!StringUtils.isEmpty(dedupedBkId)) {
				externalStorageBackupFileDao.deleteBackupFile(cloudId, cloudName, userName, dedupedBkId);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(
					"Exception while deleting  external backup files with dedupedBkId:" + e.getMessage());
		}

	}

	@Override
	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId) {
		List<DeletedUsersElement> list = new ArrayList<DeletedUsersElement>();
		DeletedUsersElement deletedUsersElement = null;
		// This works like getAllUsers: every cloud is visited, and deleted users are read per
		// cloud by id and name.
		List<Cloud> cloudsList = cloudDao.getAllClouds();
		logger.debug("cloud Size>>>>>>>>>" + cloudsList.size());
		for (Cloud cl : cloudsList) {
			deletedUsersElement = new DeletedUsersElement();
			deletedUsersElement.setCloudId(cl.getCloudId());
			deletedUsersElement.setCloudName(cl.getCloudName());
			List<DeletedUser> usersList = deletedUserDao.getAllDeletedUsers(cl.getCloudId(), cl.getCloudName());
			List<com.pg.element.DeletedUser> deletedUsers = new ArrayList<com.pg.element.DeletedUser>();
			for (DeletedUser user : usersList) {
				// Null entries are skipped; each remaining deleted user is copied property by
				// property into the gateway element type.
				if (user == null) {
					continue;
				}
				com.pg.element.DeletedUser deletedUser = new com.pg.element.DeletedUser();
				BeanUtils.copyProperties(user, deletedUser);
				deletedUsers.add(deletedUser);
			}

			deletedUsersElement.setDeletedUsers(deletedUsers);
			list.add(deletedUsersElement);
		}
		return list;
	}

	@Override
	public List<com.pg.domain.ChunkFile> getSyncFileIfExists(String dedupBackupId) {
		List<com.pg.domain.ChunkFile> chunkList = new ArrayList<com.pg.domain.ChunkFile>();
		logger.debug(" Inside chunkfile dedup direct .......");
		// The lookup uses cloud 1 and empty cloud and user names, so only the dedup id selects the
		// record.
		com.parablu.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(1,"","",
				dedupBackupId);
		if (backupFile != null) {
			logger.debug(" Inside chunkfile dedup direct .bkp file......" + backupFile.getFileName());
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				com.pg.domain.ChunkFile file = new com.pg.domain.ChunkFile();
				BeanUtils.copyProperties(chunkFile, file);
				chunkList.add(file);
			}
		}
		// The list is empty when no sync record is found, and never null.
		return chunkList;

	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		// Reads from cloud 1 with the given cloud and user names; gatewayName takes no part in the
		// lookup.
		com.parablu.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getBackupFile(1, cloudName,
				userName, dedupifiedBackupId);
		// When no record exists, an empty FileInfo comes back rather than null.
		FileInfo fileInfo = new FileInfo();
		if (backupFile != null) {
			fileInfo.setFileName(backupFile.getFileName());
			fileInfo.setFilePath(backupFile.getFilePath());
			fileInfo.setSize(backupFile.getSize());
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				// Only chunk file names are carried over into the FileInfo chunk list.
				fileInfo.getChunkFiles().add(chunkFile.getFileName());
			}
			fileInfo.setDeviceUUID(backupFile.getDeviceUUID());
			fileInfo.setMd5(backupFile.getMd5());
		}
		return fileInfo;
	}

	@Override
	public boolean isDeviceFullBackup(int cloudId, String deviceUUID) {
		// The default is a full backup, so an unknown device or one without a backup overview is
		// treated as needing a full backup.
		boolean fullBackup = true;
		Device device = this.getDeviceForUUID(cloudId, deviceUUID);
		if (device != null) {
			DeviceBackupOverView deviceBackupOverView = device.getDeviceBackupOverView();
			if (deviceBackupOverView != null) {
				logger.debug(" LASTSUCCESS BACKUP for device .... " + deviceBackupOverView.getLastSuccessfulBkp());
			}
			// A device is incremental only when its overview holds a non-empty
			// last-successful-backup value.
			if (deviceBackupOverView != null && !StringUtils.isEmpty(deviceBackupOverView.getLastSuccessfulBkp())) {
				logger.debug(" INCREMENTAL BACKUP for device .... " + deviceUUID);
				fullBackup = false;
			}
		}

		if (fullBackup) {

			logger.debug(" @@FULL BACKUP for device .... " + deviceUUID);
		}
		return fullBackup;
	}

	@Override
	public PciAuthorizationTokenElement getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName) {

		PciAuthorizationTokens pciAuthorizationToken = pciAuthorizationTokensDao
				.getPciAuthorizationTokensForServiceAccount(cloudId, cloudName);
		// getTokenElement turns a missing token into an empty element, so this method never
		// returns null, unlike getPCITokenElement.
		return getTokenElement(pciAuthorizationToken);
	}

	@Override
	public void updatePciAuthorizationToken(PciAuthorizationTokenElement pciAuthorizationTokenElement,
			String userName) {
		String cloudName = pciAuthorizationTokenElement.getCloudName();
		// The cloud is resolved from the cloud name carried in the element, not from a parameter.
		Cloud cloud = cloudDao.getCloudDetails(cloudName);
		int cloudId = cloud.getCloudId();

		// The user must exist in that cloud, because its id selects which token record is updated.
		User user = userDao.getUserInfoByName(cloudId, cloudName, userName);
		ObjectId objectId = user.getUserId();
		String accessToken = pciAuthorizationTokenElement.getAccessToken();
		String refreshToken = pciAuthorizationTokenElement.getRefreshToken();
		// Only the access and refresh tokens are written; every other field of the element is
		// ignored.
		pciAuthorizationTokensDao.updatePciAuthorizationTokensForUserId(cloudId, cloudName, objectId, accessToken,
				refreshToken);

	}

	/**
	 * Copies every token field into a new element and returns an empty element for null input.
	 */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (pciAuthorizationTokens == null) {
			return tokenElement;
		}

		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		// The storage type is stored as its name text.
		tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
		// The user name is looked up in cloud 1 with an empty cloud name and stays unset when no
		// user matches.
		User user = userDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());
		if (user != null) {
			tokenElement.setUserName(user.getUserName());
		}

		return tokenElement;
	}

// Method for getting count of an external store table.

	@Override
	public long getCountOfTable(int cloudId, String cloudName, String userName) {
		return externalStorageBackupFileDao.getCountOfTheTable(cloudId, cloudName, userName);
	}

	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue) {
		// The skip value is handed to the DAO, so callers can page through a user's records with
		// repeated calls.
		List<com.parablu.pcbd.domain.BackupFile> backupFilesList = externalStorageBackupFileDao.getBackupFiles(cloudId,
				cloudName, userName, skipValue);
		BackupFile backupFileCopy = null;
		List<BackupFile> backupFiles = new ArrayList<BackupFile>();
		for (com.parablu.pcbd.domain.BackupFile backupFile : backupFilesList) {
			backupFileCopy = new BackupFile();
			BeanUtils.copyProperties(backupFile, backupFileCopy);
			List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<com.pg.domain.ChunkFile>();
			// Rebuilt chunks carry only file name and id, unlike getSyncFile, which copies every
			// chunk property.
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFileCopy = new com.pg.domain.ChunkFile();
				chunkFileCopy.setFileName(chunkFile.getFileName());
				chunkFileCopy.setId(chunkFile.getId());
				chunkFilesList.add(chunkFileCopy);
			}
			backupFileCopy.setChunkFiles(chunkFilesList);
			// The record id is stored as text on the gateway copy.
			backupFileCopy.setId(backupFile.getId().toString());
			backupFiles.add(backupFileCopy);
		}
		return backupFiles;

	}

	@Override
	public List<String> getDeletedBackupIds(int cloudId, String cloudName, String userName, List<String> backupIds) {
		return null;
	}

	@Override
	public List<CloudUsersElement> getAllClouds(int cloudId) {
		List<CloudUsersElement> list = new ArrayList<CloudUsersElement>();
		CloudUsersElement cloudUsersElement = null;
		// Only cloud id and name are filled in; the user lists of these elements stay unset.
		List<Cloud> cloudsList = cloudDao.getAllClouds();
		logger.debug("cloud Size>>>>>>>>>" + cloudsList.size());
		for (Cloud cl : cloudsList) {
			cloudUsersElement = new CloudUsersElement();
			cloudUsersElement.setCloudId(cl.getCloudId());
			cloudUsersElement.setCloudName(cl.getCloudName());
			list.add(cloudUsersElement);
		}
		return list;
	}

	@Override
	public List<DeletedBackUpImage> getAllDeletedChunksFromTrashTable(int cloudId) {
		List<DeletedBackUpImage> deletedBackUpImages = new ArrayList<DeletedBackUpImage>();
		DeletedBackUpImage backUpImage = null;
		List<DeletedBackUpImage> deletedChunks = deleteExternalStorageDao.getAllDeletedBackupImages(cloudId);
		for (DeletedBackUpImage deleteBackUpImage : deletedChunks) {
			// Each trash entry is copied into a new object of the same type, so the caller's list
			// does not share instances with the DAO result.
			backUpImage = new DeletedBackUpImage();
			BeanUtils.copyProperties(deleteBackUpImage, backUpImage);
			deletedBackUpImages.add(backUpImage);
		}
		return deletedBackUpImages;
	}

	public void setDeleteExternalStorageDao(DeleteExternalStorageDao deleteExternalStorageDao) {
		this.deleteExternalStorageDao = deleteExternalStorageDao;
	}

	@Override
	public void addFileToTable(SearchIndex searchIndex, String cloudName) {
		// The caller's SearchIndex object is changed in place before it is queued for indexing.
		searchIndex.setCloudName(cloudName);
		searchIndexDao.addFileToBeIndexed(searchIndex);
	}

	@Override
	public List<String> getAllDeviceByUserName(int cloudId, String userName) {
		List<String> deviceUUIDs = new ArrayList<String>();
		List<Device> allDevicesForUser = deviceDao.getAllDeviceByUserName(cloudId, userName);
		// A null device list gives an empty result, and null devices or null UUIDs are skipped.
		if (allDevicesForUser != null) {
			for (Device device : allDevicesForUser) {
				if (device != null && device.getDeviceUUID() != null) {
					deviceUUIDs.add(device.getDeviceUUID());
				}
			}
		}
		return deviceUUIDs;
	}

	public void setDeletedUserDao(DeletedUserDao deletedUserDao) {
		this.deletedUserDao = deletedUserDao;
	}

	@Override
	public List<CloudCustomisableDetails> getCloudLicenseDetails(String cloudName) {
		// Returns the license entries that isODBEnabled and isGDEnabled scan.
		Cloud cloud = cloudDao.getCloudDetails(cloudName);
		return cloud.getCloudCustomisableDetails();

	}

	@Override
	public PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId) {
		// The token is looked up by user id with an empty cloud name.
		PciAuthorizationTokens authorizationTokens = pciAuthorizationTokensDao.getPciAuthorizationTokensForUserId(cloudId,
				"", userId);
		// Unlike getPciAuthorizationTokensForServiceAccount, a missing token gives null here, not
		// an empty element.
		if (authorizationTokens == null) {
			return null;
		}
		return getTokenElement(authorizationTokens);
	}

	/**
	 * The user name set by getTokenElement is overwritten from a lookup in the given cloud. Tokens
	 * whose user is missing or has an empty name are dropped.
	 */
	@Override
	public List<PciAuthorizationTokenElement> getAllPCITokenElements(int cloudId) {
		List<PciAuthorizationTokenElement> elementList = new ArrayList<PciAuthorizationTokenElement>();
		List<PciAuthorizationTokens> authorizationTokens = pciAuthorizationTokensDao
				.getAllPciAuthorizationTokens(cloudId, "");
		logger.debug(" Token size for all ..." + authorizationTokens.size());
		for (PciAuthorizationTokens token : authorizationTokens) {
			PciAuthorizationTokenElement element = getTokenElement(token);
			// Every token leads to two user lookups, one in cloud 1 inside getTokenElement and
			// this one in cloudId; only this second result is kept.
			User user = userDao.getUserInfo(cloudId, "", token.getUserId().toString());
			element.setUserName(user == null ? null : user.getUserName());
			if (StringUtils.isEmpty(element.getUserName())) {
				continue;
			}
			elementList.add(element);
		}
		return elementList;
	}

	@Override
	public User getUserInfoByName(int cloudId, String userName) {
		// The user is looked up by name with an empty cloud name.
		return userDao.getUserInfoByName(cloudId, "", userName);
	}

	@Override
	public String getUserNameFromDevice(int cloudId, String deviceUUID) {
		Device device = this.getDeviceForUUID(cloudId, deviceUUID);
		// An empty string stands for an unknown device; a known device's user must be non-null.
		String userName= "";
		if(device!=null){
			userName = device.getUser().getUserName();
		}
		return userName;
	}

	@Override
	public boolean isBackupRestoreCompletedOrFailed(int cloudId, String batchId) {
		BackupBatch backupBatch = backupFileDao.getBackupBatch(cloudId, "", batchId);
		// The status is compared ignoring case; a missing batch or any other status, such as an
		// in-progress value, gives false.
		if (backupBatch != null && ("FAILED".equalsIgnoreCase(backupBatch.getStatus())
				|| "COMPLETED".equalsIgnoreCase(backupBatch.getStatus()))) {
			return true;
		}
		return false;
	}

	@Override
	public Cloud getCloud(int cloudId) {
		logger.debug("%%%%%%%%%%%%%%%%%%%%INSIDE service getCloud %%%%%%%%%%%%%%%%%%%%%%%");
		// Every call loads all clouds and scans them in order.
		List<Cloud> clouds = cloudDao.getAllClouds();
		logger.debug("%%%%%%%%%%%%%%%%%%%%INSIDE service after getAllClouds %%%%%%%%%%%%%%%%%%%%%%%");
		Cloud cloud = null;
		for (Cloud cloudVal : clouds) {
			// The first cloud with a matching id wins, and null comes back when none match.
			if (cloudVal.getCloudId() == cloudId) {
				cloud = cloudVal;
				break;
			}
		}
		return cloud;
		

	}

	@Override
	public BackupFile getBackupLatestFile(int cloudId, String cloudName, String userName) {
		// Fetches the user's most recent backup file record, or null when the user has none.
		com.parablu.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getLastBackupFile(cloudId,
				cloudName, userName);
		BackupFile backupFileCopy = null;
		if (backupFile != null) {
			logger.debug("Backup File is not null>>>>>>>>>>>");
			backupFileCopy = new BackupFile();
			BeanUtils.copyProperties(backupFile, backupFileCopy);
			List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<com.pg.domain.ChunkFile>();
			// As in getBackupFiles, the gateway chunks carry only file name and id.
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFileCopy = new com.pg.domain.ChunkFile();
				chunkFileCopy.setFileName(chunkFile.getFileName());
				chunkFileCopy.setId(chunkFile.getId());
				chunkFilesList.add(chunkFileCopy);
			}
			backupFileCopy.setChunkFiles(chunkFilesList);
			backupFileCopy.setId(backupFile.getId().toString());
		}
		return backupFileCopy;
	}

	@Override
	public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath) {
		return externalStorageBackupFileDao.getchunkFileCountForGivenPath(cloudId, cloudName, userName,
				cloudStoragePath);
	}

	/**
	 * The id comes from backupId, and the given userName replaces any copied user name. The chunks
	 * are copied one by one: a list of the other ChunkFile class is not copied as a property.
	 */
	@Override
	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {
		com.parablu.pcbd.domain.BackupFile backupFileCopy = new com.parablu.pcbd.domain.BackupFile();
		BeanUtils.copyProperties(backupFile, backupFileCopy);
		backupFileCopy.setId(backupFile.getBackupId());
		backupFileCopy.setUserName(userName);
		for (com.pg.domain.ChunkFile chunkFile : backupFile.getChunkFiles()) {
			ChunkFile file = new ChunkFile();
			BeanUtils.copyProperties(chunkFile, file);
			// Chunks are appended to the list that the new object's getChunkFiles returns, so that
			// list must exist after construction.
			backupFileCopy.getChunkFiles().add(file);
		}
		externalStorageBackupFileDao.saveSyncFileInfo(cloudId, cloudName, userName, backupFileCopy);
	}

	@Override
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
		com.parablu.pcbd.domain.BackupFile backupFile = externalStorageBackupFileDao.getSyncFile(cloudId, cloudName,
				userName, id);
		BackupFile backupFileObj = null;
		if (backupFile != null) {
			logger.debug(backupFile.getFileName() + "Backup File is not null>>>>>>>>>>>"+backupFile.getCloudStoragePath());
			backupFileObj = new BackupFile();
			// Every property is copied first, and the chunks and ids are then set again by hand.
			BeanUtils.copyProperties(backupFile, backupFileObj);
			List<com.pg.domain.ChunkFile> chunkFilesList = new ArrayList<com.pg.domain.ChunkFile>();
			for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
				com.pg.domain.ChunkFile chunkFileCopy = new com.pg.domain.ChunkFile();
				// Chunk name and id are set again after the full property copy, so they always
				// match the stored chunk.
				BeanUtils.copyProperties(chunkFile, chunkFileCopy);
				chunkFileCopy.setFileName(chunkFile.getFileName());
				chunkFileCopy.setId(chunkFile.getId());
				chunkFilesList.add(chunkFileCopy);
			}
			backupFileObj.setChunkFiles(chunkFilesList);
			// The record id is stored twice, as text in id and as the original value in backupId,
			// so callers that use either field see the same record.
			backupFileObj.setId(backupFile.getId().toString());
			backupFileObj.setBackupId(backupFile.getId());
		}
		return backupFileObj;
	}

	@Override
	public void updateBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		backupLogsDao.saveBackupLog(cloudId, cloudName, backupLog);

	}

	@Override
	public String getBackupIDForMd5(int cloudId, String userName, String md5checksum) {
		// Returns the backup id the DAO finds for this user and checksum.
		return backUpImageDao.getBackupIDForMd5(cloudId, userName, md5checksum);
	}

	@Override
	public void deleteUnReferencedChunks(int cloudId) {
		externalStorageBackupFileDao.deleteUnReferencedChunks(cloudId);

	}

	@Override
	public void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded, long filesShared,
			long filesDownloaded) {
		/*
		 * Handle Overall Overview
		 */
		SyncOverView syncOverview = fileRevisionDao.getSyncOverview(cloudId);
		// The first call creates the overall totals from the arguments, and every later call adds
		// to the stored totals; for example, 10 files shared plus a call with 3 gives 13.
		if (syncOverview == null) {
			syncOverview = new SyncOverView();
			syncOverview.setTotalFilesShared(filesShared);
			syncOverview.setTotalFilesDownloaded(filesDownloaded);
			syncOverview.setTotalSizeUploaded(totalSizeUploaded);
			syncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
		} else {
			syncOverview.setTotalFilesShared(syncOverview.getTotalFilesShared() + filesShared);
			syncOverview.setTotalFilesDownloaded(syncOverview.getTotalFilesDownloaded() + filesDownloaded);
			syncOverview.setTotalSizeUploaded(syncOverview.getTotalSizeUploaded() + totalSizeUploaded);
			syncOverview.setTotalSizeDownloaded(syncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
		}
		// The overall record is saved before the daily one, so a failure in the daily part still
		// leaves the overall totals updated.
		fileRevisionDao.saveSyncOverview(cloudId, syncOverview);

		/*
		 * Handle Daily Overview
		 */
		long currentTimeMillis = System.currentTimeMillis();
		// The daily record is keyed by local midnight of the current day, so every call on the
		// same day adds to one record.
		currentTimeMillis = getStartofDay(currentTimeMillis);
		DailySyncOverView dailySyncOverview = fileRevisionDao.getDailySyncOverview(cloudId, currentTimeMillis);
		if (dailySyncOverview == null) {
			dailySyncOverview = new DailySyncOverView();
			dailySyncOverview.setTotalFilesShared(filesShared);
			dailySyncOverview.setTotalFilesDownloaded(filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(totalSizeUploaded);
			dailySyncOverview.setTotalSizeDownloaded(totalSizeDownloaded);
			// The timestamp is already at midnight, so getStartofDay returns the same value here.
			dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
		} else {
			dailySyncOverview.setTotalFilesShared(dailySyncOverview.getTotalFilesShared() + filesShared);
			dailySyncOverview.setTotalFilesDownloaded(dailySyncOverview.getTotalFilesDownloaded() + filesDownloaded);
			dailySyncOverview.setTotalSizeUploaded(dailySyncOverview.getTotalSizeUploaded() + totalSizeUploaded);
			dailySyncOverview
					.setTotalSizeDownloaded(dailySyncOverview.getTotalSizeDownloaded() + totalSizeDownloaded);
			// The date is set again on an existing record with the same midnight value, which
			// keeps the key unchanged.
			dailySyncOverview.setOverViewDate(getStartofDay(currentTimeMillis));
		}
		fileRevisionDao.saveDailySyncOverview(cloudId, dailySyncOverview);
	}

	/**
	 * Truncates a timestamp to 00:00:00.000 in the JVM's default time zone; for example,
	 * 14:35:20.123 becomes 00:00:00.000 of the same day.
	 */
	private static long getStartofDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	@Override
	public boolean isSyncUserStorageLimitReached(int cloudId, double newFileSizeAllowed, String userName,
			String cloudName) {

		// Unlike the backup check, the policy mapping is found by the userName argument, and there
		// is no legal hold check.
		UserBackupPolicyMapping userBackupPolicyMapping = userBackupPolicyMappingDao
				.getUserBackupPolicyMapping(cloudId, userName);
		logger.debug("$$$$$$ Inside isSyncUserStorageLimitReached$$$$$");
		logger.debug("$$$$$ userBackupPolicyMapping $$$$$ " + userBackupPolicyMapping);
		if (userBackupPolicyMapping != null) {
			User user = userBackupPolicyMapping.getUser();
			Double sizeUsedForUser = new Double(0);
			SyncPolicy syncPolicy = userBackupPolicyMapping.getSyncPolicy();
			logger.debug("$$$$$ syncPolicy $$$$$ " + syncPolicy);
			// Check for unlimited Storage for User
			if (syncPolicy.getUserSizeAllowed() == -1) {
				return false;
			}

			// A user without a sync overview gets one set to 0.0, which is saved first and then
			// attached to the user, so later calls read a stored value.
			if (user != null) {
				UserSyncOverView userSyncOverView = user.getUserSyncOverView();
				if (userSyncOverView != null) {
					sizeUsedForUser = userSyncOverView.getStorageUtilized();
				} else {
					userSyncOverView = new UserSyncOverView();
					userSyncOverView.setStorageUtilized(0.0);
					user.setUserSyncOverView(userSyncOverView);
					userSyncOverViewDao.saveUserSyncOverViewToDB(cloudId, userSyncOverView);
					userDao.saveUser(cloudId, cloudName, user);
				}
			}

			logger.debug(" new coming file size ...... " + newFileSizeAllowed);
			int userSizeAllowed = syncPolicy.getUserSizeAllowed();

			// The used size is divided by 1024 and the allowance multiplied by 1024; for example,
			// 2048.0 used gives 2.0 and an allowance of 5 gives 5120.0, so a new size of 100 gives
			// 102.0, which is under the limit.
			double sizeUsedByUserInMb = getSizeinMbForSync(sizeUsedForUser);
			logger.debug(" Size for device user from pg ...... " + sizeUsedByUserInMb);

			double userSizeAllowedInMb = getGBSizeinMb(userSizeAllowed);

			logger.debug(" Size Allowed ...... " + userSizeAllowedInMb);

			// The limit counts as reached only when the sum strictly exceeds the allowance.
			if (sizeUsedByUserInMb + newFileSizeAllowed > userSizeAllowedInMb) {
				logger.error(sizeUsedByUserInMb + "DISK will be FULL  for user ........ " + userSizeAllowedInMb);
				return true;
			}
		}
		return false;
	}

	@Override
	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate) {
		// Returns the revisions the DAO selects for the given expiry date.
		return fileRevisionDao.getAllFilesTobeDeleted(cloudId, filesExpiredDate);

	}

	@Override
	public void deleteRevision(int cloudId, FileRevision fileRevision) {
		// The revision is deleted with an empty cloud name.
		fileRevisionDao.deleteRevision(cloudId, "", fileRevision);

	}

	@Override
	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView userBackupOverView) {
		dailyUserBackupOverviewDao.saveDailyUserBackupOverView(cloudId, userBackupOverView);

	}

	@Override
	public Map<String, List<Device>> getAllDevicesByUser(int cloudId) {
		// Returns the DAO map of devices keyed by user name, without the filtering that
		// getAllDeviceUUIDS applies.
		return deviceDao.getAllDevicesByUser(cloudId);
	}

	@Override
	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
		// The isSync flag is passed to the DAO along with the new path.
		userDao.updateUserStoragePath(cloudId, userName, path, isSync);

	}

	@Override
	public void saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName) {
		fileDao.saveFileInfo(fileInfo, isBackup, cloudName);

	}

	@Override
	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId) {

		// This overload deletes by revision id and consolidated image id instead of by a
		// FileRevision object.
		fileRevisionDao.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
	}

	@Override
	public void deleteBackupFile(int cloudId, String backupId) {
		// An empty or null id returns at once without touching the DAO; any other id must be a
		// valid ObjectId hex string, or the constructor throws.
		if(StringUtils.isEmpty(backupId)) {
			return;
		}
		backUpImageDao.deleteBackupFile(cloudId, "", new ObjectId(backupId));
	}

	
}
