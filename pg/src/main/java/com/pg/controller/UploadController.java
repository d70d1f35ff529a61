/*
 * Receives backup uploads from agents over HTTP and records them: whole files in one request,
 * files sent chunk by chunk with resume support, and a stream of many parts in one multipart body,
 * plus delete, ping and restart-id endpoints. Uploads first pass an admission check that keeps a
 * bounded map of active device keys in MemoryStore, then disk-space and per-user storage checks,
 * and their bytes are written through ChunkableUploadService. A backup entry is then inserted
 * through BackupService, and only when that yields a real id are the temporary chunks moved into
 * the device's chunk folder and a FileInfo saved through UploadService. A dedup request reuses the
 * FileInfo of an earlier backup instead of passing bytes to the chunk service. Results reach the
 * agent as HTTP status codes and, for chunked uploads, a nextChunk header.
 */
package com.pg.controller;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.pg.domain.BackupFile;
import com.pg.domain.BackupLog;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.helper.utils.MemoryStore;
import com.pg.helper.utils.Pair;
import com.pg.service.BackupService;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.util.NetworkThrottlingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;

@Controller
public class UploadController extends BaseController  {
	private static Logger logger = LoggerFactory.getLogger(UploadController.class);
	@Autowired
	private UploadService uploadService;

	@Autowired
	private ChunkableUploadService chunkableUploadService;
	
	@Autowired
	private BackupService backupService;
	
	@Autowired
	private UtilService utilService;

	private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";

	private static final String DIRECT_CALL_STORAGE_LIMIT = " direct call .... storage limit .......";
	private static final String ERROR_WHILE_WRITE_CHUNK_FILES = "@@@@ Error while trying to write chunk files  ";
	/**
	 * MemoryStore key for a running count of backup inserts, shared by both
	 * insertEntryForBackupFromBK overloads and all requests; the request-based overload uses it to
	 * pause every so often.
	 */
	private static final String UPLOAD_COUNT = "uploadCount";
	/**
	 * MemoryStore key for the map from device key to the last time in milliseconds the device was
	 * admitted or seen, read and written by checkPGThrottlingAndAllowBackup, getDeviceUUID and
	 * getIncrementalDeviceToRemove.
	 */
	private static final String DEVICEUUID_MAP_IN_MEMSTORE = "deviceUUIDMapInMemstore";
	/**
	 * Suffixes appended to a raw device UUID to form its key in the admission map, so one device
	 * sits there as either a full or an incremental backup; lookups match keys by substring.
	 */
	private static final String HYPHEN_FULL = "-FULL";
	private static final String HYPHEN_INCRE = "-INCRE";
	private static final String JOB_ID = "JobId";
	private static final String CHUNK = "chunk";
	private static final String UNABLE_TO_DELETE = " unable to delete ... ";
	private static final String PG_OVERLOAD_LIMIT_REACHED = " PG OVERLOAD limit reached ..... ";
	/**
	 * Backup id value that, compared ignoring case and like an empty id, means no new record has
	 * to be saved, so the handlers answer 200 without writing a FileInfo.
	 */
	private static final String ALREADY_EXISTS = "ALREADY_EXISTS";

