/*
 * The shown implementation fetches each chunk of a stored backup image and decrypts it when
 * encryption is on. It then either joins the chunks into one file or streams each chunk as a
 * separate part.
 */
package com.pg.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Restores backed-up files to devices and the portal.
 */
public interface DownloadService {

	/**
	 * Streams the whole file as an attachment and returns its size and MD5. The scratch folder is
	 * removed afterwards, whether or not the restore succeeds.
	 */
	public DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName, HttpServletResponse response);

	/**
	 * Writes the file under the device's download folder. When backupId is empty, the newest
	 * version is restored.
	 */
	public DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement pciAuthorizationTokenElement, String fileName,
			String folderPath, String saltKey, String deviceUUID, String backupId, String gatewayName, boolean isBackup);

	/**
	 * Each call handles one page and returns the running total, or -1 once done. The by-chunks
	 * variant sends one part per plain chunk.
	 */
	public long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName, HttpServletResponse response, int skipValue,
			long count, long downloadedCount, Map<String, Long> fileVersionMap);

	public long restoreFilesFromCloudByChunks(Cloud cloud, RestoreElement restoreElement, String userName, HttpServletResponse response,
			int skipValue, long count, long downloadedCount, Map<String, Long> fileVersionMap);

}
