/*
 * Uploads a synced file's chunks to a cloud store and records the outcome.
 * uploadAllSyncFilesToCloud builds a BackupFile from the FileInfo, then either uploads the chunks
 * or, when a dedup backup id is present, reuses the chunk list already stored under that id. When
 * encryption is enabled, each chunk is uploaded by its own thread-pool task; otherwise all chunks
 * are merged into one file and uploaded once. Each upload goes through the ten-argument
 * uploadFileToCloud wrapper into the worker overload, which encrypts if enabled, calls the cloud
 * support service and appends a ChunkFile to the BackupFile's shared chunk list. On success the
 * chunks are sorted by name, the revision is marked as stored in "ES", the sync file info is
 * saved, and chunk references are updated unless the cloud carries the "Google Drive Enabled"
 * detail.
 */
package com.pg.sync.service.impl;

import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.dao.FileRevisionDao;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.CloudSupportService;
import com.pg.service.UtilService;
import com.pg.service.impl.BaseUploadService;
import com.pg.sync.service.SyncCloudUploadService;
import com.pg.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class SyncCloudUploadServiceImpl extends BaseUploadService implements SyncCloudUploadService {

	private static Logger logger = LoggerFactory
			.getLogger(SyncCloudUploadServiceImpl.class);

	/**
	 * Used to read a previous backup's chunks when an upload fails, and for deleting, thread size
	 * and file lookups.
	 */
	private FileDao fileDao;
	/**
	 * Looks up already stored chunks by MD5 for dedup and receives the chunk references after a
	 * successful upload.
	 */
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	

	/** The file encryption service. */
	@Autowired
	private FileEncryptionService fileEncryptionService;

	/** The util service. */
	@Autowired
	private UtilService utilService;


	/** The cloud upload service. */
	@Autowired	
	private CloudSupportService cloudUploadService;
	
	/**
	 * Marks a sync revision with the storage place it was written to.
	 */
	private FileRevisionDao fileRevisionDao;

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}
	
	public void setExternalStorageBackupFileDao(
			ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}
	
	public void setFileRevisionDao(FileRevisionDao fileRevisionDao) {
		this.fileRevisionDao = fileRevisionDao;
	}

	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}
	
	public void setCloudUploadService(CloudSupportService cloudUploadService) {
		this.cloudUploadService = cloudUploadService;
	}
	
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Returns true when the chunks were uploaded or reused through dedup, and false early when a
	 * dedup id is given but no chunks are stored for it.
	 */
	@Override
	public boolean uploadAllSyncFilesToCloud(String cloudName,
			FileInfo fileInfo,String gatewayName,Cloud cloudTemp) {
		Cloud cloud = cloudTemp;
		logger.debug("  INSIDE uploadAllSyncFilesToLocalStorage ..... "
				+ fileInfo.getFileName());

		// Staging folder for the device's chunks, e.g. with batch id "b1" it becomes the sync
		// upload path + device UUID + separator + "b1", and chunks are read from its "chunk"
		// subfolder.
		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileInfo.getDeviceUUID();
		
		String batchId = fileInfo.getBatchId();
		
		logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... " +batchId);
		
		if(!StringUtils.isEmpty(batchId)){
			deviceTempPath = PCHelperConstant
					.getPropertyFileValueDefaultSyncUploadPath(cloudName)
					+ fileInfo.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
					+ batchId;
		}
		
		logger.debug("@#@#@#Inside uploadAllChunksToCloud path ..... " +deviceTempPath);
		String chunkFilePath = deviceTempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "chunk";
		BackupFile backupFile = new BackupFile();
		// The chunk uploads run on several threads, which all add to and sort this list.
		backupFile.setChunkFiles(Collections.synchronizedList(new ArrayList<ChunkFile>()));
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setCompressed(fileInfo.isCompressed());
		
		
		// Stripping the prefix must leave a valid hex ObjectId, otherwise the ObjectId constructor
		// below throws IllegalArgumentException, e.g. "DEDUPED-FILE-<24 hex chars>" becomes the 24
		// hex chars.
		String syncId = fileInfo.getId();
		
		if(fileInfo.getId().contains("DEDUPED-FILE-"))
			syncId= fileInfo.getId().replaceAll("DEDUPED-FILE-","");
		
		backupFile.setBackupId(new ObjectId(syncId));
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());		
		boolean uploadSuccess = false;
		if (StringUtils.isEmpty(fileInfo.getDedupBackupId())) {
			// Only this branch reloads the cloud by id, so the Google Drive check later reads the
			// stored details here but the passed-in cloud in the dedup branch.
			cloud = utilService.getCloud(cloud.getCloudId());
			uploadSuccess = uploadAllChunksToCloud(cloudName, fileInfo,
					gatewayName, chunkFilePath, backupFile, cloud,
					fileInfo.getUserName());
		} else {
			List<ChunkFile> chunkFiles = utilService
					.getSyncFileIfExists(fileInfo.getDedupBackupId());
			if (CollectionUtils.isEmpty(chunkFiles)) {
				logger.debug("@#@#@#INside dedupification list empty..... "
						+ uploadSuccess);
				return uploadSuccess;
			}

			// The dedup branch uploads nothing and swaps in the returned list in place of the
			// synchronized one.
			backupFile.setChunkFiles(chunkFiles);
			uploadSuccess = true;
		}

		
		backupFile.setDedupBackupId(fileInfo.getDedupBackupId());
		
		List<ChunkFile> chunkFiles = backupFile.getChunkFiles();

		// The upload steps leave the list ordered newest-first by upload time, so this re-sorts it
		// by chunk file name before it is saved, e.g. "a.x" before "b.x".
		Collections.sort(chunkFiles, new Comparator<ChunkFile>() {
			public int compare(ChunkFile d1, ChunkFile d2) {
				return d1.getFileName().compareTo(d2.getFileName());
			}
		});

		backupFile.setChunkFiles(chunkFiles);

		// Converts each chunk to the pcbd ChunkFile type; BeanUtils.copyProperties copies only
		// properties whose names and types match.
		List<com.parablu.pcbd.domain.ChunkFile> refList = new ArrayList<com.parablu.pcbd.domain.ChunkFile>();

		for (ChunkFile chunkFile : chunkFiles) {
			com.parablu.pcbd.domain.ChunkFile file = new com.parablu.pcbd.domain.ChunkFile();

			BeanUtils.copyProperties(chunkFile, file);

			refList.add(file);
		}

		if (uploadSuccess) {			
			// Marks the revision whose id is the backup id as stored in "ES", before the sync file
			// info is saved.
			updateSyncRevisionTable(cloudName, backupFile.getBackupId()
					.toString(), "ES");

			logger.debug("  Before calling saveSyncFileInfo "
					+ backupFile.getFilePath());
			
			utilService.saveSyncFileInfo(1, cloudName, fileInfo.getUserName(),
					backupFile);
			
			logger.debug("  After calling saveSyncFileInfo ");
			
			// Chunk references are recorded under the dedup id when one is set, otherwise under
			// the backup id.
			String backupId = backupFile.getBackupId().toString();
			
			if (!StringUtils.isEmpty(backupFile.getDedupBackupId()))
				backupId = backupFile.getDedupBackupId();
			
			//check gdEnabled
			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
			boolean isGDEnabled  = isGDEnabled(licenseDetails);
			
			// With Google Drive enabled, the reference update is skipped but the result is still
			// true.
			if(isGDEnabled)
				return uploadSuccess;
			

			updateRefChunks(refList, backupId,
					externalStorageBackupFileDao, "ParaBlu".toLowerCase());
		}
		return uploadSuccess;
	}

	
	/**
	 * Linear scan for a detail named "Google Drive Enabled", case-insensitively; null entries are
	 * skipped, but the list itself must not be null.
	 */
	private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDEnabled = false;
		for(CloudCustomisableDetails license : licenseDetails){
			if(license != null && "Google Drive Enabled".equalsIgnoreCase(license.getName())){
				isGDEnabled = true;
				break;
			}
		}
		
		return isGDEnabled;
	}
	
	

	private boolean uploadFileToCloud(String cloudName, File file,
			String deviceUUID, BackupFile backupFile, String gatewayName,
			boolean nonChunkable, boolean uploadSuccess, Cloud cloud,
			String userName,String batchId) throws BaseException {
		String pathname = "/mnt/" + cloudName + "/sync-upload/" + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

				if(!StringUtils.isEmpty(batchId)){

					pathname = pathname + batchId
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

				}

		createFoldersForUpload(pathname);
		File encryptedFile;
		String encryptedFileName = file.getName() + "."
				+ backupFile.getBackupId().toString();
		// encryption
		if (!StringUtils
				.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled())
				&& "true".equals(PCHelperConstant
						.getPropertyFileValueEncryptionEnabled())) {
			encryptedFile = new File(pathname + "encrypted/" + encryptedFileName);
			String syncUniqueKey = "YOUR_SYNC_UNIQUE_KEY";
			logger.debug("before encryption ... " + file.getPath());
			// The salt key is fetched on every call, with arguments 1 and "sync".
			String saltKey = utilService.getEncryptionKey(1, "sync");
			encryptedFile = fileEncryptionService.encrypt(saltKey,
					syncUniqueKey, file, encryptedFile);
			logger.debug(encryptedFileName
					+ "after Encryption........^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
		} else {
			encryptedFile  = file;
			logger.debug("fileName...." + encryptedFile.getName());
		}

		logger.debug(" BEFORE UPLOAD FILE .... " + pathname);
		// Passes the cloud storage path of the most recently uploaded chunk so far, or an empty
		// string when the list is still empty.
		String lastStoragePathForSameFile = getLastStoragePath(backupFile,
				"");
		
		FileStatusElement fileStatusElement = cloudUploadService.uploadToCloud(cloud, null, encryptedFile, userName,true,lastStoragePathForSameFile,null,backupFile);
		// Name stored as fSPath: Base64 of the MD5 of the uploaded file's name, with its last two
		// characters dropped and '/' replaced by '_'.
		String encodedFileName = convertStringToMd5Base64(encryptedFile.getName()).replaceAll("/", "_");
		logger.debug(" AFTER UPLOAD FILE .... " + fileStatusElement.isUploadStatus());

		try {
			
				// A record is appended even when the upload status is false; the backup file's
				// storage path is overwritten by each chunk, so the last one to finish decides it.
				ChunkFile chunkFile = new ChunkFile();
				chunkFile.setFileName(encryptedFileName);
				chunkFile.setMd5(MD5Generator.generateMD5OfFile(file));
				chunkFile.setFileId(fileStatusElement.getFileId());
				chunkFile.setFileSource(file.getName());
				chunkFile.setfSPath(encodedFileName);
				chunkFile.setSize(file.length());
				chunkFile.setCloudStoragePath(fileStatusElement.getCloudStoragePath());
				backupFile.setCloudStoragePath(fileStatusElement.getCloudStoragePath());
				chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
				backupFile.getChunkFiles().add(chunkFile);
				
			
		} catch (Exception e) {
			logger.error(" JSON EXEPTION " + e);
		}

		// Removes whichever file was uploaded, which is the input file itself when encryption is
		// off; the return value is the cloud service's status.
		encryptedFile.delete();
		return fileStatusElement.isUploadStatus();
	}
	
