/*
 * Chunked uploads for backup, sync, PFT and portal sync all follow the same first steps. The
 * client's file path is converted to its server form for the given OS type and written back into
 * the element. The stream goes to an inherited upload routine and is then closed quietly whatever
 * happened. Upload failures are logged and swallowed, not thrown, so callers always get a result.
 * Most variants then tell the client which chunk to send next: the first name in the element's
 * chunk list, optionally after removing names already present as files in a per-device temp
 * folder, or "-1" when none is left.
 */
package com.pg.service.impl;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ChunkableUploadService;
import com.pg.sync.service.SyncUploadService;
import com.pg.util.FileUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class ChunkableUploadServiceImpl extends BaseUploadService implements
		ChunkableUploadService {
	private Logger logger = LoggerFactory
			.getLogger(ChunkableUploadServiceImpl.class);

	@Autowired
	private SyncUploadService syncUploadService;

	private static final String CHUNK = "chunk";

	private static final String INSIDE_UPLOAD_CHUNKABLE_FILE = "@@@@ Inside upload chunkable file ";
	private static final String EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP = " Exception inside uploadChunkableFileToBackUp for file  ";
	private static final String IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC = "@@@@ Inside upload uploadChunkableFileForSync file ";
	private static final String COMPLETE_PATH = "COMPLETE PATH...............";

	/**
	 * Backup upload that reports the next chunk from the element's own list: its first entry, or
	 * "-1" when the list is null or empty. Files on disk are not compared here, so chunks [a, b]
	 * give "a" whatever is already stored. size and sourceFilePath are not read.
	 */
	public String uploadChunkableFileToBackUp(String cloudName,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			long size, String osType, String sourceFilePath,
			boolean isPortalUpload, String batchId) {

		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		// The converted path replaces the one in fileElement, so the upload routine and the caller
		// both see the server form afterwards.
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, fileInputStream, fileElement,
					isPortalUpload, batchId);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
		} finally {
			// The stream is closed on success and failure alike, so callers must not read from it
			// after this call.
			IOUtils.closeQuietly(fileInputStream);
		}

		String intermediateUploadFolder = PCHelperConstant
				.getMntTempChunkPath() + fileElement.getDeviceUUID();

		FileUtils.getExistingFileNamesForGivenPath(intermediateUploadFolder);

		List<String> fileChunks = fileElement.getFileChunks();
		if (!CollectionUtils.isEmpty(fileChunks))
			nextChunkName = fileChunks.get(0);
		return nextChunkName;
	}

	/**
	 * Same flow as the overload above, with isPortalUpload fixed to false. The next chunk is the
	 * first listed name not already present as a file in the temp chunk root plus the device UUID.
	 */
	public String uploadChunkableFileToBackUp(String cloudName,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			long size, String osType, String sourceFilePath, String batchId) {

		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, fileInputStream, fileElement, false, batchId);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}

		String intermediateUploadFolder = PCHelperConstant
				.getMntTempChunkPath() + fileElement.getDeviceUUID();
		List<String> areadyUploadedChunks = FileUtils
				.getExistingFileNamesForGivenPath(intermediateUploadFolder);
		List<String> fileChunks = fileElement.getFileChunks();
		// Example: chunks [c1, c2, c3] with c1 and c2 already on disk leave [c3], so "c3" is
		// returned. If every chunk is present the list is empty and "-1" is returned.
		fileChunks.removeAll(areadyUploadedChunks);
		if (!CollectionUtils.isEmpty(fileChunks))
			nextChunkName = fileChunks.get(0);

		return nextChunkName;
	}

	/**
	 * Sync variant: the OS type comes from bluKryptElement and the upload goes through
	 * uploadSyncFile with indexPath. Chunks on disk are looked up in the default sync upload path
	 * for cloudName, plus the device UUID, the separator and "chunk".
	 */
	public String uploadChunkableFileForSync(String cloudName,
			BluKryptElement bluKryptElement,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			boolean isPortalUpload, String indexPath) {

		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			uploadSyncFile(cloudName, fileInputStream, fileElement,
					isPortalUpload, indexPath);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());

		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}

		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileElement.getDeviceUUID();

		createFoldersForUpload(deviceTempPath);
		String intermediateUploadFolder = deviceTempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
		List<String> areadyUploadedChunks = FileUtils
				.getExistingFileNamesForGivenPath(intermediateUploadFolder);
		List<String> fileChunks = fileElement.getFileChunks();
		fileChunks.removeAll(areadyUploadedChunks);
		if (!CollectionUtils.isEmpty(fileChunks))
			nextChunkName = fileChunks.get(0);

		return nextChunkName;
	}

	/**
	 * Like the sync variant above, but batchId is passed to uploadSyncFile and, when set, adds a
	 * folder level. For example, sync path "/s/", UUID "d1" and batch "b7" give "/s/d1/b7/chunk",
	 * taking the separator as "/".
	 */
	private String uploadChunkableFileForSyncWithBatchID(String cloudName,
			BluKryptElement bluKryptElement,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			boolean isPortalUpload, String indexPath, String batchId) {
		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			uploadSyncFile(cloudName, fileInputStream, fileElement,
					isPortalUpload, indexPath, batchId);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());

		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}

		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileElement.getDeviceUUID();

		// A null or empty batchId keeps the plain device folder, the same layout the variant
		// without a batch id uses.
		if (!StringUtils.isEmpty(batchId)) {
			deviceTempPath = PCHelperConstant
					.getPropertyFileValueDefaultSyncUploadPath(cloudName)
					+ fileElement.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}

		createFoldersForUpload(deviceTempPath);
		String intermediateUploadFolder = deviceTempPath
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
		List<String> areadyUploadedChunks = FileUtils
				.getExistingFileNamesForGivenPath(intermediateUploadFolder);
		List<String> fileChunks = fileElement.getFileChunks();
		fileChunks.removeAll(areadyUploadedChunks);
		if (!CollectionUtils.isEmpty(fileChunks))
			nextChunkName = fileChunks.get(0);

		return nextChunkName;
	}

	/**
	 * Converts the path as the upload methods do, then returns the result of cancelUploadSyncFile,
	 * or false if any step throws. It takes no stream, so nothing is closed.
	 */
	public boolean cancelSyncFileUpload(String cloudName,
			BluKryptElement bluKryptElement, ChunkFileElement fileElement,
			String indexPath) {
		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());

		boolean success = true;
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			success = cancelUploadSyncFile(cloudName, fileElement, indexPath);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
			success = false;
		}

		return success;
	}

	/**
	 * Passes a null indexPath to the full sync variant.
	 */
	public String uploadChunkableFileForSync(String cloudName,
			BluKryptElement bluKryptElement,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			boolean isPortalUpload) {
		return uploadChunkableFileForSync(cloudName, bluKryptElement,
				fileInputStream, fileElement, isPortalUpload, null);
	}

	/**
	 * The cloud name is read from bluKryptElement and isPortalUpload is always false.
	 */
	public String uploadChunkableFileForSync(BluKryptElement bluKryptElement,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			String indexPath, String batchId) {
		return uploadChunkableFileForSyncWithBatchID(
				bluKryptElement.getCloudName(), bluKryptElement,
				fileInputStream, fileElement, false, indexPath, batchId);
	}

	/**
	 * The batch id passed to uploadFile is null, and folders are created under the default
	 * non-sync upload path for cloudName plus the device UUID. The next chunk is the first listed
	 * name with no check against files on disk, or "-1" for a null or empty list.
	 */
	public String uploadChunkableFileToBackUpForPFT(String cloudName,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			long size, String osType, String sourceFilePath,
			boolean isPortalUpload) {
		logger.debug(INSIDE_UPLOAD_CHUNKABLE_FILE + fileElement.getFileName());
		String nextChunkName = "-1";
		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(), osType);
			fileElement.setFileCompletePath(convertedPath);
			uploadFile(cloudName, fileInputStream, fileElement,
					isPortalUpload, null);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}

		String deviceTempPath = PCHelperConstant
				.getPropertyFileValueDefaultUploadPath(cloudName)
				+ fileElement.getDeviceUUID();

		createFoldersForUpload(deviceTempPath);

		List<String> fileChunks = fileElement.getFileChunks();
		if (!CollectionUtils.isEmpty(fileChunks))
			nextChunkName = fileChunks.get(0);
		return nextChunkName;
	}

	/**
	 * Returns the list produced by uploadSyncFileForPortal instead of a single next chunk name,
	 * using chunk details fetched for the cloud and the element's user. On any exception it
	 * returns the empty list created at the start, and the stream is closed in the finally block
	 * either way.
	 */
	@SuppressWarnings("null")
	public List<String> uploadChunkableFileForSyncPortal(String cloudName,
			BluKryptElement bluKryptElement,
			java.io.InputStream fileInputStream, ChunkFileElement fileElement,
			boolean isPortalUpload, String indexPath) {

		logger.debug(IN_UPLOAD_CHUNKABLE_FILE_FOR_SYNC + fileElement.getFileName());
		List<String> chunkFiles = new ArrayList<String>();

		try {
			String convertedPath = convertToServerPath(
					fileElement.getFileCompletePath(),
					bluKryptElement.getOsType());
			fileElement.setFileCompletePath(convertedPath);
			logger.debug(bluKryptElement.getFilePath() + COMPLETE_PATH
					+ convertedPath);
			// Get chunk size for sync
			int[] chunkDetails = syncUploadService.getChunkSizeForSyncUser(1,
					cloudName, bluKryptElement.getUserName());

			chunkFiles = uploadSyncFileForPortal(chunkDetails, cloudName,
					fileInputStream, fileElement, indexPath,
					bluKryptElement.getUserName());

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(EXCEPTION_IN_UPLOADCHUNKABLEFILE_TO_BACKUP
					+ fileElement.getFileName(), e.getMessage());
			return chunkFiles;
		} finally {
			IOUtils.closeQuietly(fileInputStream);
		}

		return chunkFiles;
	}

}
