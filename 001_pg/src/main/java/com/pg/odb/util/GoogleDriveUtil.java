package com.pg.odb.util;

import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;
import java.io.File;

/**
 * Google Drive counterpart of OneDriveUtil. The transfer itself is completed with the Google
 * Drive storage work; until then an upload reports failure and a download returns null, which
 * callers treat as a failed transfer.
 */
public final class GoogleDriveUtil {

	private static final GoogleDriveUtil SINGLETON = new GoogleDriveUtil();

	private GoogleDriveUtil() {
	}

	public static GoogleDriveUtil getInstance() {
		return SINGLETON;
	}

	public FileStatusElement uploadToGD(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile) {
		fileStatusElement.setUploadStatus(false);
		return fileStatusElement;
	}

	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileName) {
		return null;
	}
}
