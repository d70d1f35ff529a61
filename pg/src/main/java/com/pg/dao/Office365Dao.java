/*
 * In Office365DaoImpl both create methods end in the same check-then-create folder call and return
 * false on any failure. getAccessToken returns null when the refresh fails, and otherwise returns
 * the same element carrying the new tokens.
 */
package com.pg.dao;

import com.pg.element.PciAuthorizationTokenElement;

/**
 * SharePoint (OneDrive for Business) calls: libraries, folders and token refresh.
 */
public interface Office365Dao {

	public String getOdbFolderName(int cloudId);

	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement pciAuthorizationTokenElement);

	public boolean createLibraryIfNotExists(String sharePointUrl, String accessToken, String accountId, String pbFolderName, String cloudStoragePath);

	public boolean createParaBluFolderIfNotExists(String sharePointUrl, String accessToken, String folderUrl, String accountId, String userName, String cloudStoragePath, String pbFolderName);

}
