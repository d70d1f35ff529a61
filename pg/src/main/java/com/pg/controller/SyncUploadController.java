/*
 * Receives file uploads from sync clients and the web portal, stores their content through the
 * chunkable upload service, records a sync revision with file metadata, and indexes each stored
 * file for search. Client endpoints read request parameters or a custom multipart body, while
 * portal endpoints read request headers and register the revision with a remote service over HTTP.
 * Upload handlers broadly follow one order: check free disk space, check the user's quota, write
 * content under a timestamped path, insert the revision, then save FileInfo and a SearchIndex
 * entry. Results are reported only through HTTP status codes such as 507 for a full disk, 449 for
 * user quota, 406 for a rejected file name and 448 for a deduplicated portal file.
 */
package com.pg.controller;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.ConsolidatedImage;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SearchIndex;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.element.SyncFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.ChunkableUploadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.UncategorizedJmsException;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SyncUploadController extends BaseController {

	private static Logger logger = LoggerFactory.getLogger(SyncUploadController.class);

	@Autowired
	private UploadService uploadService;

	@Autowired
	private UtilService utilService;
	
	@Autowired
	private ChunkableUploadService chunkableUploadService;
	
	@Autowired
	private SyncUploadService syncUploadService;

	/**
	 * Log message fragments shared by several handlers, so the same wording appears for the same
	 * event on every route.
	 */
	private static final String USER_STORAGE_LIMIT_REACHED = " User Storage limit reached ..... ";
	private static final String AFTER_INSERT_ENTRY_FOR_SYNC = "  After insertEntryForSync ...";
	private static final String UNABLE_TO_GET_BACKUPID_FROM_EBMS = "Unable to get backupid from EBMS .. ";
	private static final String END_OF_ADD_SEARCH_INDEX = " End of Add search index ..........................";
	private static final String ERROR_WHILE_WRITE_CHUNK_FILES = "@@@@ Error while trying to write chunk files  ";
	private static final String END_OF_SAVE_TO_ONE_DRIVE = "End of save to one drive  ";
	/**
	 * Device UUID given to portal uploads and cancels that lack client identity, and sent to the
	 * remote revision service when the request carries no deviceUUID.
	 */
	private static final String PORTAL = "Portal";

	/**
	 * Handles a single-part client upload: the whole file arrives in the multipart field "file"
	 * and is stored as one chunk named by its fileMD5 parameter. Only the disk-space check runs
	 * here, not the user quota check. Any failure after storage (revision insert, FileInfo save,
	 * index add) is turned into 500 by the catch, although the content is already written.
	 */
	@RequestMapping(value = "/sync/upload/file/", method = RequestMethod.POST)
	public void uploadFileLatest(final HttpServletRequest request, final HttpServletResponse httpResponse) {
		logger.debug("@@@Inside sync file upload ....  ");
		try {
			final BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			logger.debug("@@@before calling check machine storage......");
			String fileSizeInString = request.getParameter("file-size");
			// checkMachineStorage returns true when free space minus file-size is zero or less; an
			// absent size counts as zero.
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}
			// The cast succeeds only when the request was resolved as multipart; otherwise the
			// ClassCastException reaches the catch and the reply is 500.
			final MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
			final MultipartFile file = multipartHttpServletRequest.getFile("file");

			final InputStream inputStream = file.getInputStream();
			String checkSum = request.getParameter("fileMD5");
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			// The chunk list holds just the whole-file checksum, so the stored file is treated as
			// one chunk whose name equals its MD5.
			List<String> list = new ArrayList<>();
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
			String prevBackupId = request.getParameter("prevBackupId");

			// fsPath is computed once and reused for both the storage path and the search index,
			// so both point at the same location; a second getFsPath call would carry a different
			// timestamp.
			final String fsPath = getFsPath(checkSum);
			// Example: cloud "c1" and fsPath P give "/mnt/c1/f/ParaBlu" + separator + P.
			final String indexPath = getPropertyFileValueParabluFolderBasePath(bluKryptElement.getCloudName())
					+ "ParaBlu" + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			// Batch id is null because this route has no backup batch.
			uploadFile(bluKryptElement, inputStream, chunkFileElement, indexPath, null);
			httpResponse.setStatus(HttpStatus.SC_OK);
			if (CollectionUtils.isEmpty(list)) {
				list.add(checkSum);
			}
			int cloudId = 1;
			logger.debug("  Before insertEntryForSync ..." + bluKryptElement.getFilePath());
			// The revision is recorded against cloud id 1. If the insert fails it returns null,
			// the getId call below throws, and the catch replies 500.
			final FileRevision revision = insertEntryForSync(cloudId, request, bluKryptElement);
			String syncRevisionId = revision.getId().toString();
			ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
			String consolidatedImageId = consolidatedImage.getId().toString();
			logger.debug(consolidatedImageId + "  After insertEntryForSync ..." + syncRevisionId);
			if (syncRevisionId != null) {
				// FileInfo links the revision id, the chunk list and prevBackupId; size comes from
				// the parsed element and md5 from the request parameter.
				FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, prevBackupId, list);
				fileInfo.setSize(bluKryptElement.getFileSize());
				fileInfo.setMd5(checkSum);
				uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(), bluKryptElement.getGatewayName(),
						fileInfo);
				httpResponse.setStatus(HttpStatus.SC_OK);
			} else {
				logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
				httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}

			// The index entry takes the consolidated image id and its mini-cloud flag from the
			// revision just inserted.
			SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
					consolidatedImage.isMiniCloud(), fsPath);
			utilService.addFileToTable(index, bluKryptElement.getCloudName());
			logger.debug(END_OF_ADD_SEARCH_INDEX);
			closeInputStreamIfExists(request);
		} catch (Exception e) {
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
			logger.trace(e+"");
		}
		logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
	}

	/**
	 * Passes the storage path and optional batch id to the sync chunk upload; the returned
	 * next-chunk name is not used by these callers.
	 */
	private void uploadFile(BluKryptElement bluKryptElement, InputStream inputStream, ChunkFileElement chunkFileElement,
			String indexPath, String batchId) {
		chunkableUploadService.uploadChunkableFileForSync(bluKryptElement, inputStream, chunkFileElement, indexPath, batchId);
	}

	/**
	 * Portal variant: passes true as the extra flag and returns the chunk names the service
	 * produced, which the caller then uses as the file's chunk list.
	 */
	private List<String> uploadFileUsingPortal(String cloudName, BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, String indexPath) throws InterruptedException {
		return chunkableUploadService.uploadChunkableFileForSyncPortal(cloudName, bluKryptElement, inputStream, chunkFileElement, true,
				indexPath);
	}

	/**
	 * Uploads only when backupId is empty; with a backupId present it returns the given name
	 * unchanged, so the caller's "-1" passes through and the request is finalised without storing
	 * content. Example: backupId "b7" returns "-1"; an empty backupId returns whatever the service
	 * reports as the next chunk.
	 */
	private String checkNWThrottleAndUploadFileForChunks(BluKryptElement bluKryptElement,
			InputStream inputStream, ChunkFileElement chunkFileElement, String backupId, String nextChunkFileName)
			throws InterruptedException {
		String nextChunkFileNameTemp = nextChunkFileName;
		if (StringUtils.isEmpty(backupId)) {
			nextChunkFileNameTemp = chunkableUploadService.uploadChunkableFileForSync(bluKryptElement, inputStream,
					chunkFileElement, null, null);
		}
		return nextChunkFileNameTemp;
	}

	/**
	 * Handles one chunk of a multi-chunk client upload. The nextChunk response header carries
	 * either the chunk the client should send next or "-1"; on "-1" the file is finalised in the
	 * same request by uploadFileExternalStorage, which then sets the final status.
	 */
	@RequestMapping(value = "/sync/upload/file/chunks/", method = RequestMethod.POST)
	public void uploadFileChunks(final HttpServletRequest request, final HttpServletResponse httpResponse) {
		try {
			logger.debug("Entering uploadFileChunks ......  ");
			BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			final MultipartRequest multipartHttpServletRequest = (MultipartHttpServletRequest) request;
			InputStream inputStream = null;
			try {
				final MultipartFile file = multipartHttpServletRequest.getFile("file");
				// A failed stream read is only logged; processing continues with a null stream.
				inputStream = file.getInputStream();
			} catch (IOException e) {
				logger.error("Error trying to get inpustream " + e.getMessage());
				logger.trace(e+"");
			}
			// Chunk details come from request headers, built by the base class.
			ChunkFileElement chunkFileElement = getChunkFileElementFromRequestHeader(request);
			String backupId = request.getParameter("backupId");
			String originalFileName = request.getParameter("originalFileName");
			bluKryptElement.setFileName(originalFileName);
			// "-1" marks that no further chunk is expected, and it stays the result when backupId
			// is present.
			String nextChunkFileName = "-1";
			String fileSizeInString = request.getParameter("file-size");
			// The disk check runs after the stream is opened but before anything is written.
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}

			nextChunkFileName = checkNWThrottleAndUploadFileForChunks(bluKryptElement, inputStream, chunkFileElement,
					backupId, nextChunkFileName);
			logger.debug(" NEXT CHUNK file name  ...." + nextChunkFileName);
			if ("-1".equals(nextChunkFileName)) {
				uploadFileExternalStorage(request, httpResponse);
			} else {
				httpResponse.setStatus(HttpStatus.SC_OK);
			}
			// Set on both paths; on the finalise path the status beside it may be 507, 449 or 500
			// instead of 200.
			httpResponse.setHeader("nextChunk", nextChunkFileName);
			closeInputStreamIfExists(request);
		} catch (Exception e) {
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.trace(e+"");
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e);
		}
		logger.debug("@@@@ End of Uploading all chunks file drive  ");
	}

	/**
	 * Finalises a chunked upload: it takes the comma-separated fileChunkNames parameter as the
	 * file's chunk list, checks disk space and the remote user quota, inserts the revision and
	 * saves FileInfo. It has no URL mapping of its own and is reached from uploadFileChunks.
	 * Example: "a,b,c" gives the list [a, b, c].
	 */
	public void uploadFileExternalStorage(final HttpServletRequest request, final HttpServletResponse httpResponse) {
		logger.debug("Entering uploadFileChunks ......  ");
		try {
			BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			String fileChunkNames = request.getParameter("fileChunkNames");
			// A missing fileChunkNames makes split throw, reported as 500. The ArrayList copy is
			// growable, unlike the fixed-size view from Arrays.asList.
			List<String> list = new ArrayList<>(Arrays.asList(fileChunkNames.split(",")));

			String prevBackupId = request.getParameter("prevBackupId");
			
			logger.debug("check machine storage info..........................");
			String fileSizeInString = request.getParameter("file-size");
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}

			// The quota answer comes from the remote service; any error there counts as not
			// reached, so the upload goes on.
			boolean isUserStorageLimitReached = checkIfUserStorageLimitReached(request, bluKryptElement.getCloudName(),
					bluKryptElement.getUserName());
			if (isUserStorageLimitReached) {
				// 449 distinguishes a user quota refusal from the 507 disk-space refusal.
				httpResponse.setStatus(449);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}

			int cloudId = 1;
			FileRevision revision = insertEntryForSync(cloudId, request, bluKryptElement);
			String newSyncId = revision.getId().toString();
			if (newSyncId != null) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, newSyncId, prevBackupId, list);
				String md5 = request.getParameter("fileMD5");
				// md5 and size are overwritten only when supplied; otherwise the values set by
				// getFileInfo stay.
				if (!StringUtils.isEmpty(md5)) {
					fileInfo.setMd5(md5);
				}
				String sizeString = request.getParameter("file-size");
				if (!StringUtils.isEmpty(sizeString)) {
					// Non-numeric size text throws NumberFormatException, reported as 500 after
					// the revision already exists.
					long fileSize = Long.parseLong(sizeString);
					fileInfo.setSize(fileSize);
				}
				uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(), bluKryptElement.getGatewayName(),
						fileInfo);
				httpResponse.setStatus(HttpStatus.SC_OK);
			} else {
				httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}

			logger.debug("@@@@ End of upload files to one drive  ");
		} catch (Exception e) {
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.trace(e+"");
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		}
	}

	/**
	 * Portal upload: the file is in multipart field "file" and metadata is in headers (deviceUUID,
	 * osType and gatewayName may also come as parameters). Success and dedupe return a "jsonview"
	 * model holding the element; early refusals return null, so only the status tells the client
	 * what happened.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/portal/upload/file/", method = RequestMethod.POST)
	public ModelAndView uploadFileLatest(@PathVariable("cloudName") final String cloudName,
			@RequestParam("file") final MultipartFile file, final HttpServletRequest request,
			final HttpServletResponse httpResponse) {
		logger.debug("Inside portal/sync file upload ....  "+request.getHeader("is-folder"));
		String syncRevisionId = "";
		String consolidatedImageId = "";
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		int cloudId = 0;
		try {
			final InputStream inputStream = file.getInputStream();

			final BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			// Cloud 1 supplies the versions-to-keep count and the cloud id; if it is absent
			// cloudId stays 0, which is then also the id passed to deleteRevision on a JMS
			// failure.
			Cloud cloud = utilService.getCloud(1);
			if(cloud != null){
				bluKryptElement.setVersionsToKeep(Integer.toString(cloud.getVersioningEnabled()));
				cloudId = cloud.getCloudId();
			}
			
			String deviceUUID = getValue(request, "deviceUUID");
			String osType = getValue(request, "osType");
			logger.debug("$$$$$$ DeviceUUID $$$$$$"+deviceUUID);
			// Client identity is used only when both deviceUUID and osType are given; either one
			// alone falls back to Portal and Windows.
			if(deviceUUID != null && osType != null){
				bluKryptElement.setDeviceUUID(deviceUUID);
				bluKryptElement.setOsType(osType);
			}else{
				bluKryptElement.setDeviceUUID(PORTAL);
				bluKryptElement.setOsType("Windows");
			}
			logger.debug("before calling check machine storage......"+bluKryptElement.getGatewayName());
			boolean isMachineStorageReached = checkMachineStorageForPortalSync(request);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return null;
			}
			
			// Size in MB rounded to two decimals (see getSizeinMb); the quota check uses cloud id
			// 1 with the cloud name from the path.
			double fileSizeInMb = getSizeinMb(bluKryptElement.getFileSize());
			logger.debug("$$$$$$ fileSizeInMb $$$$$$"+fileSizeInMb);
			boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1,
					fileSizeInMb, bluKryptElement.getUserName(), cloudName);
			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return null;
			}
			
			boolean isSpecialCharsInFileName = false;
			// Rejects names containing any of / * " : < >, e.g. "a:b.txt" gives 406 before any
			// content is stored. A null file name throws and gives 500.
			for(char c : "/*\":<>".toCharArray()){
				if(bluKryptElement.getFileName().contains(String.valueOf(c))){
					isSpecialCharsInFileName = true;
					break;
				}
			}
			
			if(isSpecialCharsInFileName){
				logger.debug(" File name contains special characters .... ");			
				httpResponse.setStatus(406);
				return null;
				
			}

			// The checksum comes from a header here, unlike the client routes that read a
			// parameter.
			String checkSum = request.getHeader("fileMD5");
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			List<String> list = new ArrayList<>();
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
			String prevBackupId = request.getHeader("prevBackupId");

			final String fsPath = getFsPath(checkSum);
			// The cloud name from the URL path replaces the element's value before indexPath, the
			// search index and the remote call use it.
			bluKryptElement.setCloudName(cloudName);
			final String indexPath = getPropertyFileValueParabluFolderBasePath(cloudName) + "ParaBlu"
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			// Implementation of uploading file to remote.
			list = uploadFileUsingPortal(cloudName, bluKryptElement, inputStream, chunkFileElement, indexPath);
			httpResponse.setStatus(HttpStatus.SC_OK);
			if (CollectionUtils.isEmpty(list)) {
				list.add(checkSum);
			}
			logger.debug("  Before insertEntryForSync portal ..." + bluKryptElement.getFilePath());
			// The remote call returns the revision header value with "-" and the mini-cloud flag
			// appended. Example: header "r1-c1" with mini-cloud header "true" becomes
			// "r1-c1-true", split into r1, c1 and true. A missing header gives "null-false", so
			// vals[2] is out of bounds; a failed call returns null and split throws; both end in
			// 500.
			String syncRevisionIdAndConsId = insertEntryForSyncUsingHeaderVals(request, cloudName, bluKryptElement.getUserName(), bluKryptElement.getVersionsToKeep());
			String[] vals = syncRevisionIdAndConsId.split("-");
			syncRevisionId = vals[0];
			consolidatedImageId = vals[1];
			boolean isFileUnderMC = Boolean.parseBoolean(vals[2]);
			logger.debug(isFileUnderMC + "  After insertEntryForSync ..." + syncRevisionId);
			if (syncRevisionId != null) {
				// A DEDUPED_FILE revision part answers 448 without index entry, FileInfo or
				// overview update; the revision header is still sent back.
				if ("DEDUPED_FILE".equalsIgnoreCase(syncRevisionId)) {
					modelAndView.addObject(bluKryptElement);
					httpResponse.setStatus(448);
				} else {
					SearchIndex index = formSearchIndex(1, bluKryptElement, new ObjectId(consolidatedImageId),
							isFileUnderMC, fsPath);
					utilService.addFileToTable(index, bluKryptElement.getCloudName());
					logger.debug(END_OF_ADD_SEARCH_INDEX);
					FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, prevBackupId, list);
					fileInfo.setSize(bluKryptElement.getFileSize());
					fileInfo.setMd5(checkSum);
					fileInfo.setCompressed(false);
					uploadService.saveFileInfoForSync(cloudName, bluKryptElement.getGatewayName(), fileInfo);
					
					// Size in KB rounded up, e.g. 1500 bytes gives ceil(1.46) = 2 KB, added to the
					// sync overview of cloud 1 with the other counters at zero.
					long filesizeInKB = (long) Math.ceil(bluKryptElement.getFileSize() / 1024.0);
					utilService.saveSyncOverview(1, filesizeInKB, 0L, 0L, 0L);
					
					modelAndView.addObject(bluKryptElement);
					httpResponse.setStatus(HttpStatus.SC_OK);
				}
				// Lets the portal client learn the revision id, or the DEDUPED_FILE marker.
				httpResponse.setHeader("syncRevisionId", syncRevisionId);
			} else {
				logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
				httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}

			closeInputStreamIfExists(request);
			logger.debug(" End of close stream ..........................");
		} catch (UncategorizedJmsException jmsException) {
			logger.error(" JMSException connection refused exception sync/portal/upload/file ....... " + syncRevisionId);
			logger.trace(jmsException+"");
			utilService.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.trace(e+"");
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		}
		logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
		return modelAndView;
	}

	/*
	 * This method would check whether server machine has enough storage quota
	 * to store the incoming file.
	 */
	private boolean checkMachineStorage(String fileSizeInString) {

		// The configured mount point is the volume measured. File.getFreeSpace returns 0 for a
		// path that names no partition, so then every upload is refused.
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		long incomingFileSize = 0;
		if (!StringUtils.isEmpty(fileSizeInString)) {
			// Non-numeric text makes Long.valueOf throw NumberFormatException, which the callers
			// turn into 500.
			incomingFileSize = Long.valueOf(fileSizeInString);
		}
		long availableSpaceInServer = file.getFreeSpace();
		logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
				+ "incoming File Size:" + incomingFileSize);
		// Example: free 1000 bytes with incoming 1000 gives 0 and refuses; incoming 999 gives 1
		// and accepts.
		if (availableSpaceInServer - incomingFileSize <= 0) {
			logger.debug("Space in server is exceeded........");
			return true;
		}
		return false;
	}

	/*
	 * This method would check whether server machine has enough storage quota
	 * to store the incoming file.
	 */
	private boolean checkMachineStorageForPortalSync(HttpServletRequest request) {

		// Same rule as checkMachineStorage, but the portal sends the size in the "file-size"
		// header rather than a parameter.
		File file = new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint());
		String fileSizeInString = request.getHeader("file-size");
		long incomingFileSize = 0;
		if (!StringUtils.isEmpty(fileSizeInString)) {
			incomingFileSize = Long.valueOf(fileSizeInString);
		}
		long availableSpaceInServer = file.getFreeSpace();
		logger.debug("Total space for this machine.." + file.getTotalSpace() + "FREE_SIZE" + file.getFreeSpace()
				+ "incoming File Size:" + incomingFileSize);
		if (availableSpaceInServer - incomingFileSize <= 0) {
			logger.debug("Space in server is exceeded........");
			return true;
		}
		return false;
	}

	/**
	 * Liveness check that answers 200 without touching storage.
	 */
	@RequestMapping(value = "/sync/ping/", method = RequestMethod.GET)
	public void pingCloud(final HttpServletRequest request, final HttpServletResponse response) {
		logger.debug("Entering Privacy Gateway ping  ");
		response.setStatus(HttpStatus.SC_OK);
	}

	/**
	 * Deletes a stored backup record named by the backupId, userName, cloudName and gatewayName
	 * query parameters. A missing backupId or no matching record answers 400; otherwise 200.
	 */
	@RequestMapping(value = "/sync/delete/file", method = RequestMethod.GET)
	public void deleteFile(final HttpServletRequest request, final HttpServletResponse response) {
		logger.debug("Entering /sync/delete/file   ");
		try {
			String cloudName = request.getParameter("cloudName");
			String userName = request.getParameter("userName");
			String gatewayName = request.getParameter("gatewayName");
			String backupId = request.getParameter("backupId");
			if (StringUtils.isEmpty(backupId)) {
				response.setStatus(HttpStatus.SC_BAD_REQUEST);
				return;
			}

			// Looking the record up first is what makes an unknown id answer 400.
			BackupFile backupFile = uploadService.getBackupFile(userName, cloudName, backupId, gatewayName);
			if (backupFile == null) {
				response.setStatus(HttpStatus.SC_BAD_REQUEST);
				return;
			}
			uploadService.deleteBackupFile(userName, cloudName, backupId, gatewayName);
			response.setStatus(HttpStatus.SC_OK);
		} catch (Exception e) {
			response.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.error("@@@@ Error while trying to delete files  " + e);
		}
	}
	
	/**
	 * Cancels a portal upload: it runs the same file-name check and builds the same chunk element
	 * as the upload, then calls cancelSyncFileUpload; true answers 200 and false answers 507. The
	 * device is always Portal here, whatever the request carries.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/portal/upload/cancel/", method = RequestMethod.POST)
	public void cancelFileLatest(@PathVariable("cloudName") final String cloudName, final HttpServletRequest request, final HttpServletResponse httpResponse) {
		
		logger.debug("Inside portal/sync cancel file upload ....  "+request.getHeader("is-folder"));
		ModelAndView modelAndView = new ModelAndView();
		modelAndView.setViewName("jsonview");
		try {

			BluKryptElement bluKryptElement = getBluKryptElementValues(request);
			bluKryptElement.setDeviceUUID(PORTAL);
			bluKryptElement.setOsType("Windows");
			
			logger.debug("before canceling upload......");
			boolean isSpecialCharsInFileName = false;
			for(char c : "/*\":<>".toCharArray()){
				if(bluKryptElement.getFileName().contains(String.valueOf(c))){
					isSpecialCharsInFileName = true;
					break;
				}
			}
			
			if(isSpecialCharsInFileName){
				logger.debug(" File name contains special characters .... ");			
				httpResponse.setStatus(406);
				return;
			}

			String checkSum = request.getHeader("fileMD5");
			ChunkFileElement chunkFileElement = new ChunkFileElement();
			List<String> list = new ArrayList<>();
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

			final String fsPath = getFsPath(checkSum);
			bluKryptElement.setCloudName(cloudName);
			final String indexPath = getPropertyFileValueParabluFolderBasePath(cloudName) + "ParaBlu"
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;
			
			boolean success =  chunkableUploadService.cancelSyncFileUpload(cloudName, bluKryptElement, chunkFileElement, indexPath);
			if(success){
				httpResponse.setStatus(HttpStatus.SC_OK);
			}else{
				httpResponse.setStatus(507);
			}
			
		} catch (Exception e) {
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.trace(e+"");
			logger.error("@@@@ Error canceling file upload  " + e.getMessage());
		}
		logger.debug("End of canceling file upload ");
	}

	/**
	 * Builds a SyncFileElement from the part headers of a batch upload and inserts the revision.
	 * isCompressed defaults to false when the header is absent, and unlike the request overload
	 * the gateway name is also set. A missing or non-numeric "modified" value throws before the
	 * inner try, so it reaches the caller's catch; errors inside the insert are logged and null is
	 * returned.
	 */
	private FileRevision insertEntryForSync(int cloudId, Map<String, String> headerMap, BluKryptElement bluKryptElement) {
		SyncFileElement syncFileElement = new SyncFileElement();
		syncFileElement.setFileName(headerMap.get("file-name"));
		syncFileElement.setMetaData(headerMap.get("meta-data"));
		syncFileElement.setFileCompletePath(headerMap.get("file-path"));
		String compressionStatus = headerMap.get("isCompressed");
		boolean isCompressed = false;
		if (!StringUtils.isEmpty(compressionStatus)) {
			isCompressed = Boolean.parseBoolean(compressionStatus);
		}
		syncFileElement.setExists(Boolean.valueOf(headerMap.get("is-exists")));
		syncFileElement.setFolder(Boolean.valueOf(headerMap.get("is-folder")));
		syncFileElement.setMd5checksum(headerMap.get("fileMD5"));
		syncFileElement.setSize(headerMap.get("file-size"));
		String fileModifiedTimestamp = headerMap.get("modified");
		syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
		syncFileElement.setUserName(bluKryptElement.getUserName());
		syncFileElement.setGatewayName(bluKryptElement.getGatewayName());
		int miniCloudId = 0;
		String deviceUUID = headerMap.get("deviceUUID");
		Cloud cloud = utilService.getCloud(cloudId);

		FileRevision revision = null;
		try {
			revision = syncUploadService.insertSyncEntryForFile(cloudId, bluKryptElement.getCloudName(), cloud, syncFileElement, miniCloudId,
					deviceUUID, isCompressed);
		} catch (Exception e) {
			logger.trace(e+"");
			logger.error("Exception While Inserting Entry For Sync :" + e.getMessage());
		}
		return revision;
	}

	/**
	 * Request-parameter version used by the single-part and chunk routes; compression is always
	 * false here, and the same "modified" rule applies.
	 */
	private FileRevision insertEntryForSync(final int cloudId, final HttpServletRequest request,
			final BluKryptElement bluKryptElement) {
		SyncFileElement syncFileElement = new SyncFileElement();
		syncFileElement.setFileName(request.getParameter("file-name"));
		syncFileElement.setMetaData(request.getParameter("meta-data"));
		syncFileElement.setFileCompletePath(request.getParameter("file-path"));
		syncFileElement.setExists(Boolean.valueOf(request.getParameter("is-exists")));
		syncFileElement.setFolder(Boolean.valueOf(request.getParameter("is-folder")));
		syncFileElement.setMd5checksum(request.getParameter("fileMD5"));
		syncFileElement.setSize(request.getParameter("file-size"));
		String fileModifiedTimestamp = request.getParameter("modified");
		syncFileElement.setLastModifiedTimestamp(Long.valueOf(fileModifiedTimestamp));
		syncFileElement.setUserName(bluKryptElement.getUserName());
		int miniCloudId = 0;
		String deviceUUID = request.getParameter("deviceUUID");
		Cloud cloud = utilService.getCloud(cloudId);
		
		FileRevision revision = null;
		boolean isCompressed = false;
		try {
			revision = syncUploadService.insertSyncEntryForFile(cloudId, bluKryptElement.getCloudName(), cloud,
					syncFileElement, miniCloudId, deviceUUID, isCompressed);
		} catch (Exception e) {
			logger.trace(e+"");
			logger.error("Exception While Inserting Entry For Sync :" + e.getMessage());
		}
		return revision;
	}

	/**
	 * Registers a portal upload with the remote paracloud service by POSTing the metadata as
	 * multipart form parts, then reads the syncRevisionId and isFileUnderMiniCloud response
	 * headers. Returns the revision header value with "-" and the flag appended, or null if any
	 * exception occurs.
	 */
	private String insertEntryForSyncUsingHeaderVals(HttpServletRequest request, String cloudName, String userName, String maxVersionsToKeep) {

		String fileSize = request.getHeader("file-size");
		logger.debug("INSIDEinsert for sync ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName
				+ "/sync/portal/blukrypt/upload";
		HttpPost httpPost = new HttpPost(url);
		String syncRevisionId = null;
		try {
			// Multipart/form encoded data holder
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("token", new StringBody(request.getHeader("token")));
			entity.addPart("file-size", new StringBody(fileSize));
			entity.addPart("file-name", new StringBody(request.getHeader("file-name")));
			entity.addPart("file-path", new StringBody(request.getHeader("file-path")));
			entity.addPart("is-exists", new StringBody(request.getHeader("is-exists")));
			entity.addPart("is-folder", new StringBody(request.getHeader("is-folder")));
			entity.addPart("fileMD5", new StringBody(request.getHeader("fileMD5")));
			logger.debug(" FILE SIZE................... " + request.getHeader("file-size"));
			entity.addPart("file-size", new StringBody(request.getHeader("file-size")));
			entity.addPart("is-base-folder", new StringBody(request.getHeader("is-base-folder")));
			String deviceUUID = getValue(request, "deviceUUID");
			// Parameter or header deviceUUID, otherwise Portal, matching the default used by the
			// portal upload.
			if(deviceUUID != null){
				entity.addPart("deviceUUID", new StringBody(deviceUUID));
			}else{
				entity.addPart("deviceUUID", new StringBody(PORTAL));
			}
			entity.addPart("maxVersions", new StringBody(maxVersionsToKeep));
			entity.addPart("userName", new StringBody(userName));
			String gatewayName = getValue(request, "gatewayName");
			entity.addPart("gatewayName", new StringBody(gatewayName));
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();
			boolean isFileUnderMC = false;
			// If a header appears more than once, the last occurrence wins.
			for (Header header : headerarr) {
				if ("syncRevisionId".equals(header.getName())) {
					syncRevisionId = header.getValue();
					logger.debug("Recieved sync revision Id for file ..... " + syncRevisionId);
				}
				if ("isFileUnderMiniCloud".equals(header.getName())) {
					isFileUnderMC = Boolean.parseBoolean(header.getValue());
				}
			}
			// With no syncRevisionId header, string concatenation of null yields "null-false".
			syncRevisionId = syncRevisionId + "-" + isFileUnderMC; 
		} catch (Exception e) {
			logger.trace(e+"");
			logger.error("Exception When Inserting Entry For Sync Using Header Values :" + e.getMessage());
		} finally {
			// The connection is released and the client's connection manager shut down on every
			// call, so the client is not reused after this method.
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		return syncRevisionId;
	}

	/**
	 * Asks the remote service whether the user's storage limit would be reached, POSTing token and
	 * file-size from request parameters. The answer comes from the isUserStorageLimitReached
	 * response header; a missing header or any error yields false.
	 */
	private boolean checkIfUserStorageLimitReached(final HttpServletRequest request, String cloudName, String userName) {
		logger.debug("checkIfUserStorageLimitReached for backup ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName
				+ "/userStorage/limitReached/" + userName + "/";
		HttpPost httpPost = new HttpPost(url);
		boolean isUserStorageLimitReached = false;
		try {
			// Multipart/form encoded data holder
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			String fileSize = request.getParameter("file-size");
			entity.addPart("token", new StringBody(request.getParameter("token")));
			entity.addPart("file-size", new StringBody(fileSize));
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr = response.getAllHeaders();
			for (Header header : headerarr) {
				if ("isUserStorageLimitReached".equals(header.getName())) {
					logger.debug("Recieved isUserStorageLimitReached for file ..... " + header.getValue());
					isUserStorageLimitReached = Boolean.parseBoolean(header.getValue());
				}
			}
		} catch (Exception e) {
			logger.trace(e+"");
			logger.error("Exception While Checking User Storage Limit :" + e.getMessage());
		} finally {
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		return isUserStorageLimitReached;
	}

	/**
	 * Builds the index entry for one stored file: present, not a folder, status ACTIVE, and
	 * last-modified set to the current time in epoch millis as text rather than the file's own
	 * modified time.
	 */
	protected SearchIndex formSearchIndex(int cloudId, BluKryptElement bluKryptElement, ObjectId consId,
			boolean isFileUnderMC, String fsPath) {
		SearchIndex searchIndex = new SearchIndex();
		searchIndex.setCloudId(cloudId);
		searchIndex.setConsolidatedImageId(consId);
		searchIndex.setPresent(true);
		searchIndex.setCloudName(bluKryptElement.getCloudName());
		searchIndex.setAbstractFolderUrl(bluKryptElement.getFileCompletePath());
		searchIndex.setFileName(bluKryptElement.getFileName());
		searchIndex.setFolder(false);
		searchIndex.setSize(String.valueOf(bluKryptElement.getFileSize()));
		searchIndex.setLastModifiedTime(String.valueOf(System.currentTimeMillis()));
		searchIndex.setFsPath(fsPath);
		searchIndex.setMiniCloud(isFileUnderMC);
		searchIndex.setUserName(bluKryptElement.getUserName());
		searchIndex.setStatus("ACTIVE");	
		return searchIndex;
	}

	/**
	 * Storage-relative path: a day-month-year folder, the separator, then epoch millis followed
	 * directly by the md5 with no separator. Example: millis 1000 and md5 "ab" end in "1000ab".
	 * The millis part makes calls in different milliseconds give different paths for the same
	 * checksum.
	 */
	public static String getFsPath(String md5) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
		Date date = new Date();
		String baseFolder = sdfDate.format(date) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + String.valueOf(date.getTime());
		return baseFolder + md5;
	}

	/**
	 * Fixed mount layout, e.g. cloud "c1" gives "/mnt/c1/f/"; the cloud name is inserted as given.
	 */
	public static String getPropertyFileValueParabluFolderBasePath(String cloudName) {
		return "/mnt/" + cloudName + "/f/";
	}

	/**
	 * Copies the stream into the file in 4096-byte blocks, creating the file if missing and
	 * feeding each block into an MD5 digest. Errors are logged, not thrown, and the input stream
	 * is left open for the caller.
	 */
	protected void tranferFileFromStream(InputStream inputStream, File intermediateFile) {
		byte[] buffer = new byte[4096];
		FileOutputStream outstream = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			intermediateFile.createNewFile();
			logger.debug(intermediateFile.length() + "  tranferFileFromStream  ................ "
					+ intermediateFile.getPath());
			outstream = new FileOutputStream(intermediateFile);
			for (int bytesRead; (bytesRead = inputStream.read(buffer)) != -1;) {
				outstream.write(buffer, 0, bytesRead);
				md.update(buffer, 0, bytesRead);
			}
			outstream.close();
			logger.debug(intermediateFile.length() + " after  tranferFileFromStream  ................ ");
		} catch (Exception e) {
			logger.trace(e+"");
			logger.error("Exception While Transfering File From Stream :" + e.getMessage());
		}
	}

	/**
	 * Batch upload: the raw body is multipart with the boundary "--PARABLUEOF", and each part is
	 * handed to upload() in order. Reads go through a 10 KB buffer into a MultipartStream with a
	 * 4096-byte buffer.
	 */
	@RequestMapping(value = "/sync/upload/files/all", method = RequestMethod.POST)
	public void uploadMultiPartFiles(final HttpServletRequest request, final HttpServletResponse httpResponse) {
		logger.debug("Start multipart file.........");
		InputStream in = null;
		String boundary = "--PARABLUEOF";
		byte[] boundaryBytes = boundary.getBytes();
		try {
			in = new BufferedInputStream(request.getInputStream(), 10240);
			logger.debug("file stream ........." + in);
			MultipartStream multipartStream = new MultipartStream(in, boundaryBytes, 4096);
			// false means no opening boundary was found, so no part is processed and the status is
			// left as the container's default.
			boolean nextPart = multipartStream.skipPreamble();
			logger.debug(" nextpart ...... " + nextPart + "<<<<<<<<<");
			int i = 1;
			boolean isSyncRecorded = false;
			while (nextPart) {
				String header = multipartStream.readHeaders();
				logger.debug(header + " header:" + i);
				Map<String, String> headerMap = parseHeader(header);
				// Recorded sync only once for the first chunk
				if (!isSyncRecorded) {
					isSyncRecorded = true;
				}
				// Each part starts from 500 and upload() overwrites it; since all parts share one
				// response, the client sees the status set for the last part processed.
				httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				upload(headerMap, multipartStream, httpResponse, i);
				// true when another part follows, false after the closing boundary.
				nextPart = multipartStream.readBoundary();
				i++;
			}
		} catch (Exception e) {
			// A stream error ends the loop; parts already handled keep their effects.
			closeInputStreamIfExists(request);
			logger.trace(e+"");
			logger.error("Exception When Uploading Multipart Files :" + e.getMessage());
		}
		logger.debug("End multipart file.........");
	}

	/**
	 * Handles one part: headers give the metadata, and the body is Base64 text written to a temp
	 * file under the sync path, then decoded while read. A part is a whole file, one chunk of a
	 * file, or, when both flags are false, a manifest listing chunk names. Only whole-file and
	 * manifest parts create a revision, FileInfo and search index; chunk parts stop after storing
	 * content.
	 */
	private void upload(Map<String, String> headerMap, MultipartStream multipartStream,
			final HttpServletResponse httpResponse, int uploadCount) {
		String syncRevisionId = "";
		String consolidatedImageId = "";
		int cloudId = 1;
		try {
			final BluKryptElement bluKryptElement = getBluKryptElementValues(headerMap);
			String fileSizeInString = headerMap.get("file-size");

			String chunkFilechecksum = headerMap.get("chunkFileMD5");
			String chunkFileName = headerMap.get("chunkFileName");
			String batchId = headerMap.get("backupBatchId");

			// Defaults are isAChunkFile false and isNormalFile true, so a part with neither header
			// is a whole file.
			String isChunkOfAFile = "false";
			String checkSum = headerMap.get("fileMD5");
			String prevBackupId = headerMap.get("prevBackupId");

			String isNormalFile = "true";

			if (headerMap.get("isAChunkFile") != null) {
				isChunkOfAFile = headerMap.get("isAChunkFile");
			}
			if (headerMap.get("isNormalFile") != null) {
				isNormalFile = headerMap.get("isNormalFile");
			}

			logger.debug("@@@before calling check machine storage......");
			boolean isMachineStorageReached = checkMachineStorage(fileSizeInString);
			if (isMachineStorageReached) {
				httpResponse.setStatus(507);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}

			String cloudName = bluKryptElement.getCloudName();
			String fileName = bluKryptElement.getFileName();

			logger.debug("$$$$$$before checking user storage$$$$$");
			// file-size is parsed again with Long.parseLong, so a missing value gives 500.
			// Example: 1,500,000 bytes becomes 1.43 MB for the quota check.
			double fileSizeInMb = getSizeinMb(Long.parseLong(headerMap.get("file-size")));
			logger.debug("$$$$$$ fileSizeInMb $$$$$$"+fileSizeInMb);
			boolean isUserStorageLimitReached = utilService.isSyncUserStorageLimitReached(1,
					fileSizeInMb, bluKryptElement.getUserName(), cloudName);
			if (isUserStorageLimitReached) {
				httpResponse.setStatus(449);
				logger.error(bluKryptElement.getUserName() + USER_STORAGE_LIMIT_REACHED);
				return;
			}

			// Temp location is sync base + deviceUUID + "/" + backupBatchId + "/" + file name,
			// checked to stay inside the base.
			File tempFilePath = createFileInSyncPath(headerMap, cloudName, fileName);

			try (OutputStream restoreFileOutput = new FileOutputStream(tempFilePath)) {
				// The whole body is read here, which must happen before readBoundary can move the
				// shared stream to the next part.
				multipartStream.readBodyData(restoreFileOutput);
				restoreFileOutput.flush();
			}

			// false selects decoding, so stored content and manifest text are the decoded bytes.
			Base64InputStream stream = new Base64InputStream(new FileInputStream(tempFilePath), false);

			ChunkFileElement chunkFileElement = new ChunkFileElement();
			List<String> list = new ArrayList<>();
			list.add(checkSum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(bluKryptElement.getFileCompletePath());
			chunkFileElement.setFileName(checkSum);
			chunkFileElement.setMd5checksum(checkSum);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());

			final String fsPath = getFsPath(checkSum);
			final String indexPath = getPropertyFileValueParabluFolderBasePath(bluKryptElement.getCloudName()) + "ParaBlu"
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fsPath;

			// Example: isAChunkFile "true" stores the body as a chunk under the chunk checksum and
			// name; both flags "false" treat it as a manifest.
			if (Boolean.parseBoolean(isChunkOfAFile) || Boolean.parseBoolean(isNormalFile)) {
				chunkFileElement = createChunkFileElement(bluKryptElement, chunkFilechecksum, chunkFileName,
						checkSum, list);
				uploadFile(bluKryptElement, stream, chunkFileElement, indexPath, batchId);
			} else {
				list.clear();
				StringWriter writer = new StringWriter();
				IOUtils.copy(stream, writer);
				stream.close();
				String chunkList = writer.toString();
				// A manifest "c1,c2" replaces the list with [c1, c2], which becomes the chunk list
				// in FileInfo.
				list = new ArrayList<>(Arrays.asList(chunkList.split(",")));
			}
			// The temp file is removed once consumed; the delete result is not checked.
			tempFilePath.delete();
			httpResponse.setStatus(HttpStatus.SC_OK);
			if (CollectionUtils.isEmpty(list)) {
				list.add(checkSum);
			}

			logger.debug("  Before insertEntryForSync ..." + bluKryptElement.getFilePath());
			// Chunk parts end here with 200; the revision is created only when the whole-file or
			// manifest part arrives.
			if (Boolean.parseBoolean(isChunkOfAFile)) {
				logger.debug("$$$$$$$$$$$Inside a chunk file upload so return>>>>>>>>");
				return;
			}
			// Cloud id 1; a null revision throws on getId and gives 500.
			final FileRevision revision = insertEntryForSync(cloudId, headerMap, bluKryptElement);
			syncRevisionId = revision.getId().toString();
			ConsolidatedImage consolidatedImage = revision.getConsolidatedImage();
			consolidatedImageId = consolidatedImage.getId().toString();
			logger.debug(consolidatedImageId + AFTER_INSERT_ENTRY_FOR_SYNC + syncRevisionId);
			if (syncRevisionId != null) {
				FileInfo fileInfo = getFileInfo(bluKryptElement, syncRevisionId, prevBackupId, list);
				fileInfo.setSize(bluKryptElement.getFileSize());
				fileInfo.setMd5(checkSum);
				fileInfo.setBatchId(batchId);
				// The compression flag comes from the revision, which took it from the
				// isCompressed header.
				fileInfo.setCompressed(revision.isCompressed());
				uploadService.saveFileInfoForSync(bluKryptElement.getCloudName(), bluKryptElement.getGatewayName(),
						fileInfo);
				httpResponse.setStatus(HttpStatus.SC_OK);
			} else {
				logger.error(UNABLE_TO_GET_BACKUPID_FROM_EBMS);
				httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}

			SearchIndex index = formSearchIndex(1, bluKryptElement, consolidatedImage.getId(),
					consolidatedImage.isMiniCloud(), fsPath);
			utilService.addFileToTable(index, bluKryptElement.getCloudName());
			logger.debug(END_OF_ADD_SEARCH_INDEX);
		}catch (UncategorizedJmsException jmsException) {
			logger.error(" JMSException connection refused exception upload ....... " + syncRevisionId);
			logger.trace(jmsException+"");
			utilService.deleteRevision(cloudId, syncRevisionId, consolidatedImageId);
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} catch (Exception e) {
			httpResponse.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			logger.trace(e+"");
			logger.error(ERROR_WHILE_WRITE_CHUNK_FILES + e.getMessage());
		}
		logger.debug(END_OF_SAVE_TO_ONE_DRIVE);
	}

	/**
	 * Bytes to KB rounded up, then MB rounded to two decimals: 1,500,000 gives 1465 KB, 1.43066
	 * MB, "1.43". Locale.ROOT keeps "." as decimal separator, so parseDouble accepts the formatted
	 * text.
	 */
	private double getSizeinMb(long size){
		long filesizeInKB = (long) Math.ceil(size / 1024.0);
		double sizeInMb = (filesizeInKB/1024.0);
		logger.debug("$$$$$$Size----$$$$$"+sizeInMb);
		DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		return Double.parseDouble(dec.format(sizeInMb));
	}
	
	/**
	 * Builds and creates the temp file. Directory and file are both checked with
	 * ensureWithinFolder before mkdirs and createNewFile, so a deviceUUID, batch id or file name
	 * that resolves outside the base throws IOException and nothing is created. An existing file
	 * is reused and the caller's FileOutputStream truncates it.
	 */
	private File createFileInSyncPath(Map<String, String> headerMap, String cloudName, String fileName)
			throws IOException {
		String batchId = headerMap.get("backupBatchId");
		String syncUploadBasePath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName);
		String deviceTempPath = syncUploadBasePath
				+ headerMap.get("deviceUUID") + "/" + batchId;
		File uploadSyncPath = new File(deviceTempPath);
		ensureWithinFolder(new File(syncUploadBasePath), uploadSyncPath);
		uploadSyncPath.mkdirs();
		String filePath = uploadSyncPath + "/" + fileName;
		logger.debug(" *******************" + filePath);
		File tempFilePath = new File(filePath);
		ensureWithinFolder(uploadSyncPath, tempFilePath);
		if (!tempFilePath.exists()) {
			tempFilePath.createNewFile();
		}
		return tempFilePath;
	}

	/**
	 * Compares canonical paths so ".." and links are resolved first. Example with base /u: /u/d/f
	 * passes; /u/../x resolves to /x and throws; /u2/f throws because the prefix is "/u/" with the
	 * separator appended, not "/u".
	 */
	static void ensureWithinFolder(File baseFolder, File target) throws IOException {
		String basePath = baseFolder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Path is outside of the upload folder: " + targetPath);
		}
	}

	/**
	 * Builds the chunk descriptor, defaulting name and md5 to the whole-file checksum; an empty
	 * list first gets that checksum. With a chunk checksum present, md5 becomes that checksum and
	 * name and path become the chunk name, the list unchanged. Example: fileMD5 F, chunkFileMD5 C,
	 * chunkFileName n1 give md5 C, name n1, path n1, chunks [F].
	 */
	private ChunkFileElement createChunkFileElement(BluKryptElement bluKryptElement, String chunkFilechecksum,
			String chunkFileName, String checkSum, List<String> list) {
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
		if (!StringUtils.isEmpty(chunkFilechecksum)) {
			chunkFileElement.setMd5checksum(chunkFilechecksum);
			chunkFileElement.setFileChunks(list);
			chunkFileElement.setFileCompletePath(chunkFileName);
			chunkFileElement.setFileName(chunkFileName);
			chunkFileElement.setDeviceUUID(bluKryptElement.getDeviceUUID());
		}
		return chunkFileElement;
	}

	/**
	 * A non-empty request parameter wins; otherwise the header value is returned, which may be
	 * null.
	 */
	private static String getValue(HttpServletRequest request, String paramValue) {
		if (!StringUtils.isEmpty(request.getParameter(paramValue))) {
			return request.getParameter(paramValue);
		}
		return request.getHeader(paramValue);
	}
}