	/**
	 * Stores a single file uploaded by the agent.
	 *
	 * @param request
	 * @param httpResponse
	 */
	@RequestMapping(value = { "/upload/file/" }, method = RequestMethod.POST)
	public void uploadFileLatest(HttpServletRequest request, HttpServletResponse httpResponse) {
		logger.debug("Inside file upload ....  ");
		try {
			
			String deviceUUID = request.getParameter("deviceUUID");
			logger.debug(" @@DeviceUUID from AGENT /upload/file/ ............ "+deviceUUID);
			
			// Admission runs before anything else is parsed; a device that is not admitted gets
			// 502 and its body is never read.
			boolean allowFileUpload = checkPGThrottlingAndAllowBackup(deviceUUID);
			
			if (!allowFileUpload) {					
				// this error code is sent to the agent if PG is overloaded. The
				// error code is treated as a soft failure in agent....
				// that is the file will be picked up in next batch.
				httpResponse.setStatus(502);
				logger.error( PG_OVERLOAD_LIMIT_REACHED);
				return;

			}
				// A non-empty dedupifiedBackupId sends the request down the branch below, which
				// reads no body and builds the new record from the FileInfo stored under that id.
				String dedupifiedBackupId = request.getParameter("dedupifiedBackupId");
				BluKryptElement bluKryptElement = getBluKryptElementValues(request);
								
				// When getCloud(1) returns a cloud, its versioning value replaces the
				// versions-to-keep from the request and its id is used for the device lookup;
				// otherwise device stays null and is passed on as null.
				Cloud cloud = utilService.getCloud(1);
				Device device = null;
				
				if(cloud!=null) {
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
				 device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
				}
				
				String prevGatewayName = request.getParameter("prevGatewayName");

				// checkMachineStorage parses file-size with Long.parseLong, so a missing or
				// non-numeric value throws and ends in the outer catch with 500.
				String fileSizeInString = request.getParameter("file-size");
				boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
				if (isMachineStorageReached) {
					httpResponse.setStatus(507);
					logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
					return;
				}

				String cloudName = bluKryptElement.getCloudName();
				String fileName = bluKryptElement.getFileName();
				if (!StringUtils.isEmpty(dedupifiedBackupId)) {
					logger.debug(fileName + "@@@@@    DEDUP .... " + dedupifiedBackupId);
					FileInfo fileInfo = null;
					// The lookup goes through uploadService first; any exception from it falls
					// back to utilService with the same cloud, user, gateway and backup id.
					try {
						fileInfo = uploadService.getBackupFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(),dedupifiedBackupId);
					}catch (Exception e) {
						logger.trace("" + e);
						logger.error("Exception while uploading latest file :" + e.getMessage());
						fileInfo = utilService.getFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(),dedupifiedBackupId);
					}

					FileInfo newFileInfo = updateDedupifiedBackup(fileName, bluKryptElement.getFileCompletePath(),
							dedupifiedBackupId, fileInfo);
					long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
					// Bytes are rounded up to whole KB before conversion: 1,000,000 bytes is
					// 976.56 KB, ceil gives 977, and getSizeinMb turns that into 0.95 MB for the
					// quota check.
					long filesizeInKB = (long) Math.ceil(fileSizeInBytes / (double) 1024);
					double fileSizeInMb = getSizeinMb(filesizeInKB);
					boolean isUserStorageLimitReached  = utilService.isUserStorageLimitReached(1, fileSizeInMb,
							bluKryptElement.getUserName(), device);
					if (isUserStorageLimitReached ) {
						httpResponse.setStatus(449);
						logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
						return;
					}
					
					logger.debug(" Before calling insert query  chunkable ...........");
					// A null result means the insert failed and gives 500 below; an empty string
					// or ALREADY_EXISTS means nothing more to record, and the agent still gets
					// 200.
					String backupId = insertEntryForBackupFromBK(request, cloudName, bluKryptElement.getUserName(),
							bluKryptElement.getVersionsToKeep(), device);
					logger.debug(" End of  calling insert query  chunkable ...........");
					if(!"".equals(backupId) && !ALREADY_EXISTS.equalsIgnoreCase(backupId)) {
						if (backupId != null) {
							// The dedup record is saved under the new backup id and the user name,
							// and under prevGatewayName rather than the current gateway.
							newFileInfo.setId(backupId);
							newFileInfo.setUserName(bluKryptElement.getUserName());
							uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), prevGatewayName,
									newFileInfo);
							httpResponse.setStatus(200);
						} else {
							httpResponse.setStatus(500);
						}
						logger.debug("End of save to one drive for dedup... " + " ");
					}else {
						httpResponse.setStatus(200);
					}
					return;
				}
				// The cast needs the request to have been resolved as multipart; the whole file
				// arrives as the single part named file.
				MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
				MultipartFile file = multipartHttpServletRequest.getFile("file");
				InputStream inputStream = file.getInputStream();

				long fileSize = Long.parseLong(request.getParameter("file-size"));
				ChunkFileElement chunkFileElement = new ChunkFileElement();
				String checkSum = request.getParameter("fileMD5");

				// For a single-part upload the chunk list holds only the file's MD5, which is also
				// used as the chunk name given to the service and the name later moved into the
				// chunk folder.
				List<String> list = new ArrayList<String>();

				list.add(checkSum);
				chunkFileElement.setFileChunks(list);
				chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
				chunkFileElement.setFileName(checkSum);
				chunkFileElement.setMd5checksum(checkSum);
				chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
				String sourceFilePath = request.getParameter("file-path");
				String osType = request.getParameter("osType");
				String prevBackupId = request.getParameter("prevBackupId");
				// The stream is handed to the chunk service before any backup entry exists; the
				// names in list are moved by moveFilesFromTmpToChunkFolders only once a real
				// backup id is returned.
				checkNThrottleAndUploadFile(cloudName, bluKryptElement.getGatewayName(), inputStream, fileSize,
						chunkFileElement, sourceFilePath, osType,null);
				// Default checksum when file-chunks are not sent
				if (CollectionUtils.isEmpty(list)) {
					list.add(checkSum);
				}
				long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
				long filesizeInKB = (long) Math.ceil(fileSizeInBytes / (double) 1024);
				double fileSizeInMb = getSizeinMb(filesizeInKB);
				boolean isUserStorageLimitReached  = utilService.isUserStorageLimitReached(1, fileSizeInMb,
						bluKryptElement.getUserName(), device);
				logger.debug(DIRECT_CALL_STORAGE_LIMIT + isUserStorageLimitReached );
				if (isUserStorageLimitReached ) {
					httpResponse.setStatus(449);
					logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
					return;
				}
				logger.debug(" Before calling insert query not chunkable ...........");
				String backupId = insertEntryForBackupFromBK(request, cloudName, bluKryptElement.getUserName(),
						bluKryptElement.getVersionsToKeep(), device);
				logger.debug("end of  calling insert query not chunkable ...........");
				if("".equals(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId)) {					
					httpResponse.setStatus(200);
					return;
				}
				if (backupId != null) {
					FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
					fileInfo.setSize(fileSize);
					// single part upload: the only chunk is the file checksum
                    moveFilesFromTmpToChunkFolders(deviceUUID, cloudName, list);
					uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(), fileInfo);
					httpResponse.setStatus(200);
				} else {
					logger.error("Unable to get backupid from EBMS .. ");
					httpResponse.setStatus(500);
				}
				closeInputStreamIfExists(request);
			
		} catch (Exception e) {
			// Any exception, such as a failed cast to a multipart request or a bad number in
			// file-size, ends here as 500.
			httpResponse.setStatus(500);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		}
		logger.debug("End of save to one drive  ");

	}

	/**
	 * Moves the named temp chunks into the device's chunk folder for this cloud, with no batch
	 * folder in the path.
	 */
	private void moveFilesFromTmpToChunkFolders(String deviceUUID, String cloudName, List<String> list) throws IOException {
		String chunkPath = getUploadFilePath(deviceUUID, cloudName);
		moveFilesFromTmpPath(deviceUUID, list, chunkPath);
	}

	private String getUploadFilePath(String deviceUUID, String cloudName) {
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID;
		return  deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +CHUNK;
	}


	/**
	 * Same as the two-argument form, but a non-empty batchId adds a folder: device d1 and batch b7
	 * give base + d1 + separator + b7 + separator + chunk, while an empty or null batchId gives
	 * base + d1 + separator + chunk.
	 */
	private String getUploadFilePath(String deviceUUID, String cloudName, String batchId) {
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID;
		if(!StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +batchId;
		}
		return  deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +CHUNK;
	}

	/**
	 * Hands the negated size to NetworkThrottlingUtil.isThrottleLimitReached and ignores its
	 * answer; nothing happens unless uploadSpeed is positive.
	 */
	private void releaseNThrottle(long fileSize, long uploadSpeed) {
		if (uploadSpeed > 0) {
			NetworkThrottlingUtil instance = NetworkThrottlingUtil.getInstance();
			instance.isThrottleLimitReached(-fileSize, uploadSpeed);
		}
	}

	/**
	 * Stores the whole stream through the service's seven-argument upload with the caller's
	 * batchId; the InterruptedException comes from that service call.
	 */
	private void checkNThrottleAndUploadFile(String cloudName, String gatewayName, InputStream inputStream,
			long fileSize, ChunkFileElement chunkFileElement, String sourceFilePath, String osType, String batchId)
			throws InterruptedException {

		chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream, chunkFileElement, fileSize, osType,
				sourceFilePath, batchId);

	}

	/**
	 * Same as checkNThrottleAndUploadFile, but calls the service overload that takes an extra
	 * false flag; this is the variant the multipart path uses.
	 */
	private void checkNThrottleAndUploadFileV2(String cloudName, String gatewayName, InputStream inputStream,
			long fileSize, ChunkFileElement chunkFileElement, String sourceFilePath, String osType, String batchId)
			throws InterruptedException {

		chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream, chunkFileElement, fileSize, osType,
				sourceFilePath, false,batchId);

	}

	/**
	 * With a backupId the resume logic decides whether this chunk is still needed and which chunk
	 * comes next; without one the service stores the chunk and supplies the next name itself. The
	 * long half of the returned pair stays 0 in both cases.
	 */
	private Pair<Long, String> checkNWThrottleAndUploadFileForChunks(String cloudName, String gatewayName,
			InputStream inputStream, long fileSize, ChunkFileElement chunkFileElement, String sourceFilePath,
			String osType, String backupId, String nextChunkFileName, String userName) throws InterruptedException {
		long uploadSpeed = 0;
		String nextChunkFileNameTemp = nextChunkFileName;

		if (!StringUtils.isEmpty(backupId)) {
			nextChunkFileNameTemp = getNextChunkValueForPartialFileTransfer(cloudName, userName, gatewayName,
					inputStream, fileSize, chunkFileElement, sourceFilePath, osType, backupId, nextChunkFileNameTemp);

		} else {
			nextChunkFileNameTemp = chunkableUploadService.uploadChunkableFileToBackUp(cloudName, inputStream,
					chunkFileElement, fileSize, osType, sourceFilePath, null);

		}

		return Pair.makePair(uploadSpeed, nextChunkFileNameTemp);
	}

	/**
	 * Stores one chunk of a file uploaded in chunks and tells the client which
	 * chunk to send next.
	 *
	 * @param request
	 * @param httpResponse
	 */
	@RequestMapping(value = { "/upload/file/chunks/" }, method = RequestMethod.POST)
	public void uploadFileChunks(HttpServletRequest request, HttpServletResponse httpResponse) {
		try {
			logger.debug("Entering uploadFileChunks ......  ");
			String deviceUUID = request.getParameter("deviceUUID");
			logger.debug(" @@DeviceUUID from AGENT /upload/file/chunks/ ............ "+deviceUUID);
			boolean allowFileUpload = checkPGThrottlingAndAllowBackup(deviceUUID);
			if (!allowFileUpload) {					
				// this error code is sent to the agent if PG is overloaded. The
				// error code is treated as a soft failure in agent....
				// that is the file will be picked up in next batch.
				httpResponse.setStatus(502);
				logger.error(PG_OVERLOAD_LIMIT_REACHED);
				return;

			}
			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String prevGatewayName = request.getParameter("prevGatewayName");
			MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
			// gatewayName is dereferenced here, so a missing gatewayName parameter ends in 500;
			// when it differs from prevGatewayName, the previous gateway is used for every lookup
			// that follows.
			if (!gatewayName.equals(prevGatewayName)) {
				gatewayName = prevGatewayName;
			}
			InputStream inputStream = null;
			// A failure to open the part stream is only logged; the upload then carries on with a
			// null stream.
			try {
				MultipartFile file = multipartHttpServletRequest.getFile("file");
				inputStream = file.getInputStream();
				logger.debug(" INPUT STREAM ....." + inputStream);
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Error trying to get inpustream " + e.getMessage());
			}

			// fileSize is what goes to the upload service, while the separate file-size parameter
			// drives both storage checks; each must be numeric or the handler answers 500.
			long fileSize = Long.parseLong(request.getParameter("fileSize"));

			ChunkFileElement chunkFileElement = getChunkFileElementFromRequestHeader(request);
			
			String sourceFilePath = request.getParameter("file-path");
			String osType = request.getParameter("osType");
			String backupId = request.getParameter("backupId");
			
			// -1 is the sentinel for no chunk left; it is also the value that comes back when the
			// resume logic finds nothing to compare against.
			String nextChunkFileName = "-1";
			logger.debug("check machine storage info.........................."+fileSize);
      		String fileSizeInString = request.getParameter("file-size");
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(userName + USER_STORAGE_LIMIT_REACHED);
				return;
			}
			// Check User Storage Limit
			Device device = utilService.getDeviceForUUID(1, deviceUUID);
			long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
			long filesizeInKB = (long) Math.ceil(fileSizeInBytes / (double) 1024);
			double fileSizeInMb = getSizeinMb(filesizeInKB);
			// The device here is looked up with a literal 1 as the cloud id, rather than with the
			// id of the cloud from getCloud(1) as in the other handlers.
			boolean isUserStorageLimitReached  = utilService.isUserStorageLimitReached(1, fileSizeInMb,
					userName, device);
			logger.debug(DIRECT_CALL_STORAGE_LIMIT + isUserStorageLimitReached );
			if (isUserStorageLimitReached ) {
				httpResponse.setStatus(449);
				logger.error(userName + USER_STORAGE_LIMIT_REACHED);
				return;
			}
			Pair<Long, String> pairVal = checkNWThrottleAndUploadFileForChunks(cloudName, gatewayName, inputStream,
					fileSize, chunkFileElement, sourceFilePath, osType, backupId, nextChunkFileName, userName);
			long uploadSpeed = pairVal.getLongVal();
			nextChunkFileName = pairVal.getStringVal();

			logger.debug(uploadSpeed + " NEXT CHUNKKKKKKKK   ...." + nextChunkFileName);
			// When no chunk is left, the same request also finalises the file:
			// uploadFileExternalStorage inserts the backup entry, moves the chunks and sets the
			// status itself.
			if ("-1".equals(nextChunkFileName)) {
				uploadFileExternalStorage(request, httpResponse, backupId);
			} else {
				httpResponse.setStatus(200);
			}
			// Sent on both paths; on the -1 path it accompanies whatever status
			// uploadFileExternalStorage set.
			httpResponse.setHeader("nextChunk", nextChunkFileName);
			closeInputStreamIfExists(request);
			releaseNThrottle(fileSize, uploadSpeed);
		}catch(Exception e) {
			httpResponse.setStatus(500);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		}
		logger.debug("@@@@ End of Uploading all chunks file drive  ");
	}

	/**
	 * Resume logic for chunked uploads: works out which requested chunks are still missing, stores
	 * the incoming chunk only if it is the first missing one, and returns the name of the chunk to
	 * send next.
	 */
	private String getNextChunkValueForPartialFileTransfer(String cloudName, String userName, String gatewayName,
			InputStream inputStream, long fileSize, ChunkFileElement chunkFileElement, String sourceFilePath,
			String osType, String backupId, String nextChunkFileName) {
		String nextChunkFileNameTemp = nextChunkFileName;
		
		// direct call from Agent
		logger.debug("@#@#@#@#@#@# list of chunks using direct call ........... ");
		// Chunks already recorded for this backup come from utilService; names found in the
		// device's chunk folder are then added to that list as extra ChunkFile entries.
		List<ChunkFile> list = utilService.getBackupFileIfExists(userName, cloudName, backupId, gatewayName);
		// names of the chunks already received
		List<String> fileNames = new ArrayList<String>();
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
				+ chunkFileElement.getDeviceUUID();
		String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
		fileNames.addAll(getExistingChunkFileNames(intermediateUploadFolder));

		for (String fileName : fileNames) {
			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileName(fileName);
			list.add(chunkFile);
		}

		if (!CollectionUtils.isEmpty(list)) {
			for (ChunkFile file : list) {
				String fileName = file.getFileName();
				try {
					// A name with more than one dot loses its last dot-suffix, so a.b.c becomes
					// a.b, while a single-dot name such as a.b is kept whole.
					int occurance = StringUtils.countMatches(file.getFileName(), ".");
					if (occurance > 1) {
						fileName = file.getFileName().substring(0, file.getFileName().lastIndexOf('.'));
					}

					fileNames.add(fileName);
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error("File modified completely .." + e.getMessage());
				}
			}

			List<String> remList = chunkFileElement.getFileChunks();

			logger.debug("fileNames List.......Size Before>>>>" + fileNames.size() + "Before newchunk List>>>>>>>"
					+ remList.size());
			// Commons retainAll returns a new collection holding the received names that are also
			// requested; removing those from remList leaves the missing chunks in their original
			// order. remList is the element's own chunk list, so it is changed in place.
			Collection<String> retainedList = (Collection<String>) org.apache.commons.collections.CollectionUtils
					.retainAll(fileNames, remList);
			logger.debug("retained list size>>>>>>>>>>>" + retainedList.size());
			remList.removeAll(retainedList);
			logger.debug("#################################>>>>>>>>>>>>>>");
			logger.debug("fileNames List.......Size After>>>>" + remList.size());

			boolean fileUploaded = false;
			// Example: missing [c2, c3] with c2 sent, so c2 is stored and c3 is returned; missing
			// [c2] gives -1 after storing; missing [c3] while c2 was sent stores nothing and asks
			// for c3 again.
			if (!CollectionUtils.isEmpty(remList)) {
				String chunkName = remList.get(0);
				logger.debug(chunkFileElement.getFileName() + "  ***** chunkName ******** " + chunkName);

				if (chunkName.equals(chunkFileElement.getFileName())) {
					chunkableUploadService.uploadChunkableFileToBackUpForPFT(cloudName, inputStream, chunkFileElement,
							fileSize, osType, sourceFilePath, false);
					fileUploaded = true;
				}
				if (fileUploaded) {
					if (remList.size() > 1) {
						nextChunkFileNameTemp = remList.get(1);
					} else {
						nextChunkFileNameTemp = "-1";
					}
				} else {
					nextChunkFileNameTemp = chunkName;
				}
			}
		}
		// When nothing is recorded, or every requested chunk is already present, the value passed
		// in is returned unchanged; from uploadFileChunks that is -1, which makes it finalise.
		return nextChunkFileNameTemp;
	}

	/**
	 * Records the backup entry and file info once all chunks of a file have
	 * been received.
	 */
	public void uploadFileExternalStorage(HttpServletRequest request, HttpServletResponse httpResponse,
			String backupId) {
		logger.debug("Entering uploadFileChunks ......  ");

		try {
			logger.debug("Entering uploadFileChunks request ......  ");
			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String prevGatewayName = request.getParameter("prevGatewayName");
			logger.debug(request.getParameter("gatewayName") + " GATEWAY uploadFileChunks ......  "+
		request.getParameter("prevGatewayName"));

			// Same gateway substitution as in uploadFileChunks, so the FileInfo below is saved
			// under the previous gateway when the two differ.
			if (!gatewayName.equals(prevGatewayName)) {
				gatewayName = prevGatewayName;
			}

			// fileChunkNames is a comma-separated list of chunk names; a missing parameter throws
			// on split and the catch answers 500.
			String fileChunkNames = request.getParameter("fileChunkNames");
			List<String> list = new ArrayList<String>(Arrays.asList(fileChunkNames.split(",")));

			String fileName = request.getParameter("file-name");
			String sourceFilePath = request.getParameter("file-path");
			String osType = request.getParameter("osType");
			String deviceUUID = request.getParameter("deviceUUID");
			String prevBackupId = request.getParameter("prevBackupId");
			String maxVersionsToKeep = request.getParameter("maxVersions");
			Cloud cloud = utilService.getCloud(1);
			Device device = null;
			if(cloud!=null) {
			 // When a cloud is found, its versioning value replaces maxVersions from the request
			 // and its id is used for the device lookup.
			 maxVersionsToKeep = Integer.toString(cloud.getVersioningEnabled());
			 device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
			}
			logger.debug("check machine storage info..........................");
			String fileSizeInString = request.getParameter("file-size");
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(userName + USER_STORAGE_LIMIT_REACHED);
				return;
			}
			long fileSizeInBytes = Long.parseLong(request.getParameter("file-size"));
			long filesizeInKB = (long) Math.ceil(fileSizeInBytes / (double) 1024);
			double fileSizeInMb = getSizeinMb(filesizeInKB);
			boolean isUserStorageLimitReached  = utilService.isUserStorageLimitReached(1, fileSizeInMb,
					userName, device);
			logger.debug(DIRECT_CALL_STORAGE_LIMIT + isUserStorageLimitReached );
			if (isUserStorageLimitReached ) {
				httpResponse.setStatus(449);
				logger.error(userName + USER_STORAGE_LIMIT_REACHED);
				return;
			}
			String newBackupId = insertEntryForBackupFromBK(request, cloudName, userName, maxVersionsToKeep, device);
			
			if("".equals(newBackupId) || ALREADY_EXISTS.equalsIgnoreCase(newBackupId)) {
				httpResponse.setStatus(200);
				return;
			}
			
			if (newBackupId != null) {
				// Stored chunk names get the new backup id as a dotted suffix and are sorted,
				// while the raw names in list are still used below to find the temp files to move.
				List<String> resChunkList = getBackupIdAppendedToChunks(list, newBackupId);
				FileInfo fileInfo = getFileInfo(fileName, newBackupId, sourceFilePath, deviceUUID, osType, list,
						userName);
				// override the old prevbackupid
				fileInfo.setPrevBackupId(prevBackupId);
				String sizeString = request.getParameter("file-size");
				if(!StringUtils.isEmpty(sizeString))  {
					long fileSize = Long.parseLong(sizeString);
					fileInfo.setSize(fileSize);
				}

				// same metadata info will come for chunknames as well.. hence
				// clearing it now...
				fileInfo.getChunkFiles().clear();

				fileInfo.setChunkFiles(resChunkList);
				
				moveFilesFromTmpToChunkFolders(deviceUUID, cloudName, list);
				uploadService.saveFileInfo(cloudName, userName, gatewayName, fileInfo);
				httpResponse.setStatus(200);
			} else {
				httpResponse.setStatus(500);
			}
			logger.debug("@@@@ End of upload files to one drive  ");
		} catch (Exception e) {
			httpResponse.setStatus(500);
			logger.trace("" + e);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());

		}
	}

	/**
	 * Compares the free space on the mount point with the incoming size: free 100 with incoming
	 * 100 leaves 0 and counts as full, free 101 passes. File.getFreeSpace returns 0 for a path
	 * that names no partition, so any positive size then counts as full.
	 */
	private boolean checkMachineStorage(String fileSizeInString) {
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = Long.parseLong(fileSizeInString);
		long availableSpaceInServer = file.getFreeSpace();
		logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
				+ "incoming File Size:" + incomingFileSize);
		if (availableSpaceInServer - incomingFileSize <= 0) {
			logger.debug("Space in server is exceeded........");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes a stored backup file after confirming it exists: 400 for an empty backupId or an
	 * unknown file, 200 after the delete, and 500 if anything throws.
	 */
	@RequestMapping(value = { "/delete/file" }, method = RequestMethod.GET)
	public void deleteFile(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering BlukryptBuilder deleteFile  ");

		try {

			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String backupId = request.getParameter("backupId");
			if (StringUtils.isEmpty(backupId)) {
				response.setStatus(400);
				return;
			}
			BackupFile backupFile = uploadService.getBackupFile(userName, cloudName, backupId, gatewayName);
			if (backupFile == null) {
				response.setStatus(400);
				return;
			}
			uploadService.deleteBackupFile(userName, cloudName, backupId, gatewayName);
			response.setStatus(200);

		} catch (Exception e) {
			response.setStatus(500);
			logger.error("@@@@ Error while trying to delete files  " + e);
		}
	}

	/**
	 * This method is used to know the PG health Status.
	 *
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = { "/ping/" }, method = RequestMethod.GET)
	public void pingCloud(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Entering Privacy Gateway ping  ");
		response.setStatus(200);
	}

	/**
	 * Builds a BackupElement from request parameters and asks BackupService for a backup id. A
	 * missing or non-numeric file-size, modified or maxVersions makes a parse throw; the catch
	 * logs it and the method returns null, which callers treat as failure.
	 */
	protected String insertEntryForBackupFromBK(HttpServletRequest request, String cloudName, String userName,
			String maxVersionsToKeep, Device device) {
		String backupId = null;

		try {
			BackupElement fileElement = new BackupElement();
			fileElement.setFileName(request.getParameter("file-name"));
			fileElement.setFileCompletePath(request.getParameter("file-path"));
			fileElement.setPresent(Boolean.valueOf(request.getParameter("is-exists")));
			fileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
			fileElement.setMd5Checksum(request.getParameter("fileMD5"));
			fileElement.setSize(Long.valueOf(request.getParameter("file-size")));
			String fileModifiedTimestamp = request.getParameter("modified");
			fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
			fileElement.setBaseBackup(Boolean.valueOf(request.getParameter("is-base-folder")));
			fileElement.setGatewayName(request.getParameter("gatewayName"));
			String version = request.getParameter("maxVersions");
			String userUnderLegalHold = request.getParameter("userUnderLegalHold");
			// Two versions are kept when maxVersions is absent or empty.
			int maxVersions = 2;
			if (!StringUtils.isEmpty(version)) {
				maxVersions = Integer.valueOf(version);
			}
			String deviceUUID  = request.getParameter("deviceUUID");
			// Not using deviceuuid here. But keeping it for debugging...
			if(deviceUUID!=null) {
				logger.debug("Device UUID is not null");
			}


			boolean isWriteConcernReplicaSafe = false;

			// Every time the shared count has reached the replica-set limit, this call sleeps,
			// requests the replica-safe write concern once, and restarts the count. With a limit
			// of 100, the call that finds 100 pauses and the stored count becomes 1 after its
			// insert.
			int uploadCount = 0;
			if (MemoryStore.get(UPLOAD_COUNT) != null) {
				uploadCount = (int) MemoryStore.get(UPLOAD_COUNT);
				logger.debug(" From MEMSTORE ........... " + uploadCount);
			}

			if (uploadCount >= PCHelperConstant.getReplicaSetLimit()) {
				logger.debug(" Pause PG write once in a while ........." + PCHelperConstant.getReplicaSetLimit());
				isWriteConcernReplicaSafe = true;
				Thread.sleep(PCHelperConstant.getPGWriteDelayTime());
				uploadCount = 0;

			}

			logger.debug(" Before calling uploadExternalFileToBackUp ...........");
			backupId = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement, maxVersions, device,
					isWriteConcernReplicaSafe, userUnderLegalHold,false);
			logger.debug(" After calling uploadExternalFileToBackUp ...........");
			// The count only advances when the service call returns without throwing; it is
			// replaced by a delete followed by an add.
			uploadCount = uploadCount + 1;
			MemoryStore.delete(UPLOAD_COUNT);
			MemoryStore.add(UPLOAD_COUNT, uploadCount);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception When Inserting Entry For Backup From BK :" + e.getMessage());
		}

		return backupId;
	}
	

	/**
	 * Header-map counterpart used by the multipart path: it also passes isFullBackup,
	 * containerName and containerType (null stored as an empty string), advances the shared
	 * counter without pausing, and passes false for the replica-safe flag.
	 */
	protected String insertEntryForBackupFromBK(Map<String, String> headerMap, String cloudName, String userName,
			String maxVersionsToKeep, Device device) {
		String backupId = null;

		try {
			BackupElement fileElement = new BackupElement();
			fileElement.setFileName(headerMap.get("file-name"));
			fileElement.setFileCompletePath(headerMap.get("file-path"));
			fileElement.setPresent(Boolean.valueOf(headerMap.get("is-exists")));
			fileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
			fileElement.setMd5Checksum(headerMap.get("fileMD5"));
			fileElement.setSize(Long.valueOf(headerMap.get("file-size")));
			String fileModifiedTimestamp = headerMap.get("modified");
			fileElement.setLastClientModifiedTime(Long.valueOf(fileModifiedTimestamp));
			fileElement.setBaseBackup(Boolean.valueOf(headerMap.get("is-base-folder")));
			fileElement.setGatewayName(headerMap.get("gatewayName"));
			boolean isFullBackup = false;
			String fullBackup = headerMap.get("isFullBackup");
			if(!StringUtils.isEmpty(fullBackup)) {
				isFullBackup =  Boolean.parseBoolean(fullBackup);
			}
			String userUnderLegalHold = headerMap.get("userUnderLegalHold");
			fileElement.setContainerName(headerMap.get("containerName"));
			fileElement.setContainerType(headerMap.get("containerType") == null ? ""
					: headerMap.get("containerType"));
			String version = headerMap.get("maxVersions");
			int maxVersions = 2;
			if (!StringUtils.isEmpty(version)) {
				maxVersions = Integer.valueOf(version);
			}

			boolean isWriteConcernReplicaSafe = false;

			int uploadCount = 0;
			if (MemoryStore.get(UPLOAD_COUNT) != null) {
				uploadCount = (int) MemoryStore.get(UPLOAD_COUNT);
				logger.debug(" From MEMSTORE ........... " + uploadCount);
			}
			
			
			logger.debug(" Before calling uploadExternalFileToBackUp  insertEntryForBackupFromBK...........");
			backupId = backupService.uploadExternalFileToBackUp(1, cloudName, fileElement, maxVersions, device,
					isWriteConcernReplicaSafe, userUnderLegalHold,isFullBackup);
			logger.debug(" After calling uploadExternalFileToBackUp insertEntryForBackupFromBK...........");
			uploadCount = uploadCount + 1;
			MemoryStore.delete(UPLOAD_COUNT);
			MemoryStore.add(UPLOAD_COUNT, uploadCount);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Inserting Entry For Backup From BK :" + e.getMessage());
		}

		return backupId;
	}

	/**
	 * Keeps the number of active device keys within getPGOverloadLimit. A known device is
	 * refreshed and allowed, and a new one is added while there is room. When the map is full, a
	 * full-backup device goes to checkForFullBackups; any other replaces the least recently seen
	 * key only if that key has been idle longer than getPGOverLoadInactivityPeriod, and is refused
	 * otherwise. synchronized serialises these read-modify-write steps across requests handled by
	 * this controller.
	 */
	@SuppressWarnings("unchecked")
	private synchronized boolean checkPGThrottlingAndAllowBackup(String deviceUUIDForBackup) {
		Map<String, Long> deviceUUIDMap = new HashMap<>();
		boolean allowBackup = true;
		// get the deviceUUID used in memstore. device uuid used in memstore
		// will have seperate deviceuuid for incremental and full backup. But
		// the device uuid sent by the agent will be the same for both full and
		// incremental.

		String deviceUUIDForBackupTemp = getDeviceUUID(deviceUUIDForBackup);

		if (!StringUtils.isEmpty(deviceUUIDForBackupTemp)) {
			if (MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE) != null) {
				deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
				boolean isDeviceAlreadyInMap = false;
				// if deviceuuid already in map take no action
				for (String key : deviceUUIDMap.keySet()) {
					logger.debug(deviceUUIDMap.size() + "@#@#@#Device uuid in map .................  " + key);
					// Substring match against the computed key; since getDeviceUUID returns an
					// existing map key whenever one contains the raw UUID, an admitted device
					// finds its own entry here.
					if (key.contains(deviceUUIDForBackupTemp)) {
						isDeviceAlreadyInMap = true;
						// an admitted device that keeps uploading stays active
						deviceUUIDMap.put(key, System.currentTimeMillis());
						break;
					}
				}

				if (isDeviceAlreadyInMap) {
					logger.debug(" DEVICE ALREADY in MAP ......");
					return true;
				}
				// With a limit of 3 and two keys present, the new key is added and allowed; with
				// three present the code falls through to eviction.
				if (deviceUUIDMap.size() < PCHelperConstant.getPGOverloadLimit()) {
					logger.debug(deviceUUIDMap.size() + " $$$$$$NewdeviceUUID  added to memstore ........... "
							+ deviceUUIDForBackupTemp);
					deviceUUIDMap.put(deviceUUIDForBackupTemp, System.currentTimeMillis());
					MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
					return allowBackup;
				}

				// Picks the entry with the smallest timestamp; on a tie, Collections.min keeps the
				// first one met in the map's iteration order.
				String deviceUUID = Collections.min(deviceUUIDMap.entrySet(), new Comparator<Map.Entry<String, Long>>() {
					@Override
					public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
						return Long.compare(o1.getValue(), o2.getValue());
					}
				}).getKey();
				Long oldestTimeStamp = deviceUUIDMap.get(deviceUUID);

				if (deviceUUIDForBackupTemp.contains(HYPHEN_FULL)) {

					// check for incremental backups... remove them and put
					// full backups.
					allowBackup = checkForFullBackups(deviceUUIDForBackupTemp, deviceUUIDMap, allowBackup, deviceUUID,
							oldestTimeStamp);
					return allowBackup;
				}

				// the oldest device is replaced only when it has been inactive
				// longer than the overload inactivity period; otherwise the new
				// device is not allowed to back up
				if (System.currentTimeMillis() > oldestTimeStamp + PCHelperConstant.getPGOverLoadInactivityPeriod()) {
					deviceUUIDMap.remove(deviceUUID);
					deviceUUIDMap.put(deviceUUIDForBackupTemp, System.currentTimeMillis());

					logger.debug(" #####PGOVERLOAD LIMIT REACHED  old deviceUUID removed and New deviceUUID added  ...........old deviceUUID ... "
							+ deviceUUID + "... new deviceUUID .... "+deviceUUIDForBackupTemp);


				} else {
					allowBackup = false;
					logger.debug("$$$$$$NewdeviceUUID PG OVERLOAD Limit Reached  size........... "
							+ deviceUUIDMap.size());

				}
			} else { // initialize for first time....
				// No map is stored yet, so one is created holding just this key and no limit check
				// applies.
				deviceUUIDMap.put(deviceUUIDForBackupTemp, System.currentTimeMillis());

				MemoryStore.add(DEVICEUUID_MAP_IN_MEMSTORE, deviceUUIDMap);
				logger.debug("$$$$$$NewdeviceUUID First Time map initializtion  ........... " + deviceUUIDForBackupTemp);
			}

		}
		return allowBackup;
	}

	/**
	 * Maps a raw device UUID to its admission key: the first existing key that contains it, or
	 * else the UUID plus -FULL when utilService reports a full backup and -INCRE otherwise, so abc
	 * becomes abc-FULL. Once a key exists, the full or incremental state is not asked again while
	 * that key stays in the map.
	 */
	@SuppressWarnings("unchecked")
	private String getDeviceUUID(String deviceUUID) {
		Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
		String deviceUUIDForBackup = "";
		if (deviceUUIDMap != null) {
			for (String key : deviceUUIDMap.keySet()) {
				if (key.contains(deviceUUID)) {
					deviceUUIDForBackup = key;

					break;
				}
			}
		}
		if (StringUtils.isEmpty(deviceUUIDForBackup)) {
			boolean isFullBackup = utilService.isDeviceFullBackup(1, deviceUUID);
			if (isFullBackup) {
				deviceUUIDForBackup = deviceUUID + HYPHEN_FULL;
			} else {
				deviceUUIDForBackup = deviceUUID + HYPHEN_INCRE;
			}
		}
		return deviceUUIDForBackup;
	}

	/**
	 * Full backups get priority: the first incremental key found is evicted whatever its age, and
	 * the full-backup key takes its slot. Only when no incremental key exists does the
	 * oldest-entry rule apply, using a fixed idle threshold instead of the configured inactivity
	 * period.
	 */
	private static boolean checkForFullBackups(String deviceUUIDForBackup, Map<String, Long> deviceUUIDMap,
			boolean allowBackup, String deviceUUID, Long oldestTimeStamp) {
		boolean allowBackupTemp = allowBackup;
		// The incremental key is searched for in the map read again from MemoryStore, not in the
		// deviceUUIDMap argument.
		String incrementBackupDeviceToRemove = getIncrementalDeviceToRemove();

		if (!StringUtils.isEmpty(incrementBackupDeviceToRemove)) {
			logger.debug(" Removing incremental backup .... " + incrementBackupDeviceToRemove
					+ "..... Adding full backup ... " + deviceUUIDForBackup);
			deviceUUIDMap.remove(incrementBackupDeviceToRemove);
			deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());

		} else { // incrmentalDeviceUUIDMapToRemove is empty
			
			// replace the oldest device if it has been inactive for more than
			// 5 minutes, otherwise do not allow the full backup
			
			if (System.currentTimeMillis() > oldestTimeStamp + 300000) {
				deviceUUIDMap.remove(deviceUUID);
				deviceUUIDMap.put(deviceUUIDForBackup, System.currentTimeMillis());
				logger.debug(" #####PGOVERLOAD LIMIT REACHED  ........... removed old deviceUUID ... " + deviceUUID
						+ "... added new deviceUUID .... " + deviceUUIDForBackup);
			}else {
				//not allowing full backup.
				allowBackupTemp = false;
				logger.debug (deviceUUIDForBackup+ " PG OVERLOAD LIMIT REACHED WITH ONLY FULL BACKUPS....... ");
			}
		}
		return allowBackupTemp;
	}

	/**
	 * Returns the first incremental backup device key found in the map, or an
	 * empty string if there is none.
	 *
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static String getIncrementalDeviceToRemove() {
		// Which incremental key is picked depends on the stored map's iteration order; the map
		// first stored by checkPGThrottlingAndAllowBackup is a HashMap, so that order is not the
		// order of insertion.
		Map<String, Long> deviceUUIDMap = (Map<String, Long>) MemoryStore.get(DEVICEUUID_MAP_IN_MEMSTORE);
		String deviceUUIDToRemove = "";
		for (String key : deviceUUIDMap.keySet()) {
			if (key.contains(HYPHEN_INCRE)) {
				deviceUUIDToRemove = key;
				logger.debug("  deviceuuid to be removed in map ........... " + key);

				break;
			}
		}
		return deviceUUIDToRemove;
	}



	/**
	 * Converts KB to MB rounded to two decimals: 1536 gives 1.5, and 977 gives 0.9541, which
	 * becomes 0.95. DecimalFormat rounds half-even by default, and Locale.ROOT keeps a dot as the
	 * separator so that parseDouble can read the text back.
	 */
	public static double getSizeinMb(long size) {
		double sizeInMb = (size / (double) 1024);

		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(sizeInMb));
	}

	/**
	 * Reads a multipart stream of files uploaded by the agent and stores each
	 * part.
	 *
	 * @param request
	 * @param httpResponse
	 */
	@RequestMapping(value = { "/upload/files/all" }, method = RequestMethod.POST)
	public void uploadMultiPartFiles(HttpServletRequest request, HttpServletResponse httpResponse) {
		logger.debug("Start multipart file DEBUG.........");
		// Parts are split on this fixed boundary rather than on one taken from the request's
		// Content-Type header.
		String boundary = "--PARABLUEOF";
		byte[] boundaryBytes = boundary.getBytes();
		String deviceUUID = "";
		String batchId = "";
		InputStream in = null;
		Map<String, String> headerMap = null;
		int responseCode = 0;

		try {
			in = new BufferedInputStream(request.getInputStream(), 10240);
			logger.debug("file stream ........." + in);
			// 4096 is the MultipartStream buffer size, layered over the 10240-byte
			// BufferedInputStream around the raw request body.
			MultipartStream multipartStream = new MultipartStream(in, boundaryBytes, 4096);

			// skipPreamble returns false when no part follows; nothing is stored then and this
			// handler sets no status.
			boolean nextPart = multipartStream.skipPreamble();
			logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
			int i = 1;
			boolean isBatchInfoRead = false;
			while (nextPart) {
				String header = multipartStream.readHeaders();
				logger.debug(header + " header:" + i);
				headerMap = parseHeader(header);

				// deviceUUID and backupBatchId are taken from the first part only and used for
				// every admission check and for the cleanup path below.
				if (!isBatchInfoRead) {
					deviceUUID = headerMap.get("deviceUUID");
					batchId = headerMap.get("backupBatchId");
					isBatchInfoRead = true;
				}

				
					// The check runs for each part, so a device can be refused partway through a
					// stream; parts already handled stay stored and the rest are left unread.
					boolean allowFileUpload = checkPGThrottlingAndAllowBackup(deviceUUID);
					
					if (!allowFileUpload) {					
						// this error code is sent to the agent if PG is overloaded. The
						// error code is treated as a soft failure in agent....
						// that is the file will be picked up in next batch.
						httpResponse.setStatus(502);
						logger.error(PG_OVERLOAD_LIMIT_REACHED);
						return;

					}
				
				// initializing response to web ......
				httpResponse.setStatus(500);
				// The status is reset to 500 before each part, so the response carries whatever
				// the last handled part set, or 500 if it set nothing.
				responseCode = upload(headerMap, multipartStream, httpResponse, i);
				logger.debug("Upload response code#####....." + responseCode);

				// readBoundary moves to the next part and returns false after the closing
				// boundary; it expects the previous body to have been read, which is why upload
				// writes each body out even on the dedup path.
				nextPart = multipartStream.readBoundary();

				i++;

			}
			
			// Only the last part's return code and headers decide this; a batch whose final part
			// succeeded is logged with no failed files.
			if(responseCode ==  200) {
				updateBackupLog(headerMap,false);
			}

		} catch (IOException e) {
			// On an I/O error the device's temporary chunk folder is removed, so chunks from the
			// broken stream are not left in place.
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			String path = PCHelperConstant.getMntTempChunkPath() + deviceUUID;
			File deletePath = new File(path);

			// remove the temporary chunk folder of the device

			if (isPathComponent(deviceUUID) && deletePath.exists()) {
				try {
					FileUtils.forceDelete(deletePath);
				} catch (IOException e1) {
					logger.debug(UNABLE_TO_DELETE + "" + e1);
					logger.error(" unable to delete ... " + deletePath.getName() + "....." + deletePath.getPath()
							+ "  ...  " + e1.getMessage());
				}
			}
			logger.error(batchId + ".....IOException While Uploading Multipart Files :" + e.getMessage());

		} catch (Exception e) {
			closeInputStreamIfExists(request);
			logger.trace("" + e);
			logger.error(".....Exception While Uploading Multipart Files :" + e.getMessage());
		}
		logger.debug("End multipart file.........DEBUG");
	}


	/**
	 * Handles one part of the stream and returns the status it settled on. The part kind comes
	 * from headers: isNormalFile defaults to true, so a part is a chunk only with isAChunkFile
	 * true and isNormalFile false, and a part with both false carries the Base64 list of the
	 * file's chunk names. Chunk parts are stored and return at once; normal and chunk-list parts
	 * go on to the backup entry and FileInfo.
	 */
	private int upload (Map<String, String> headerMap, MultipartStream multipartStream, HttpServletResponse httpResponse, int partNumber ) {

		String backupId = "";
		int cloudId = 0;
		String cloudName = "";
		
		try {
			String deviceUUID = headerMap.get("deviceUUID");
			String dedupifiedBackupId = headerMap.get("dedupifiedBackupId");

			BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			Cloud cloud = utilService.getCloud(1);
			if(cloud!=null) {
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
			}
			cloudId = cloud.getCloudId();
			String prevGatewayName = headerMap.get("prevGatewayName");

			String fileSizeInString = headerMap.get("file-size");
			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			String batchId = headerMap.get("backupBatchId");

			String isChunkOfAFile = "false";
			String checkSum = headerMap.get("fileMD5");
			String prevBackupId = headerMap.get("prevBackupId");
			String isCompressed = headerMap.get("isCompressed");
			String isNormalFile = "true";
			// file-size is required here; a missing or non-numeric value reaches the generic catch
			// and gives 500.
			long fileSize  = Long.parseLong(headerMap.get("file-size"));
			if (headerMap.get("isAChunkFile") != null) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}

			if (headerMap.get("isNormalFile") != null) {
				isNormalFile = headerMap.get("isNormalFile");
			}


			logger.debug(bluKryptElement.getUserName()+"^^^^^^^^^^is a compressed chunk file>>>>" + isCompressed);
			
			// Chunk names from the fileChunkNames header; a chunk-list part replaces them with the
			// names in its body.
			List<String> list = getChunkNames(headerMap);

			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return 507;
			}
			cloudName = bluKryptElement.getCloudName();
			String fileName = bluKryptElement.getFileName();

			double fileSizeInMb = getFileSizeInMb(headerMap);
			Device device = utilService.getDeviceForUUID(cloud.getCloudId(), deviceUUID);
			// The per-user quota is skipped when the cloud lists a customisable detail named
			// Server Backup Enabled.
			if(!isFeatureEnabled(cloud, "Server Backup Enabled")) {

				boolean isUserStorageLimitReached  = utilService.isUserStorageLimitReached(1, fileSizeInMb,
						bluKryptElement.getUserName(), device);
				logger.debug(DIRECT_CALL_STORAGE_LIMIT + isUserStorageLimitReached );

				if (isUserStorageLimitReached ) {
					httpResponse.setStatus(449);
					logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
					return 449;
				}
			}

			logger.debug(bluKryptElement.getUserName() + " ..............................." + dedupifiedBackupId);
				if (!StringUtils.isEmpty(dedupifiedBackupId)) {
					logger.debug(fileName + "@@@@@    DEDUP .... " + dedupifiedBackupId);
					FileInfo fileInfo = null;
					try {
						fileInfo = uploadService.getBackupFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(),dedupifiedBackupId);
					}catch (Exception e) {
						logger.trace("" + e);
						logger.error("Exception while upload :" + e.getMessage());
						fileInfo = utilService.getFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(),dedupifiedBackupId);
					}

					FileInfo newFileInfo = updateDedupifiedBackup(fileName, bluKryptElement.getFileCompletePath(), dedupifiedBackupId, fileInfo);
					// The body is still written to a temp file named after the file, so the stream
					// is past this part before readBoundary; the stored record only reuses the
					// earlier FileInfo.
					File tempFilePath = createFileInBackupPath(headerMap, cloudName, fileName);

					try (OutputStream restoreFileOutput = new FileOutputStream(tempFilePath)) {
						multipartStream.readBodyData(restoreFileOutput);
					}

					logger.debug(" Before calling insert query  chunkable ...........");
					backupId = insertEntryForBackupFromBK(headerMap, cloudName, bluKryptElement.getUserName(),
							bluKryptElement.getVersionsToKeep(), device);
					logger.debug(" End of  calling insert query  chunkable ..........."+backupId);
					// 200 is set before the outcome is known; the empty and ALREADY_EXISTS cases
					// return 200 without saving anything.
					httpResponse.setStatus(200);
					if(!"".equals(backupId) && !ALREADY_EXISTS.equalsIgnoreCase(backupId)) {
						if (!StringUtils.isEmpty(backupId)) {
							newFileInfo.setId(backupId);
							newFileInfo.setUserName(bluKryptElement.getUserName());
							newFileInfo.setBatchId(batchId);

							if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
								newFileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
							}

							if (!StringUtils.isEmpty(isCompressed)) {
								newFileInfo.setCompressed(Boolean.valueOf(isCompressed));
							}
							uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), prevGatewayName,
									newFileInfo);
							httpResponse.setStatus(200);
							PrintWriter writer = httpResponse.getWriter();
							writer.print("Everything went well... yay!!");
							logger.debug(" End of uploading multi part file...........");
							return 200;
						} else {
							httpResponse.setStatus(500);
							return 500;
						}
					}else {
						return 200;
					}
				}

				// Temp names: a normal file uses fileMD5, a chunk uses chunkFileName, and a
				// chunk-list part uses chunkHeader, each with .tmp. A part with isAChunkFile true
				// but no isNormalFile header still takes fileMD5, because isNormalFile defaults to
				// true.
				String  orgChunkName ="chunkHeader" ;
				if(Boolean.parseBoolean(isNormalFile)) {
					orgChunkName = checkSum;
				}else if(Boolean.parseBoolean(isChunkOfAFile)) {
					orgChunkName = chunkFileName;
				}
				File tempFilePath = createFileInBackupPath(headerMap, cloudName, orgChunkName+".tmp");
			
				logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+tempFilePath.getPath()+"..."+tempFilePath.getName());
				try (OutputStream restoreFileOutput = new FileOutputStream(tempFilePath)) {
					multipartStream.readBodyData(restoreFileOutput);
					restoreFileOutput.flush();
				}

				// The part body is Base64 text; a Base64InputStream built with false decodes while
				// it is read, so both the service and the chunk-list parser see raw bytes.
				Base64InputStream stream = new Base64InputStream(new FileInputStream(tempFilePath), false);

				// Chunk-list part: decoded text such as a,b,c becomes the chunk list, and the MD5
				// of that text replaces fileMD5 in the headers, so the backup entry and the batch
				// log use it.
				if(!Boolean.parseBoolean(isChunkOfAFile) && !Boolean.parseBoolean(isNormalFile)) {
					if(stream!=null) {
						list.clear();
						StringWriter writer = new StringWriter();
						IOUtils.copy(stream, writer);
						String chunkList = writer.toString();
						list = new ArrayList<String>(Arrays.asList(chunkList.split(",")));
						checkSum = MD5Generator.generateMD5OfString(chunkList);
						headerMap.put("fileMD5", checkSum);
						if(tempFilePath.exists()) {
							tempFilePath.delete();
						}
					}

				}else {
					ChunkFileElement chunkFileElement = createChunkFileElement(deviceUUID, bluKryptElement,
							chunkFilechecksum, chunkFileName, checkSum, list);
					
					String sourceFilePath = headerMap.get("file-path");
					String osType = headerMap.get("osType");
					// Normal files and chunks are streamed to the chunk service together with
					// batchId, decoding as they go.
					checkNThrottleAndUploadFileV2(cloudName, bluKryptElement.getGatewayName(), stream, fileSize, chunkFileElement, sourceFilePath,
							osType, batchId);
				}
				// A chunk gets no backup entry of its own; its file's entry is created when the
				// chunk-list part or the normal part for that file is handled.
				if (Boolean.parseBoolean(isChunkOfAFile)) {
					logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
					closeInputStreamAndDelTempFile(tempFilePath, stream);
					return 200;
				}

				logger.debug(" Before calling insert query not chunkable ...........");
				backupId = insertEntryForBackupFromBK(headerMap, cloudName, bluKryptElement.getUserName(),
						bluKryptElement.getVersionsToKeep(), device);
				httpResponse.setStatus(200);
				if("".equals(backupId) || ALREADY_EXISTS.equalsIgnoreCase(backupId)) {
					closeInputStreamAndDelTempFile(tempFilePath, stream);
					return 200;
				}
				logger.debug("end of  calling insert query not chunkable ..........."+backupId);
				// A normal file without fileChunkNames is recorded as a single chunk named by its
				// MD5.
				if (CollectionUtils.isEmpty(list)) {
					logger.debug("List is empty sooo adding md5checksum" + checkSum);
					list.add(checkSum);
				}
				if (!StringUtils.isEmpty(backupId)) {
					FileInfo fileInfo = getFileInfo(bluKryptElement, backupId, prevBackupId, list);
					fileInfo.setSize(fileSize);
					if (!StringUtils.isEmpty(headerMap.get(JOB_ID))) {
						fileInfo.setServerBackupJobId(headerMap.get(JOB_ID));
					}
					if (!StringUtils.isEmpty(isCompressed)) {
						fileInfo.setCompressed(Boolean.valueOf(isCompressed));
					}

					// Only when chunkFileMD5 is present are the stored chunk names given the
					// backup id as a suffix and sorted; otherwise the names set by getFileInfo are
					// kept.
					if(!StringUtils.isEmpty(chunkFilechecksum)) {
						List<String> resChunkList = getBackupIdAppendedToChunks(list, backupId);
						logger.debug("##########IT is a chunk file so add backup id############ ");
						fileInfo.getChunkFiles().clear();
						fileInfo.getChunkFiles().addAll(resChunkList);
					}
					
					fileInfo.setBatchId(batchId);
					// batchId becomes a folder name in the chunk path, so it must not contain a
					// separator or be . or ..; a null batchId passes and leaves the batch folder
					// out.
					if (!isPathComponent(fileInfo.getBatchId())) {
						throw new IOException("Invalid path component: " + fileInfo.getBatchId());
					}
					// Chunks are moved into the batch folder under the device, and the raw names
					// in list locate their temp files.
					String chunkPath = getUploadFilePath(deviceUUID, cloudName,fileInfo.getBatchId());
					moveFilesFromTmpPath(deviceUUID, list, chunkPath);
					uploadService.saveFileInfo(cloudName, bluKryptElement.getUserName(), bluKryptElement.getGatewayName(), fileInfo);
					httpResponse.setStatus(200);
					logger.debug(" End of uploading multi part file...........");
					closeInputStreamAndDelTempFile(tempFilePath, stream);
					return 200;
				} else {
					logger.error("Unable to get backupid from EBMS .. ");
					boolean uploadFailed = true;
					// The failure is written to the batch log as a failed file built from this
					// part's headers.
					updateBackupLog(headerMap,uploadFailed);
					httpResponse.setStatus(500);
					closeInputStreamAndDelTempFile(tempFilePath, stream);
					return 500;
				}

		} catch (UncategorizedJmsException e) {
			logger.error(" JMSException connection refused exception backup upload ....... " + backupId);
			logger.trace("" + e);
			// Both catch blocks remove the backup entry for backupId through utilService before
			// answering 500.
			utilService.deleteBackupFile(cloudId, backupId);
			httpResponse.setStatus(500);
			return 500;
		} catch (Exception e) {
			utilService.deleteBackupFile(cloudId, backupId);
			httpResponse.setStatus(500);
			logger.trace("" + e);
			logger.error("Exception While Uploading :" + e.getMessage());
			return 500;
		}
	}

	/**
	 * Moves each named chunk from the device folder under getMntTempChunkPath into chunkPath,
	 * skipping names that have no temp file. A taken destination gets a numeric suffix: with abc
	 * and abc_1 present, the chunk lands at abc_2. One invalid name stops the loop with
	 * IOException, and chunks before it stay moved.
	 */
	private void moveFilesFromTmpPath( String deviceUUID, List<String> orgChunks, String chunkPath)
			throws IOException {
		if (!isPathComponent(deviceUUID)) {
			throw new IOException("Invalid path component: " + deviceUUID);
		}
		for (String chunkName : orgChunks) {
			if (!isPathComponent(chunkName)) {
				throw new IOException("Invalid path component: " + chunkName);
			}

			String path = PCHelperConstant.getMntTempChunkPath() + deviceUUID;
			String srcfilePath = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
			File srcFile = new File(srcfilePath);
			if (srcFile.exists()) {
				File chunkDir = new File(chunkPath);
				if (!chunkDir.exists()) {
					chunkDir.mkdirs();
				}
				String destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName;
				int dedupCount = 1;
				while (new File(destPath).exists()) {
					logger.debug("file is exist in destination path>>>>>>: "+ destPath);
					destPath = chunkPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + chunkName + "_" + dedupCount;
					dedupCount++;
				}
				File destFile = new File(destPath);
				srcFile.renameTo(destFile);
			}

		}
	}

	/**
	 * Closes the decoding stream, if there is one, and then deletes the temp file when it still
	 * exists.
	 */
	private void closeInputStreamAndDelTempFile(File tempFilePath, InputStream inputStream) throws IOException {
		if (null != inputStream) {
		inputStream.close();
		}
		if(tempFilePath.exists()) {
			tempFilePath.delete();
		}
	}

	/**
	 * Fills the element for a whole file first: a chunk list that defaults to [fileMD5] (adding to
	 * the caller's list), fileMD5 as both name and checksum, and path and device from the BluKrypt
	 * element. When chunkFileMD5 is present, the chunk's own checksum overrides these,
	 * chunkFileName becomes name and path, and the device comes from the header.
	 */
	private ChunkFileElement createChunkFileElement(String deviceUUID, BluKryptElement bluKryptElement,
			String chunkFilechecksum, String chunkFileName, String checkSum, List<String> list) {
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		if (CollectionUtils.isEmpty(list)) {
			logger.debug("List is empty sooo adding md5checksum" + checkSum);
			list.add(checkSum);
		}
		chunkFileElement.setFileChunks(list);
		chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
		chunkFileElement.setFileName(checkSum);
		chunkFileElement.setMd5checksum(checkSum);
		chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		if(!StringUtils.isEmpty(chunkFilechecksum)) {
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(list);
			// new name goes as complete path for chunk file...
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(deviceUUID);
		}
		return chunkFileElement;
	}

	/**
	 * Accepts a name usable as a single path segment: no forward slash, no platform separator, and
	 * not . or ..; a.b passes, while ../x and x/y fail. null is accepted.
	 */
	static boolean isPathComponent(String name) {
		return name == null || (name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
				&& !".".equals(name) && !"..".equals(name));
	}

	/**
	 * Creates the device folder under getMntTempChunkPath when needed, plus an empty file named
	 * fileName inside it, and returns that file; an existing file is returned as is and then
	 * truncated by the FileOutputStream that writes it.
	 */
	private File createFileInBackupPath(Map<String, String> headerMap, String cloudName, String fileName)
			throws IOException {
		if (!isPathComponent(headerMap.get("deviceUUID")) || !isPathComponent(fileName)) {
			throw new IOException("Invalid path component: " + headerMap.get("deviceUUID") + " / " + fileName);
		}
		String deviceTempPath = PCHelperConstant.getMntTempChunkPath()+ headerMap.get("deviceUUID");
		File uploadBackupPath = new File(deviceTempPath);
		uploadBackupPath.mkdirs();
		String filePath = uploadBackupPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
		logger.debug(" *******************"+filePath);
		File tempFilePath = new File(filePath);
		if (!tempFilePath.exists()) {
			tempFilePath.createNewFile();
		}
		return tempFilePath;
	}

	/**
	 * Splits fileChunkNames on commas, so a,b gives [a, b]. An absent or empty header yields a new
	 * ArrayList; otherwise the result is a fixed-size Arrays.asList view, to which elements cannot
	 * be added.
	 */
	private List<String> getChunkNames(Map<String, String> headerMap) {
		String fileChunkNames = "";
		if (headerMap.get("fileChunkNames") != null
				&& !headerMap.get("fileChunkNames").isEmpty()) {

			fileChunkNames = headerMap.get("fileChunkNames");
		}
		List<String> list = new ArrayList<String>();
		if (!fileChunkNames.isEmpty()) {

			list = Arrays.asList(fileChunkNames.split(","));
		}
		return list;
	}

	/**
	 * Same rounding as in the request handlers: bytes rounded up to whole KB, then getSizeinMb;
	 * 1024 bytes gives 1 KB and 0.0 MB after rounding to two decimals.
	 */
	private double getFileSizeInMb(Map<String, String> headerMap) {
		long fileSizeInBytes = Long.parseLong(headerMap.get("file-size"));
		long filesizeInKB = (long) Math.ceil(fileSizeInBytes / (double) 1024);
		return getSizeinMb(filesizeInKB);
	}


	/**
	 * Writes the batch log entry for backupBatchId, which must be a valid ObjectId hex string,
	 * with restartId parsed as an integer. When isuploadFailed is set, this part's file is
	 * attached as the only failed file, with modified stored as its uploaded timestamp.
	 */
	private void updateBackupLog(Map<String, String> headerMap, boolean isuploadFailed) {
		String restartId = headerMap.get("restartId");
		String batchId = headerMap.get("backupBatchId");
		String fileName = headerMap.get("file-name");
		String cloudName = headerMap.get("cloudName");
		String sourceFilePath = headerMap.get("file-path");
		String md5 = headerMap.get("fileMD5");
		Long lastmodified = Long.valueOf(headerMap.get("modified"));
		Long size = Long.valueOf(headerMap.get("file-size"));
		String deviceUUID = headerMap.get("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		if(isuploadFailed) {
			BackupFile backupFile = new BackupFile();
			backupFile.setFileName(fileName);
			backupFile.setFilePath(sourceFilePath);
			backupFile.setMd5(md5);
			backupFile.setUploadedTimestamp(lastmodified);
			backupFile.setSize(size);
			List<BackupFile> failedList = new ArrayList<BackupFile>();
			failedList.add(backupFile);
			backupLog.setFailedFiles(failedList);
		}
		logger.debug(" Before updating backupLog...........");
		utilService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");
	}

	/**
	 * A feature counts as enabled when any customisable detail of the cloud has that name,
	 * compared ignoring case.
	 */
	private boolean isFeatureEnabled(Cloud cloud, String feature) {
		logger.debug("private boolean isFeatureEnabled(CloudLicenseTo cl, String feature) > BEGIN > feature > "+ feature);
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		for (CloudCustomisableDetails customisableDetails : list) {
			if(customisableDetails.getName().equalsIgnoreCase(feature)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Only looks up the cloud and logs its name; this handler sets no status.
	 */
	@RequestMapping(value = { "/upload/filetest/" }, method = RequestMethod.POST)
	public void uploadFileTest(HttpServletRequest request, HttpServletResponse httpResponse) {
		logger.debug("Inside file filetest ....  ");
		Cloud cloud = utilService.getCloud(1);
		logger.debug("..... end ..."+cloud.getCloudName());
	}
	
	
	/**
	 * Reads its values from headers rather than parameters and writes only id, restart id and
	 * device to the batch log; a missing or malformed batchId or restartId throws out of the
	 * handler, since nothing here catches it.
	 */
	@RequestMapping(value = { "/update/restartid" }, method = RequestMethod.POST)
	public void updateRestartID(HttpServletRequest request, HttpServletResponse httpResponse) {
		
		String restartId = request.getHeader("restartId");
		String batchId = request.getHeader("backupBatchId");
		String cloudName = request.getHeader("cloudName");
		String deviceUUID = request.getHeader("deviceUUID");
		BackupLog backupLog = new BackupLog();
		backupLog.setId(new ObjectId(batchId));
		backupLog.setRestartId(Integer.valueOf(restartId));
		backupLog.setDeviceUUID(deviceUUID);
		logger.debug(" Before updating backupLog...........");
		utilService.updateBackupLog(1, cloudName, backupLog);
		logger.debug(" After updating backupLog...........");
		httpResponse.setStatus(200);
	}

	/**
	 * Appends a dot and the backup id to each name, then sorts: [b, a] with id X gives [a.X, b.X].
	 */
	private List<String> getBackupIdAppendedToChunks(List<String> newChunkList, String newBackupId) {
		List<String> resChunkList = new ArrayList<String>();
		for (String chunkName : newChunkList) {
			resChunkList.add(chunkName + "." + newBackupId);
		}
		Collections.sort(resChunkList);
		return resChunkList;
	}

}
