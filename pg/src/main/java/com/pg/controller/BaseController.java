package com.pg.controller;

import com.pg.domain.FileInfo;
import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;
import com.pg.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Request parsing shared by the upload controllers: the agent's upload values, the part headers
 * of a multipart stream and the FileInfo handed on for the cloud upload.
 */
public abstract class BaseController {

	private static final Logger logger = LoggerFactory.getLogger(BaseController.class);

	private static final String DEFAULT_OS_TYPE = "Windows";

	private static final String USER_NAME = "userName";
	private static final String CLOUD_NAME = "cloudName";
	private static final String GATEWAY_NAME = "gatewayName";
	private static final String FILE_NAME = "file-name";
	private static final String FILE_PATH = "file-path";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String OS_TYPE = "osType";
	private static final String FILE_SIZE = "file-size";
	private static final String MAX_VERSIONS = "maxVersions";
	private static final String FILE_CHUNK_NAMES = "fileChunkNames";
	private static final String CHUNK_FILE_NAME = "chunkFileName";
	private static final String CHUNK_FILE_MD5 = "chunkFileMD5";
	private static final String FILE_PART = "file";

	/**
	 * The upload values of the request. Each key is read from the request parameter, or from the
	 * header of the same name when the parameter is empty (the portal sends headers). The OS type
	 * is "Windows" when absent, and the size 0 when absent or not a number.
	 */
	protected BluKryptElement getBluKryptElementValues(HttpServletRequest request) {
		BluKryptElement element = new BluKryptElement();
		element.setUserName(getRequestValue(request, USER_NAME));
		element.setCloudName(getRequestValue(request, CLOUD_NAME));
		element.setGatewayName(getRequestValue(request, GATEWAY_NAME));
		element.setFileName(getRequestValue(request, FILE_NAME));
		element.setFileCompletePath(getRequestValue(request, FILE_PATH));
		element.setFilePath(getRequestValue(request, FILE_PATH));
		element.setDeviceUUID(getRequestValue(request, DEVICE_UUID));
		element.setOsType(StringUtils.defaultIfEmpty(getRequestValue(request, OS_TYPE), DEFAULT_OS_TYPE));
		element.setFileSize(parseSize(getRequestValue(request, FILE_SIZE)));
		element.setVersionsToKeep(getRequestValue(request, MAX_VERSIONS));
		return element;
	}

	/** The same values as {@link #getBluKryptElementValues(HttpServletRequest)}, from part headers. */
	protected BluKryptElement getBluKryptElementValues(Map<String, String> headerMap) {
		BluKryptElement element = new BluKryptElement();
		element.setUserName(headerMap.get(USER_NAME));
		element.setCloudName(headerMap.get(CLOUD_NAME));
		element.setGatewayName(headerMap.get(GATEWAY_NAME));
		element.setFileName(headerMap.get(FILE_NAME));
		element.setFileCompletePath(headerMap.get(FILE_PATH));
		element.setFilePath(headerMap.get(FILE_PATH));
		element.setDeviceUUID(headerMap.get(DEVICE_UUID));
		element.setOsType(StringUtils.defaultIfEmpty(headerMap.get(OS_TYPE), DEFAULT_OS_TYPE));
		element.setFileSize(parseSize(headerMap.get(FILE_SIZE)));
		element.setVersionsToKeep(headerMap.get(MAX_VERSIONS));
		return element;
	}

	/**
	 * The FileInfo queued for the cloud upload. The chunk list is copied: callers go on using
	 * the list they passed after changing the FileInfo's own.
	 */
	protected FileInfo getFileInfo(BluKryptElement bluKryptElement, String backupId, String prevBackupId,
			List<String> chunkNames) {
		return newFileInfo(bluKryptElement.getFileName(), backupId, prevBackupId, bluKryptElement.getFileCompletePath(),
				bluKryptElement.getDeviceUUID(), chunkNames, bluKryptElement.getUserName());
	}

	/** As {@link #getFileInfo(BluKryptElement, String, String, List)}, from single request values. */
	protected FileInfo getFileInfo(String fileName, String backupId, String sourceFilePath, String deviceUUID,
			String osType, List<String> chunkNames, String userName) {
		logger.debug("File info for " + fileName + " from a " + osType + " device");
		return newFileInfo(fileName, backupId, null, sourceFilePath, deviceUUID, chunkNames, userName);
	}

