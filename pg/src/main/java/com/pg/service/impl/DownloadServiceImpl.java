package com.pg.service.impl;

import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudSupportService;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Restores backed-up files from the cloud's storage: each stored chunk of a BackUpImage is fetched,
 * decrypted when encryption is enabled and either joined into the file or sent on its own.
 */
public class DownloadServiceImpl implements DownloadService {

	private static final Logger logger = LoggerFactory.getLogger(DownloadServiceImpl.class);

	private static final int PAGE_SIZE = 100;
	/** Opens one part of the restore stream; the controller closes it with "\r\n----PARABLUEOF--". */
	private static final String PART_START = "\r\n----PARABLUEOF\r\n";

	private UtilService utilService;
	private CloudSupportService cloudSupportService;
	private FileEncryptionService fileEncryptionService;
	private BackUpImageDao backUpImageDao;
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	/** Receives each plain chunk of a file, in order. */
	private interface ChunkHandler {
		void handle(ChunkFile chunk, File plainChunk) throws IOException;
	}

	@Override
	public long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName, HttpServletResponse response,
			int skipValue, long count, long downloadedCount, Map<String, Long> fileVersionMap) {
		return restorePage(cloud, restoreElement, userName, response, skipValue, downloadedCount, fileVersionMap, false);
	}

	@Override
	public long restoreFilesFromCloudByChunks(Cloud cloud, RestoreElement restoreElement, String userName, HttpServletResponse response,
			int skipValue, long count, long downloadedCount, Map<String, Long> fileVersionMap) {
		return restorePage(cloud, restoreElement, userName, response, skipValue, downloadedCount, fileVersionMap, true);
	}

	@Override
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName,
			HttpServletResponse response) {
		BackUpImage image = externalStorageBackupFileDao.getBackupImageForId(1, downloadFileTO.getBackupID());
		if (image == null || !isRestorable(image)) {
			throw new ParacloudBackupException("File not found for backup id " + downloadFileTO.getBackupID(), 449);
		}
		String scratchDir = uploadPath(cloudName) + "portal/" + new ObjectId().toHexString() + "/";
		try {
			String owner = StringUtils.defaultIfEmpty(image.getUserName(), downloadFileTO.getUserName());
			String deviceUUID = image.getDevice() == null ? "" : image.getDevice().getDeviceUUID();
			File restored = restoreImage(cloud, image, scratchDir, owner, deviceUUID, backupSaltKey(), new File(scratchDir, "restored"));
			DownloadTO downloadTO = downloadTO(restored);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + headerValue(image.getFileName()).replace("\"", "") + "\"");
			response.setContentType("application/octet-stream");
			response.setContentLengthLong(restored.length());
			writeBody(response, new byte[0], restored);
			return downloadTO;
		} catch (IOException e) {
			throw restoreFailed(image, e);
		} finally {
			FileUtils.deleteQuietly(new File(scratchDir));
		}
	}

	/**
	 * Restores one file next to the device's staging folder, in download/&lt;fileName&gt;, for the client to
	 * fetch afterwards. With no backupId the newest version of the file in folderPath is taken. An empty
	 * saltKey falls back to the gateway's backup key. isBackup is not used: only backups are restored here.
	 */
	@Override
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement pciAuthorizationTokenElement, String fileName,
			String folderPath, String saltKey, String deviceUUID, String backupId, String gatewayName, boolean isBackup) {
		String cloudName = pciAuthorizationTokenElement.getCloudName();
		if (!isPlainName(fileName) || !isPlainName(deviceUUID)) {
			throw new ParacloudBackupException("File not found: invalid file name or device", 449);
		}
		Device device = StringUtils.isEmpty(backupId) ? utilService.getDeviceForUUID(1, deviceUUID) : null;
		List<BackUpImage> versions = device == null ? null : backUpImageDao.getVersions(1, cloudName, fileName, folderPath, device, false);
		BackUpImage image = !StringUtils.isEmpty(backupId) ? externalStorageBackupFileDao.getBackupImageForId(1, backupId)
				: versions == null || versions.isEmpty() ? null : versions.get(0);
		if (image == null || !isRestorable(image)) {
			throw new ParacloudBackupException("File not found: " + fileName + " " + StringUtils.defaultString(backupId), 449);
		}
		String downloadDir = uploadPath(cloudName) + deviceUUID + "/download/";
		String scratchDir = downloadDir + new ObjectId().toHexString() + "/";
		File target = new File(downloadDir, fileName);
		String key = StringUtils.isEmpty(saltKey) ? backupSaltKey() : saltKey;
		String owner = StringUtils.defaultIfEmpty(image.getUserName(), pciAuthorizationTokenElement.getUserName());
		try {
			restoreImage(utilService.getCloud(1), image, scratchDir, owner, deviceUUID, key, target);
			return downloadTO(target);
		} catch (IOException | RuntimeException e) {
			FileUtils.deleteQuietly(target);
			throw e instanceof RuntimeException ? (RuntimeException) e : restoreFailed(image, (IOException) e);
		} finally {
			FileUtils.deleteQuietly(new File(scratchDir));
		}
	}

	/**
	 * One call of the controller's restore loop. A backupId or downloadAllVersions restores in one call and
	 * returns -1. Otherwise page skipValue of the files under devicePath is restored, newest version of each
	 * path only (fileVersionMap, kept between pages, holds the paths decided): when that version is deleted or
	 * has no chunks, older ones are not sent either. Returns the running total, or -1 once a page is empty.
	 */
	private long restorePage(Cloud cloud, RestoreElement restoreElement, String userName, HttpServletResponse response,
			int skipValue, long downloadedCount, Map<String, Long> fileVersionMap, boolean byChunks) {
		String deviceUUID = restoreElement.getDeviceUUID();
		boolean validNames = isPlainName(deviceUUID) && isPlainName(restoreElement.getRestoreBatchId());
		Device device = validNames ? utilService.getDeviceForUUID(1, deviceUUID) : null;
		if (device == null) {
			throw new ParacloudBackupException("Device not found or invalid restore batch: " + deviceUUID, 449);
		}
		String scratchDir = uploadPath(restoreElement.getCloudName()) + deviceUUID + "/" + restoreElement.getRestoreBatchId() + "/";
		String saltKey = backupSaltKey();
		if (!StringUtils.isEmpty(restoreElement.getBackupId()) || restoreElement.isDownloadAllVersions()) {
			List<BackUpImage> images = StringUtils.isEmpty(restoreElement.getBackupId())
					? backUpImageDao.getVersions(1, restoreElement.getCloudName(), restoreElement.getFileName(),
							restoreElement.getDevicePath(), device, false)
					: Collections.singletonList(externalStorageBackupFileDao.getBackupImageForId(1, restoreElement.getBackupId()));
			for (BackUpImage image : images == null ? Collections.<BackUpImage>emptyList() : images) {
				// an image asked for by id must belong to the device being restored
				if (image != null && (image.getDevice() == null || device.getId().equals(image.getDevice().getId()))
						&& isRestorable(image)) {
					sendImage(cloud, image, scratchDir, userName, deviceUUID, saltKey, response, byChunks);
				}
			}
			return -1;
		}
		List<BackUpImage> page = backUpImageDao.getBackUpImagesUnderPath(1, device, restoreElement.getDevicePath(),
				skipValue * PAGE_SIZE, PAGE_SIZE);
		if (page == null || page.isEmpty()) {
			return -1;
		}
		long sent = 0;
		for (BackUpImage image : page) {
			String key = image.getDevicePath() + "/" + image.getFileName();
			if (image.isFolder() || fileVersionMap.containsKey(key)) {
				continue;
			}
			fileVersionMap.put(key, image.getLastServerModifiedTime());
			if (!PCHelperConstant.REVISION_STATUS.DELETED.toString().equals(image.getStatus()) && isRestorable(image)) {
				sendImage(cloud, image, scratchDir, userName, deviceUUID, saltKey, response, byChunks);
				sent++;
			}
		}
		logger.debug(sent + " files restored on page " + skipValue + " for device " + deviceUUID);
		return downloadedCount + sent;
	}

	/** Sends one file as one part (the joined file) or as one part per plain chunk. */
	private void sendImage(Cloud cloud, BackUpImage image, String scratchDir, String userName, String deviceUUID,
			String saltKey, HttpServletResponse response, boolean byChunks) {
		String owner = StringUtils.defaultIfEmpty(image.getUserName(), userName);
		String backupId = image.getId() == null ? "" : image.getId().toHexString();
		File restored = new File(scratchDir, "restored-" + new ObjectId().toHexString());
		try {
			if (!byChunks) {
				restoreImage(cloud, image, scratchDir, owner, deviceUUID, saltKey, restored);
				writePart(response, restored, "file-name", image.getFileName(), "file-path", image.getDevicePath(),
						"file-size", String.valueOf(restored.length()), "fileMD5", MD5Generator.generateMD5OfFile(restored),
						"backupId", backupId, "modified", String.valueOf(image.getLastClientModifiedTime()));
				return;
			}
			List<ChunkFile> chunks = sortedChunks(image);
			String chunkNames = chunks.stream().map(ChunkFile::getFileName).collect(Collectors.joining(","));
			forEachPlainChunk(cloud, chunks, scratchDir, owner, deviceUUID, saltKey, (chunk, plainChunk) -> writePart(response,
					plainChunk, "file-name", image.getFileName(), "file-path", image.getDevicePath(), "backupId", backupId,
					"chunkFileName", chunk.getFileName(), "chunkFileMD5", MD5Generator.generateMD5OfFile(plainChunk),
					"file-size", String.valueOf(plainChunk.length()), "fileChunkNames", chunkNames));
		} catch (IOException e) {
			throw restoreFailed(image, e);
		} finally {
			FileUtils.deleteQuietly(restored);
		}
	}

	/** Joins the plain chunks of the image, in order, into target (replaced when present). */
	private File restoreImage(Cloud cloud, BackUpImage image, String scratchDir, String userName, String deviceUUID,
			String saltKey, File target) throws IOException {
		FileUtils.forceMkdir(target.getAbsoluteFile().getParentFile());
		try (OutputStream out = new FileOutputStream(target, false)) {
			forEachPlainChunk(cloud, sortedChunks(image), scratchDir, userName, deviceUUID, saltKey,
					(chunk, plainChunk) -> Files.copy(plainChunk.toPath(), out));
		}
		return target;
	}

	/**
	 * Fetches each stored chunk into the scratch folder, decrypts it when encryption is enabled (salt key,
	 * and the owner's user name as unique key, as the upload encrypted it) and hands the plain chunk on.
	 * Temporary files are removed whatever happens. A chunk missing in storage fails with 507.
	 */
	private void forEachPlainChunk(Cloud cloud, List<ChunkFile> chunks, String scratchDir,
			String userName, String deviceUUID, String saltKey, ChunkHandler handler) throws IOException {
		boolean encrypted = "true".equals(PCHelperConstant.getPropertyFileValueEncryptionEnabled());
		FileUtils.forceMkdir(new File(scratchDir));
		for (ChunkFile chunk : chunks) {
			String tempName = new ObjectId().toHexString();
			File stored = new File(scratchDir, "stored-" + tempName);
			File plain = encrypted ? new File(scratchDir, "plain-" + tempName) : stored;
			try {
				try (InputStream in = fetchStored(cloud, scratchDir, chunk, userName, deviceUUID)) {
					if (in == null) {
						throw new ParacloudBackupException("Chunk not found in storage: " + chunk.getFileName(), 507);
					}
					Files.copy(in, stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (encrypted) {
					fileEncryptionService.decrypt(saltKey, userName, stored, plain);
				}
				handler.handle(chunk, plain);
			} finally {
				FileUtils.deleteQuietly(stored);
				FileUtils.deleteQuietly(plain);
			}
		}
	}

	/**
	 * The stored chunk, or null when it is missing. A chunk whose MD5 was already stored at upload time is
	 * recorded under its own name but kept under the first upload's name (its ChunkDetail), tried second.
	 */
	private InputStream fetchStored(Cloud cloud, String scratchDir, ChunkFile chunk, String userName, String deviceUUID) {
		com.pg.domain.ChunkFile pgChunk = new com.pg.domain.ChunkFile();
		BeanUtils.copyProperties(chunk, pgChunk);
		InputStream in = cloudSupportService.downloadFile(cloud, scratchDir, chunk.getFileName(), userName, deviceUUID, null, pgChunk,
				false, null, new FileStatusElement());
		ChunkDetail detail = in != null || StringUtils.isEmpty(chunk.getMd5()) ? null
				: externalStorageBackupFileDao.getChunkDetailForMd5(1, chunk.getMd5());
		if (detail != null && !StringUtils.isEmpty(detail.getCloudChunkName()) && !detail.getCloudChunkName().equals(chunk.getFileName())) {
			pgChunk.setFileName(detail.getCloudChunkName());
			pgChunk.setCloudStoragePath(detail.getCloudStoragePath());
			pgChunk.setfSPath(null);
			in = cloudSupportService.downloadFile(cloud, scratchDir, detail.getCloudChunkName(), userName, deviceUUID, null, pgChunk,
					false, null, new FileStatusElement());
		}
		return in;
	}

	/**
	 * Chunks in file order, in a new list. Names are "&lt;md5&gt;.&lt;backupId&gt;" for a single chunk and
	 * "&lt;n&gt;.&lt;md5&gt;.&lt;backupId&gt;" for numbered ones: numbered chunks first by number, the rest by name.
	 */
	private static List<ChunkFile> sortedChunks(BackUpImage image) {
		List<ChunkFile> chunks = new ArrayList<ChunkFile>(image.getChunkFiles());
		chunks.sort(Comparator.comparing((ChunkFile c) -> chunkNumber(c.getFileName()),
				Comparator.nullsLast(Comparator.<Long>naturalOrder())).thenComparing(c -> StringUtils.defaultString(c.getFileName())));
		return chunks;
	}

	/** The leading number of a numbered chunk name, or null when the name is not numbered. */
	private static Long chunkNumber(String name) {
		int dot = name == null ? -1 : name.indexOf('.');
		if (StringUtils.countMatches(name, ".") < 2 || dot < 1 || dot > 18 || !StringUtils.isNumeric(name.substring(0, dot))) {
			return null;
		}
		return Long.valueOf(name.substring(0, dot));
	}

	/**
	 * Writes one part of the restore stream: the boundary line, one "Name: value" line per header (given as
	 * name, value, name, value ...), an empty line, then the body.
	 */
	private static void writePart(HttpServletResponse response, File body, String... headers) {
		StringBuilder part = new StringBuilder(PART_START);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			part.append(headers[i]).append(": ").append(headerValue(headers[i + 1])).append("\r\n");
		}
		writeBody(response, part.append("\r\n").toString().getBytes(StandardCharsets.UTF_8), body);
	}

	/** Writes the bytes to the response; a failed write means the client has gone. */
	private static void writeBody(HttpServletResponse response, byte[] prefix, File body) {
		try {
			OutputStream out = response.getOutputStream();
			out.write(prefix);
			Files.copy(body.toPath(), out);
			out.flush();
		} catch (IOException e) {
			throw new BlukryptClientAbortException("Client aborted the restore: " + e.getMessage());
		}
	}

	/** Header values stay on one line: line breaks become spaces. */
	private static String headerValue(String value) {
		return StringUtils.defaultString(value).replace('\r', ' ').replace('\n', ' ');
	}

	private static boolean isRestorable(BackUpImage image) {
		return !image.isFolder() && image.getChunkFiles() != null && !image.getChunkFiles().isEmpty();
	}

	/** Names used as one path element: no separator, not "." or "..". */
	private static boolean isPlainName(String name) {
		return !StringUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name) && new File(name).getParent() == null
				&& !new File(name).isAbsolute();
	}

	private static String uploadPath(String cloudName) {
		if (!isPlainName(cloudName)) {
			throw new ParacloudBackupException("Invalid cloud name ..... " + cloudName, 449);
		}
		return PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName);
	}

	private String backupSaltKey() {
		return utilService.getEncryptionKey(1, "backup");
	}

	private static DownloadTO downloadTO(File file) throws IOException {
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setSize(file.length());
		downloadTO.setMd5(MD5Generator.generateMD5OfFile(file));
		return downloadTO;
	}

	private static ParacloudBackupException restoreFailed(BackUpImage image, IOException e) {
		logger.error("Unable to restore " + image.getFileName() + " ..... " + e.getMessage());
		return new ParacloudBackupException("Unable to restore " + image.getFileName() + ": " + e.getMessage(), 500);
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setCloudSupportService(CloudSupportService cloudSupportService) {
		this.cloudSupportService = cloudSupportService;
	}

	public void setFileEncryptionService(FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setExternalStorageBackupFileDao(ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}
}
