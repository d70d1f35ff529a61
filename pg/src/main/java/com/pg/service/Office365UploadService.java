/*
 * Declares five operations around a PciAuthorizationTokenElement: getting an access token, two
 * ways of uploading an encrypted file, reading a per-cloud thread size and counting files in a
 * storage folder.
 */
package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.File;

public interface Office365UploadService {

	public String uploadFileToODB(String accessToken, PciAuthorizationTokenElement pciAuthorizationTokenElement, File encryptedFile, String cloudStoragePath);

	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	public long getThreadSize(String cloudName);

	public boolean uploadFile(File encryptedFile, PciAuthorizationTokenElement pciAuthorizationTokenElement);

	public int getCountOfFilesInFolder(PciAuthorizationTokenElement pciAuthorizationTokenElement, String cloudStoragePath);

}
