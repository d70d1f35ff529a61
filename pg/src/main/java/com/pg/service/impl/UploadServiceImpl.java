/*
 * Moves a received file's chunks from the local upload area to cloud storage and records where
 * they ended up. uploadAllFilesToCloud is the entry point. It checks the folder names, builds a
 * BackupFile, and then either uploads through uploadAllChunksToCloud,
 * checkNThrottleAndUploadChunkFileToCloud, uploadFileToCloud and cloudSupportService, or reuses
 * the chunk list of an existing dedup source. With encryption turned on, each chunk is checked
 * against known MD5s, then encrypted and uploaded on its own. Without encryption, all chunks are
 * merged into one file that is uploaded once. Each upload appends a ChunkFile to the shared
 * BackupFile, which is then saved to the trends store, the backup image table and the main
 * database; the remaining public methods pass straight through to the DAOs.
 */
package com.pg.service.impl;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeviceBackupJob;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.OneDriveDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.service.CloudSupportService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UploadServiceImpl implements UploadService {

	private static Logger logger = LoggerFactory
			.getLogger(UploadServiceImpl.class);

	@Autowired
	private FileDao fileDao;

	@Autowired
	private OneDriveDao oneDriveDao;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private UtilService utilService;
	
	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;
	
	@Autowired
	private BackupFileDao backupFileDao;
	
	@Autowired
	private UtilDao utilDao;
	
	/**
	 * Storage-place value passed to updateBackupImageTable after a successful upload or a dedup
	 * reuse.
	 */
	private static final String CLOUD = "CLOUD";
	/**
	 * Key type requested from utilService.getEncryptionKey when chunks are encrypted.
	 */
	private static final String BACKUP = "backup";

	@Autowired
	private CloudSupportService cloudSupportService;

	public void setExternalStorageBackupFileDao(
			ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}

	public void setCloudSupportService(
			CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOneDriveDao(OneDriveDao oneDriveDao) {
		this.oneDriveDao = oneDriveDao;
	}

	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	/**
	 * Decodes Base64 and reads the bytes as UTF-8; if the charset were refused, the undecoded
	 * input would be returned, though the JVM always supports UTF-8.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;

		try {
			decodedString = new String(
					Base64.decodeBase64(encodedString),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * Methods of this kind pass straight to FileDao or OneDriveDao, reordering arguments where the
	 * DAO signature differs.
	 */
	@Override
	public void saveFileInfo(String cloudName, String userName,
			String gatewayName, FileInfo fileInfo) {
		fileDao.saveFileInfo(fileInfo, cloudName, userName, gatewayName);
	}
	
	@Override
	public void saveFileInfoForSync(String cloudName, String gatewayName,
			FileInfo fileInfo) {
		fileDao.saveFileInfoForSync(fileInfo, cloudName, gatewayName);
	}

	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String backupId,
			String gatewayName) {
		return fileDao.getBackupFile(userName, cloudName, backupId, gatewayName);
	}
	
	@Override
	public String getOneDriveAccessToken(
			PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		return oneDriveDao.getOneDriveAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public void deleteBackupFile(String userName, String cloudName,
			String backupId, String gatewayName) {
		fileDao.deleteBackupFile(userName, cloudName, backupId, gatewayName);
	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName,
			String gatewayName, String dedupifiedBackupId) {
		return fileDao.getFileInfo(cloudName, userName, gatewayName, dedupifiedBackupId);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName,
			String gatewayName, String dedupifiedBackupId) {
		return fileDao.getBackupFileInfo(cloudName, userName, gatewayName, dedupifiedBackupId);
	}

	@Override
	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName) {
		fileDao.deleteFile(fileInfo, cloudName);
	}

	/**
	 * Returns true when the file's chunks are recorded in the cloud, either uploaded or reused
	 * from a dedup source. Returns false when a name is invalid, an upload fails, the dedup parent
	 * is still in this store, or the dedup source has no chunks. fileInfo.getId() must be a valid
	 * ObjectId hex string, since it becomes the backup id.
	 */
	@Override
	public boolean uploadAllFilesToCloud(String cloudName, FileInfo fileInfo, Cloud cloud, RateLimiter rateLimiter) {
		logger.debug("  INSIDE uploadAllFilesToCloud..... ");
		// Chunks sit under the configured upload path plus the device UUID; a batch adds one more
		// folder, e.g. upload path + dev1 + separator + b7, with the chunks in its chunk
		// subfolder.
		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID();
		
		
		String batchId = fileInfo.getBatchId();
		logger.debug("@#@#@#Inside uploadAllChunksToCloud ..... " + batchId);
		if(!StringUtils.isEmpty(batchId)){
			deviceTempPath = PCHelperConstant
					.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		logger.debug("@#@#@#Inside devicetempath ..... " + deviceTempPath);
		String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
		// Device and batch ids become path segments, so a value holding a separator, "." or ".."
		// would leave the upload folder; such input ends the call before any file is touched.
		if ((!StringUtils.isEmpty(fileInfo.getDeviceUUID()) && !isPlainName(fileInfo.getDeviceUUID()))
				|| (!StringUtils.isEmpty(batchId) && !isPlainName(batchId))) {
			logger.error("Invalid device or batch folder name for upload ....");
			return false;
		}
		

		// Starts with an empty, mutable chunk list; the upload path appends one ChunkFile per
		// uploaded or reused chunk.
		BackupFile backupFile = new BackupFile();
		backupFile.setChunkFiles(new ArrayList<ChunkFile>());
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setBackupId(new ObjectId(fileInfo.getId()));
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setCompressed(fileInfo.isCompressed());
		String userName = fileInfo.getUserName();
		// The gateway name is always empty here and is passed unchanged to every DAO and service
		// call below.
		String gatewayName = "";		
		
		boolean isFileUploaded = false;
		
		logger.debug("@#@#@# before Inside uploadAllChunksToCloud ..... " + fileInfo.getBatchId());
		/*
		 * Now files are getting uploaded..
		 */
		if (StringUtils.isEmpty(fileInfo.getDedupBackupId())) {
			
			// Without a dedup id the chunks are really uploaded; uploadAllChunksToCloud already
			// updates the backup image table, so only the main-DB record is saved here.
			isFileUploaded = uploadAllChunksToCloud(cloudName, userName,
					fileInfo, gatewayName, chunkFilePath, backupFile, cloud, rateLimiter);
			if (isFileUploaded) {
				utilService.saveBackupFileInfoInMainDB(backupFile, cloudName, userName,
						gatewayName);
			}
			else{
				logger.error("Unable to upload file ....");
			}
			return isFileUploaded ;
		}else { /**Starting dedupification*/
			logger.debug("@#@#@#Inside dedupification ..... " + fileInfo.getDedupBackupId());
			// If the dedup parent still has a FileInfo in this store, nothing is saved and the
			// method returns false.
			FileInfo parentFile = getBackupFileInfo(cloudName, userName, gatewayName, fileInfo.getDedupBackupId());
			
			if (parentFile != null) {
				logger.debug(" Dedup file but parent is in pg.....");
				return isFileUploaded;
			}

			// Otherwise the parent's chunk list is read from the backup records, so this file can
			// point at the same cloud chunks without uploading.
			List<ChunkFile> list = utilService.getBackupFileIfExists(userName, cloudName,
					fileInfo.getDedupBackupId(), gatewayName);

			// With no chunks to reference, this file's backup records and uploaded local files are
			// removed; errors there are only logged and the result stays false.
			if (CollectionUtils.isEmpty(list)) {
				try {
					utilService.deleteBackupFiles(1, cloudName, userName,
							fileInfo.getId(), fileInfo.getDedupBackupId());
					deleteUploadedFiles(fileInfo, cloudName);
				} catch (Exception e) {
					logger.trace(""+e);
					logger.error("Exception While Uploading All Files To Cloud :"
							+ e.getMessage());
				}
				logger.debug("@#@#@#INside dedupification list empty..... false");
				return isFileUploaded;
			}

			// Takes the parent's chunks as they are and falls through to the common recording
			// below, which returns true.
			backupFile.setChunkFiles(list);
			backupFile.setDedupBackupId(fileInfo.getDedupBackupId());
		}
		
		updateBackupImageTable(cloudName, userName, backupFile.getBackupId()
				.toString(), CLOUD);
		utilService
				.saveBackupFileInfoInMainDB(backupFile, cloudName, userName,
						gatewayName);
		
		return true;

	}


	/**
	 * cloudName and userName are ignored; only the backup id and the storage place reach
	 * utilService.
	 */
	private void updateBackupImageTable(String cloudName, String userName,
			String backupId, String storagePlace) {
		utilService.updateBackupImageTable(backupId, storagePlace);
	}

	/**
	 * The encryption property counts as on only when it equals "true"; that picks per-chunk
	 * upload, otherwise merged single-file upload. The BackupFile's chunk list is filled as a side
	 * effect and saved by the caller.
	 */
	private boolean uploadAllChunksToCloud(String cloudName, String userName,
			FileInfo fileInfo, String gatewayName, String chunkFilePath,
			BackupFile backupFile, Cloud cloudTemp, RateLimiter rateLimiter) {

		boolean isFileUploaded = false;
		Cloud cloud = cloudTemp;
		if(!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled())
				&& "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())){
				logger.debug(chunkFilePath+"...Inside uploadallchunkstocloud ....... " + fileInfo.getBatchId());
				// Shared status: each real upload replaces it and each reused chunk sets it true,
				// so after the loop it reflects the last chunk handled; a failed upload has
				// already returned false.
				FileStatusElement fileStatusElement = new FileStatusElement();
				for (String fileName : fileInfo.getChunkFiles()) {
					logger.debug(fileInfo.getId()+ "Cloud upload  FILE started ..... " + fileName);
					
					// The dot count picks the name layout. "p.h.i" gives md5 "h" and local name
					// "p.h". "h.i" gives md5 "h" and keeps "h.i" as the local name. "h" gives md5
					// "h", and the recorded name becomes "h." plus the backup id.
					int occurance = StringUtils.countMatches(fileName, ".");	
					String md5 = getMd5FromFileName(fileName, occurance);
					
					String fileNameExcludeId = fileName;

					if(occurance > 1){
						fileNameExcludeId = fileName.substring(0,
								fileName.lastIndexOf('.'));
					}		
					else if(occurance == 0){
						fileName =  fileName + "."	+ backupFile.getBackupId().toString();
					}
					// The local name is joined into a path, so a name with separators or dot
					// segments ends the whole upload with false.
					if (!isPlainName(fileNameExcludeId)) {
						logger.error("Invalid chunk file name ..... " + fileNameExcludeId);
						return false;
					}
					File file = new File(chunkFilePath
							+ "/"
							+ fileNameExcludeId);	
					
					// If the exact chunk is missing, the first folder entry whose name starts with
					// the expected name is renamed to it. File.list has no defined order, so with
					// several matches any one may be chosen. A failed rename is ignored, and the
					// missing-file handling below applies.
					if(!file.exists()){
			            File dir = new File(chunkFilePath);
			            String[] files = dir.list(new PrefixFileFilter(fileNameExcludeId));
			            for(int i=0; files != null && i<files.length; i++)
			            {
			                logger.debug(files[i]);
			            }
			            if(ArrayUtils.isNotEmpty(files)){
			            	File fileDup = new File(chunkFilePath + "/" + files[0]);
							if(!file.exists()){
								fileDup.renameTo(file);
							}
			            }
					}
					logger.debug(md5+ ".....Cloud upload  FILE started after changed filename ..... " + fileName);
					// Looks up an already stored chunk with the same MD5.
					ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1, md5);
					
					// For a known chunk, the record points at the existing cloud path and nothing
					// is uploaded. The size is read here, before deleteFileFromMnt removes the
					// local copy; a missing file yields 0.
					if (chunkDetail != null) {
						logger.debug("Chunk alreadyexists............");
						File cFile = new File(chunkFilePath
								+ "/"
								+ fileNameExcludeId);
						long fileSize = cFile.length();
						
						ChunkFile chunkFile = new ChunkFile();
						chunkFile.setFileName(fileName);
						chunkFile.setMd5(md5);
						chunkFile.setfSPath(chunkDetail
								.getCloudStoragePath());
						chunkFile.setFileId(fileName);
						chunkFile.setSize(fileSize);
						chunkFile.setUploadedTimeStamp(System
								.currentTimeMillis());
						chunkFile.setCloudStoragePath(chunkDetail
								.getCloudStoragePath());
						backupFile.getChunkFiles().add(
								chunkFile);
						fileStatusElement.setUploadStatus(true);
					}
					
					if (chunkDetail != null) {
						deleteFileFromMnt(file);
					} else {
						// The chunk is not on disk. If a backup image shares this file's
						// whole-file MD5, the file is treated as a duplicate: that image's chunk
						// list replaces the chunks gathered so far, and the method returns true
						// without handling the remaining chunk names.
						if(!file.exists()){
							logger.debug(fileInfo.getId()+ " :fileinfo id #######file-does not exists............................");
							BackUpImage image = backupFileDao.getBackupFileForIDOnly(1,new ObjectId(fileInfo.getId()));
							if(image!=null){
								String fileMd5 = image.getMd5Checksum();
								BackUpImage backUpImage = backupFileDao.getBackupImageForMd5(1, fileMd5);
								if(backUpImage!=null){
									logger.debug("FILE-DEDUP update.........."+backUpImage.getId().toString());
									backupFile.setDedupBackupId(backUpImage.getId().toString());
									fileDao.saveFileInfoForTrends(backupFile, cloudName, gatewayName, "blob");
									ChunkFile chunkFileCopy = null;
									List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
									// BeanUtils copies same-named properties from the other
									// domain's ChunkFile into this package's ChunkFile; properties
									// without a match stay unset.
									for(com.parablu.pcbd.domain.ChunkFile chunkFile: backUpImage.getChunkFiles()){
										chunkFileCopy = new ChunkFile();
										BeanUtils.copyProperties(chunkFile, chunkFileCopy);
										chunkFiles.add(chunkFileCopy);
									}
									backupFile.setChunkFiles(chunkFiles);
									updateBackupImageTable(cloudName, userName, backupFile.getBackupId().toString(), CLOUD);
									return true;
								}
							}
						}
						// Still no file and no duplicate: this file's records and local files are
						// removed, and true is returned, so the caller still saves the BackupFile
						// built so far.
						if (!file.exists()) {
							logger.error("File not present in the local mnt");
							deleteFilesAndDbEntries(cloudName, userName, fileInfo);
							return true;
						}
						long fileSize = file.length();
						logger.debug("Cloud upload  file.length() started.... " + file.length());
						logger.debug("uploadAllChunksToCloud inside fileInfo.getServerBackupJobId()  ..... " + fileInfo.getServerBackupJobId());
						
						// Cloud settings are reloaded by id before each upload, so changes made
						// while the file is processed are used.
						cloud = utilService.getCloud(cloud.getCloudId());
						fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(
								cloudName, userName, fileInfo, gatewayName,
								backupFile, fileName, file, fileSize, cloud, rateLimiter);

						// Consumption is counted only on success, from the plain chunk, which
						// still exists because the upload deletes only the encrypted copy.
						if (fileStatusElement.isUploadStatus()) {
							updateCloudStorageConsumed(fileInfo, file.length());
						}
						if (!fileStatusElement.isUploadStatus()) {
							logger.error("file upload to blob exception so return false");
							return false;
						}
					}
			}	

			// The trends record and the image table are written once, after all chunks.
			if (fileStatusElement.isUploadStatus()) {
							fileDao.saveFileInfoForTrends(backupFile,
									cloudName, gatewayName,
									"blob");
							updateBackupImageTable(cloudName, userName,
									backupFile.getBackupId().toString(), CLOUD);
							logger.debug("File uploaded successfully in blob.........");
							isFileUploaded = true;
			}
			return isFileUploaded;
		}else{
	    
	    // In the merged path, the file name and every chunk name become path segments, so each
	    // must be a plain name before anything is written.
	    if (!isPlainName(fileInfo.getFileName())) {
	    	logger.error("Invalid file name for merge ..... " + fileInfo.getFileName());
	    	return false;
	    }
	    if (fileInfo.getChunkFiles() != null) {
	    	for (String chunkName : fileInfo.getChunkFiles()) {
	    		if (!isPlainName(chunkName)) {
	    			logger.error("Invalid chunk file name ..... " + chunkName);
	    			return false;
	    		}
	    	}
	    }
	    // The merged file goes under the device folder's merge subfolder, without the batch
	    // folder, while chunks are read from chunkFilePath, which includes it.
	    String filePath = mergeAllChunksAndCreateSingleFile(fileInfo,chunkFilePath, cloudName);	
		File file=new File(filePath);
		logger.debug("Cloud upload  FILE started inside no encryption..... "+file.getName());
		logger.debug("Cloud upload  file.length() started inside no encryption..... "+file.length());
		
		
		long fileSize=file.length();		
		
		// The merged file is uploaded under its own name as a single chunk.
		FileStatusElement fileStatusElement = checkNThrottleAndUploadChunkFileToCloud(
				cloudName, userName, fileInfo, gatewayName,
				backupFile, file.getName(), file, fileSize, cloud, rateLimiter);

		if (fileStatusElement.isUploadStatus()) {
						fileDao.saveFileInfoForTrends(backupFile,
								cloudName, gatewayName, "blob");
						updateBackupImageTable(cloudName, userName,
								backupFile.getBackupId().toString(), CLOUD);
						isFileUploaded = true;
		}
		// The size read before the upload: without encryption the upload deletes the merged file.
		if (isFileUploaded) {
			updateCloudStorageConsumed(fileInfo, fileSize);
		}
		return isFileUploaded;
		}
	}

	/**
	 * Removes this file's backup records and its uploaded local files; any exception is logged and
	 * swallowed, so callers can still return their result.
	 */
	private void deleteFilesAndDbEntries(String cloudName, String userName,
			FileInfo fileInfo) {
		try {
			utilService.deleteBackupFiles(1,
					cloudName, userName, fileInfo.getId(),
					fileInfo.getDedupBackupId());
			deleteUploadedFiles(fileInfo, cloudName);
		} catch (Exception e) {
			logger.debug("Exception :" + e);
			logger.error("Exception :" + e.getMessage());
		}
	}
	/**
	 * Destination example: upload path + dev1 + separator + merge + separator + report.pdf.
	 * FileUtils.merge receives the chunk names in the FileInfo's order.
	 */
	private String mergeAllChunksAndCreateSingleFile(FileInfo fileInfo,String chunkFilePath,String cloudName){
		
		logger.debug("inside merge into a single file............");
		
		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID();
		
		String destinationPath=deviceTempPath +GeneralHelperConstant.CLOUD_PATH_SEPARATOR+"merge"+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fileInfo.getFileName();
		FileUtils.merge(fileInfo.getChunkFiles(),chunkFilePath,destinationPath);
		
		return destinationPath;
	}
	/**
	 * Turns any exception from the upload into a returned status; after an exception the status is
	 * a fresh FileStatusElement. When the upload throws and a previous backup id is set, that
	 * backup is looked up only when isPgToEbmsEnabled is true, and its chunks with the same file
	 * name are added to this BackupFile.
	 */
	private FileStatusElement checkNThrottleAndUploadChunkFileToCloud(String cloudName,
			String userName, FileInfo fileInfo, String gatewayName,
			BackupFile backupFile, String fileName, File file, long fileSize,
			Cloud cloud, RateLimiter rateLimiter) {

		FileStatusElement fileStatusElement = new FileStatusElement();
		
		try {
			fileStatusElement = uploadFileToCloud(cloudName, userName, file,
					fileInfo.getDeviceUUID(), backupFile, gatewayName, false, fileName, cloud, fileInfo.getBatchId(), rateLimiter);
			
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Checking Throttle and Uploading Chunk File to Cloud :"
					+ e.getMessage());

			logger.debug(" UNABLE TO UPLOAD FILES ..... " + file.getName());
			
			// Add the previous backup's matching chunks to the backupFile
			if (!StringUtils.isEmpty(fileInfo.getPrevBackupId())) {
				BackupFile previousBackupFile = null;
				if (PCHelperConstant.isPgToEbmsEnabled()) {
					previousBackupFile = fileDao.getBackupFile(userName, cloudName,
							fileInfo.getPrevBackupId(), gatewayName);
				} 
				if (previousBackupFile != null) {
					for (ChunkFile chunkFile : previousBackupFile.getChunkFiles()) {
						if (fileName.equals(chunkFile.getFileName()))
							backupFile.getChunkFiles().add(chunkFile);
					}
				}
			}
		}
		
		return fileStatusElement;
	}

	private FileStatusElement uploadFileToCloud(String cloudName,
			String userName, File file, String deviceUUID,
			BackupFile backupFile, String gatewayName, boolean nonChunkable, String fileName, Cloud cloud, String batchId, RateLimiter rateLimiter)
			throws BaseException {
		
		// The staging folder is fixed to /mnt/<cloud>/upload/<device>/ plus the batch folder if
		// there is one, separate from the configured upload path used elsewhere.
		String pathname = "/mnt/" + cloudName + "/upload/" + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		if(!StringUtils.isEmpty(batchId)){
			pathname = pathname + batchId +GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}
		
		createFolders(pathname);
		String encryptedFileName = fileName;
		File encryptedFile;
		// Encryption writes a copy under the same name into the staging encrypted folder, using
		// the backup key; otherwise the source file itself is uploaded.
		if(!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueEncryptionEnabled())){
			if("true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled())){
				
				encryptedFile = new File(pathname + "encrypted/" + encryptedFileName);
				String saltKey = utilService.getEncryptionKey(1, BACKUP);
				encryptedFile = fileEncryptionService.encrypt(saltKey, userName, file, encryptedFile);	
				logger.debug("after Encryption........^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
			}else{
				encryptedFile=file;
				logger.debug("fileName...."+encryptedFile.getName());
				
			}
		}else{
			encryptedFile=file;
			logger.debug("fileName...."+encryptedFile.getName());
		}

		String containerName = checkPreConditionForCreateContainer(userName);

		logger.debug(" Calling cloudsupportservice .........." + containerName);

		

		// storage path of the most recently uploaded chunk of this file
		String lastStoragePathForSameFile = getLastStoragePath( backupFile, "");

		FileStatusElement fileStatusElement = cloudSupportService.uploadToCloud(cloud,
				containerName, encryptedFile,  userName, false, lastStoragePathForSameFile, rateLimiter, backupFile);
		
		logger.debug(" end of uploading using  cloudsupportservice .........." + fileStatusElement.isUploadStatus());
		// fSPath is the Base64 MD5 of the uploaded file's name with '/' swapped for '_'; it is 22
		// characters for any name.
		String encodedFileName = convertStringToMd5Base64(encryptedFile.getName()).replaceAll("/", "_");
		try {
			// A ChunkFile is appended whatever the upload status; the MD5 and size, taken from the
			// unencrypted file, are set only on success.
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(encryptedFileName);
			chunkFile.setfSPath(encodedFileName);
			chunkFile.setFileId(fileStatusElement.getFileId());
			if (fileStatusElement.isUploadStatus()) {
				chunkFile.setMd5(MD5Generator.generateMD5OfFile(file));
				chunkFile.setSize(file.length());
			}
			chunkFile.setUploadedTimeStamp(System.currentTimeMillis());
			chunkFile.setCloudStoragePath(fileStatusElement
					.getCloudStoragePath());
			backupFile.getChunkFiles().add(chunkFile);
		} catch (Exception e) {
			logger.error(" JSON EXEPTION " + e);
		}
		
		// Deletes the uploaded file: the encrypted copy when encrypting, otherwise the source file
		// itself, which is why callers read sizes before this call.
		if (encryptedFile.exists()) {
			logger.debug(encryptedFile.getName() + " Delete encryptedFile using delete method  ........  " +  encryptedFile.getPath());
			encryptedFile.delete();
		}
		
		return fileStatusElement;
	}

	
	// derives the container name from the user name
	private String checkPreConditionForCreateContainer(String userName) {

		String userNameTemp = userName;
		if (!StringUtils.isEmpty(userNameTemp)) {

			// Short names are padded before the replacement: "jo" becomes "jo-acme", and
			// "ann.lee@x" becomes "ann-lee-x".
			if (userNameTemp.length() < 3) {
				userNameTemp = userNameTemp + "-acme";
			}
			
			// every character other than letters, digits and commas becomes '-'
			userNameTemp = userNameTemp.replaceAll("[^A-Za-z0-9,]", "-");
			
			return userNameTemp;

		}
		// Null or empty user names are returned unchanged.
		return userNameTemp;
	}

	/**
	 * MD5 gives 16 bytes, whose Base64 form is 24 characters ending in "=="; dropping the last two
	 * leaves the 22 significant characters. Null input gives null.
	 */
	private String convertStringToMd5Base64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0,
					base64EncodeString.length() - 2);
			logger.debug("encoded value for given file is " + base64EncodeString);
		}
		return base64EncodeString;
	}

	/**
	 * Creates the encrypted and chunk folders with mkdir, which makes only the last level, so
	 * pathname must already exist; a failed mkdir is not reported.
	 */
	public void createFolders(String pathname) {
		
		File encryptedDir = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + 
			"encrypted");
			
		if (!encryptedDir.exists()) {
			encryptedDir.mkdir();
		}
		File chunkDir = new File(pathname + 
				GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk");
		if (!chunkDir.exists()) {
			chunkDir.mkdir();
		}
	}


	/**
	 * Sorts the BackupFile's own chunk list in place, newest upload first, so its order changes as
	 * a side effect. Returns the newest chunk's cloud path, or the given default when the list is
	 * empty.
	 */
	private String getLastStoragePath(BackupFile backupFile,
			String lastStoragePathForSameFile) {
		List<ChunkFile> files = backupFile.getChunkFiles();
		String lastStoragePathForSameFileTemp = lastStoragePathForSameFile;
		// get last saved file
		if (!CollectionUtils.isEmpty(files)) {
			Collections.sort(files, new Comparator<ChunkFile>() {
				@Override
				public int compare(ChunkFile c1, ChunkFile c2) {
					// Explicit comparisons avoid the overflow that casting a long timestamp
					// difference to int could cause.
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();

					if (t2 > t1)
						return 1;
					else if (t1 > t2)
						return -1;
					else
						return 0;
				}
			});

			ChunkFile chunkFile = files.get(0);
			lastStoragePathForSameFileTemp = chunkFile
					.getCloudStoragePath();
		}
		return lastStoragePathForSameFileTemp;
	}

	@Override
	public FileInfo getFileFromPG(String userName, String cloudName,
			String id, boolean sync) {
		return fileDao.getFileFromPG(userName, cloudName, id, sync);
	}

	/**
	 * occurance must be the dot count of fileName; see the worked examples where it is called.
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {

		String md5 = "";

		if (occurance == 1)
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		else if (occurance == 0)
			md5 = fileName;
		else if (occurance > 1)
			md5 = fileName.substring(fileName.indexOf('.') + 1,
					fileName.lastIndexOf('.'));

		return md5;
	}

	/**
	 * Adds fileSize to the backup job's cloud byte count by reading the job, adding and
	 * registering it again; files without a server backup job id are not counted.
	 */
	private void updateCloudStorageConsumed(FileInfo fileInfo, long fileSize) {
		logger.debug("updateCloudStorageConsumed > fileSize > " + fileSize);
		if (!StringUtils.isEmpty(fileInfo.getServerBackupJobId())) {
			ObjectId jobObjId = new ObjectId(fileInfo.getServerBackupJobId());
			DeviceBackupJob dbj = utilDao.getDeviceBackupJob(1, fileInfo.getDeviceUUID() , jobObjId);
			dbj.setBackupSizeOnCloudInBytes(dbj.getBackupSizeOnCloudInBytes()
					+ fileSize);
			utilDao.registerJob(dbj, 1);
			logger.debug("updateCloudStorageConsumed > fileSize > dbj.getBackupSizeOnCloudInKB() > UPDATED > " + dbj.getBackupSizeOnCloudInBytes());
		}
	}
	
	/**
	 * Accepts a single path segment only: "chunk1" passes, while "a/b", "/x", "." and ".." fail.
	 */
	private static boolean isPlainName(String name) {
		if (StringUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		File f = new File(name);
		return f.getParent() == null && !f.isAbsolute();
	}

	/**
	 * forceDelete throws when deletion fails; that is logged and the method returns normally.
	 */
	private void deleteFileFromMnt(File file) {
		try {
			if (file.exists()) {
				org.apache.commons.io.FileUtils.forceDelete(file);
			}
		} catch (IOException e) {
			logger.error("error in deleting file" + e.getMessage());
			logger.trace(""+e);
		}
	}
}