	/**
	 * A FileInfo for a file whose content duplicates the backup dedupifiedBackupId. The chunk
	 * names, MD5, size and device come from parentFileInfo when it is not null.
	 */
	protected FileInfo updateDedupifiedBackup(String fileName, String fileCompletePath, String dedupifiedBackupId,
			FileInfo parentFileInfo) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileName(fileName);
		fileInfo.setFilePath(fileCompletePath);
		fileInfo.setDedupBackupId(dedupifiedBackupId);
		if (parentFileInfo != null) {
			fileInfo.setChunkFiles(copyOf(parentFileInfo.getChunkFiles()));
			fileInfo.setMd5(parentFileInfo.getMd5());
			fileInfo.setSize(parentFileInfo.getSize());
			fileInfo.setDeviceUUID(parentFileInfo.getDeviceUUID());
		}
		return fileInfo;
	}

	/**
	 * The headers of one multipart part ("Name: value" lines) as a mutable map. Each line is split
	 * at its first ':' and both sides are trimmed; blank lines and lines without ':' are skipped.
	 */
	protected Map<String, String> parseHeader(String header) {
		Map<String, String> headerMap = new HashMap<String, String>();
		if (header == null) {
			return headerMap;
		}
		for (String line : header.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (StringUtils.isBlank(line) || colon < 0) {
				continue;
			}
			headerMap.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return headerMap;
	}

	/** Closes the request's input stream, and the stream of its "file" part if any, ignoring errors. */
	protected void closeInputStreamIfExists(HttpServletRequest request) {
		try {
			if (request instanceof MultipartHttpServletRequest) {
				MultipartFile file = ((MultipartHttpServletRequest) request).getFile(FILE_PART);
				if (file != null) {
					closeQuietly(file.getInputStream());
				}
			}
			closeQuietly(request.getInputStream());
		} catch (IOException | IllegalStateException e) {
			logger.debug("Unable to close the request stream: " + e.getMessage());
		}
	}

	/**
	 * The chunk sent with a chunk upload: its own name (chunkFileName) and MD5 (chunkFileMD5),
	 * the device, the folder path and all chunk names of the file, in a mutable list. Each key is
	 * read from the parameter, or from the header when the parameter is empty.
	 */
	protected ChunkFileElement getChunkFileElementFromRequestHeader(HttpServletRequest request) {
		ChunkFileElement chunkFileElement = new ChunkFileElement();
		chunkFileElement.setDeviceUUID(getRequestValue(request, DEVICE_UUID));
		String fileChunkNames = getRequestValue(request, FILE_CHUNK_NAMES);
		List<String> chunks = new ArrayList<String>();
		if (!StringUtils.isEmpty(fileChunkNames)) {
			chunks.addAll(Arrays.asList(fileChunkNames.split(",")));
		}
		chunkFileElement.setFileChunks(chunks);
		chunkFileElement.setFileCompletePath(getRequestValue(request, FILE_PATH));
		chunkFileElement.setFileName(getRequestValue(request, CHUNK_FILE_NAME));
		chunkFileElement.setMd5checksum(getRequestValue(request, CHUNK_FILE_MD5));
		return chunkFileElement;
	}

	/** Names of the chunk files already in the folder; empty when it does not exist. */
	protected List<String> getExistingChunkFileNames(String folderPath) {
		return FileUtils.getExistingFileNamesForGivenPath(folderPath);
	}

	private static FileInfo newFileInfo(String fileName, String backupId, String prevBackupId, String filePath,
			String deviceUUID, List<String> chunkNames, String userName) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(backupId);
		fileInfo.setPrevBackupId(prevBackupId);
		fileInfo.setChunkFiles(copyOf(chunkNames));
		fileInfo.setFileName(fileName);
		fileInfo.setFilePath(filePath);
		fileInfo.setDeviceUUID(deviceUUID);
		fileInfo.setUserName(userName);
		fileInfo.setUploadedTimestamp(System.currentTimeMillis());
		return fileInfo;
	}

	private static List<String> copyOf(List<String> list) {
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	private static String getRequestValue(HttpServletRequest request, String key) {
		String value = request.getParameter(key);
		if (StringUtils.isEmpty(value)) {
			return request.getHeader(key);
		}
		return value;
	}

	private static long parseSize(String size) {
		if (StringUtils.isBlank(size)) {
			return 0L;
		}
		try {
			return Long.parseLong(size.trim());
		} catch (NumberFormatException e) {
			logger.debug("Invalid file size " + size);
			return 0L;
		}
	}

	private static void closeQuietly(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			logger.debug("Unable to close stream: " + e.getMessage());
		}
	}
}