/**
 * Sorts the shared chunk list by upload time, newest first, and returns the first chunk's storage
 * path; an empty or null list returns the given default.
 */
private String getLastStoragePath(BackupFile backupFile,
			String lastStoragePathForSameFile) {
		String lastStoragePathForSameFileTemp = lastStoragePathForSameFile;
		List<ChunkFile> files = backupFile.getChunkFiles();

		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<ChunkFile>() {
				public int compare(ChunkFile c1, ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();
					if (t2 > t1) {
						return 1;
					} else if (t1 > t2) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			ChunkFile chunkFile = files.get(0);
			lastStoragePathForSameFileTemp = chunkFile.getCloudStoragePath();
		}
		return lastStoragePathForSameFileTemp;
	}

	/**
	 * An MD5 digest is 16 bytes, whose Base64 form is 24 characters ending in "=="; dropping two
	 * leaves 22 characters. A null name gives null.
	 */
	private String convertStringToMd5Base64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0,
					base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is "
					+ base64EncodeString);
		}

		return base64EncodeString;
	}

	/**
	 * With encryption on, each chunk is uploaded separately; with it off, all chunks are merged
	 * and uploaded as a single file.
	 */
	private boolean uploadAllChunksToCloud(String cloudName,
			FileInfo fileInfo, String gatewayName, String chunkFilePath,
			BackupFile backupFile, Cloud cloud, String userName) {
		
		String batchId = fileInfo.getBatchId();
		if(!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled())
				&& 
				"true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())) {
			// Pool size comes from the job thread limit; each chunk not found by dedup becomes one
			// task.
			int threadSize = PCHelperConstant.getJobThreadLimit();
			ExecutorService executor = Executors.newFixedThreadPool(threadSize);
			AtomicBoolean pass = new AtomicBoolean(false);
			// One failed chunk fails the file, whichever upload finishes last.
			AtomicBoolean failed = new AtomicBoolean(false);
			for (String fileName : fileInfo.getChunkFiles()) {
				File file = new File(chunkFilePath + "/" + fileName);
				long fileSize = file.length();
				logger.debug(" file before........................................................................."
						+ fileName);
				// The dot count drives MD5 parsing; a name with no dot gets ".<backupId>"
				// appended, e.g. "abc" becomes "abc.<backupId>".
				int occurance = StringUtils.countMatches(fileName, ".");
				String md5 = getMd5FromFileName(fileName, occurance);
				if (occurance <= 1) {
					if (occurance == 0)
						fileName = fileName + "."
								+ backupFile.getBackupId().toString();
				}
				logger.debug(md5
						+ "......... file after........................................................................."
						+ fileName);
				// dedup
				ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(
						Integer.parseInt("1"), md5);
	
				if (chunkDetail != null) {
					logger.debug(md5 + "......... CHUNK EXISTS ........................................");
					ChunkFile chunkFile = new ChunkFile();
					chunkFile.setFileName(fileName);
					chunkFile.setMd5(md5);
					chunkFile.setfSPath(chunkDetail.getCloudStoragePath());
					chunkFile.setFileId(fileName);
					chunkFile.setSize(file.length());
					chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
					chunkFile.setCloudStoragePath(chunkDetail
							.getCloudStoragePath());
					chunkFile.setProductType("SYNC");
					backupFile.getChunkFiles().add(chunkFile);
					pass.set(true);
				}
				if (chunkDetail != null)
					continue;
				String fileNameVal = fileName;
				// The task captures effectively final copies of the name, file and size, since
				// fileName is reassigned in the loop.
				Runnable uploadJob = () -> {
						logger.debug(fileSize
								+ " aaa Cloud upload  FILE started ..... . path ... "
								+ chunkFilePath + " batchid .... " + batchId);
						boolean uploadStatus = uploadFileToCloud(cloudName, fileInfo,
								gatewayName, backupFile, fileNameVal, file, fileSize, cloud,
								userName,batchId);
						pass.set(uploadStatus);
						if (!uploadStatus) {
							failed.set(true);
						}
						logger.debug(pass.get()
								+ " after uploading ................. "
								+ uploadStatus);
				};
				executor.execute(uploadJob);
			}
			try {
				// shutdown lets the queued tasks finish, and awaitTermination waits up to one day;
				// its result is not checked, so after a timeout the outcome reflects only the
				// tasks done so far.
				executor.shutdown();
				logger.error(" before await termination ....");
				executor.awaitTermination(1, TimeUnit.DAYS);
				logger.error(" after await termination ....");
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While All Chunks to Cloud :"
						+ e.getMessage());
	
			}
	
			// At least one chunk must have passed and none failed; e.g. all chunks found by dedup
			// gives true, while an empty chunk list gives false.
			boolean uploadSuccess = pass.get() && !failed.get();
			logger.debug(pass.get()
					+ " upload status in multithread ................. "
					+ uploadSuccess);
			return uploadSuccess;
		}else{
			String filePath = mergeAllChunksAndCreateSingleFile(fileInfo, chunkFilePath, cloudName);
			File file = new File(filePath);
			
			long fileSize = file.length();
				logger.debug(fileSize + "Cloud upload  FILE started inside no encryption..... " + file.getName());
				return uploadFileToCloud(cloudName, fileInfo,
						gatewayName, backupFile,file.getName(), file, fileSize, cloud,
						userName,batchId);
		}
	}

	/**
	 * Examples: "abc.123" gives "abc", "part1.abc" gives "abc", "abc" gives "abc", and "x.abc.y"
	 * gives "abc".
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {
		String md5 = "";
		if (occurance == 1 && !fileName.startsWith("part")) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
		} else if (occurance == 0) {
			md5 = fileName;
		} else if (occurance > 1) {
			md5 = fileName.substring(fileName.indexOf('.') + 1,
					fileName.lastIndexOf('.'));
		}
		return md5;
	}

	private String mergeAllChunksAndCreateSingleFile(FileInfo fileInfo,
			String chunkFilePath, String cloudName) {
		logger.debug("inside merge into a single file............");
		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileInfo.getDeviceUUID();

		String destinationPath = deviceTempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ "merge"
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ fileInfo.getFileName();
		FileUtils.merge(fileInfo.getChunkFiles(), chunkFilePath,
				destinationPath);

		return destinationPath;
	}

	/**
	 * Wraps the worker overload so that no exception escapes. On failure, if a previous backup id
	 * is set, chunks with the same file name from that backup are added to the current list, but
	 * the result is still false.
	 */
	private boolean uploadFileToCloud(String cloudName, FileInfo fileInfo,
			String gatewayName, BackupFile backupFile, String fileName,
			File file, long fileSize, Cloud cloud, String userName,String batchId) {
		boolean uploadSuccess = false;
		logger.debug("throttle limit not reached");
		try {
			uploadSuccess = uploadFileToCloud(cloudName, file,
					fileInfo.getDeviceUUID(), backupFile, gatewayName, false,
					uploadSuccess, cloud, userName,batchId);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Uploading File to Cloud :"
					+ e.getMessage());
			logger.debug(" UNABLE TO UPLOAD FILES ..... " + file.getName());
			// fall back to the matching chunks of the previous backup
			if (!StringUtils.isEmpty(fileInfo.getPrevBackupId())) {
				BackupFile backupFileObj = fileDao
						.getSyncFile("", cloudName,
								fileInfo.getPrevBackupId(), gatewayName);
				if (backupFileObj != null) {
					for (ChunkFile chunkFile : backupFileObj.getChunkFiles()) {
						if (fileName.equals(chunkFile.getFileName())) {
							backupFile.getChunkFiles().add(chunkFile);
						}
					}
				}
			}
			uploadSuccess = false;
		}
		return uploadSuccess;
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName,
			String gatewayName) {
		// Delegates deletion of the sync file record to the file DAO.
		fileDao.deleteSyncFile(fileInfo, cloudName, gatewayName);
	}

	@Override
	public long getThreadSize(String cloudName) {
		// Thread size for the cloud, as read by the file DAO.
		return fileDao.getThreadSize(cloudName);
	}



	private void updateSyncRevisionTable(String cloudName,
			String syncRevisionId, String storagePlace) {
		// Converts the id with new ObjectId, so a non-hex id throws IllegalArgumentException.
		fileRevisionDao.updateExternalStorageStatusOfFile(1,
				cloudName, new ObjectId(syncRevisionId), storagePlace);
		logger.debug("INSIDE update sync table after upload to external storage ..... ");

	}
	
	@Override
	public void deleteFile(Cloud cloud,BackupFile backupFile){
		// Delegates removal of the backup file's stored data to the cloud support service.
		cloudUploadService.deleteFile(cloud, backupFile);
	}

	@Override
	public FileInfo getFileFromPG(String cloudName, String id, boolean sync) {
		// Looks up the file with an empty first argument and the given sync flag.
		return fileDao.getFileFromPG("", cloudName, id, sync);
	}
}
