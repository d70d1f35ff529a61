/*
 * Carries the OAuth-style credentials for one cloud storage account: access and refresh tokens,
 * client id and secret, redirect URI, and account details. It is mutable and shared by reference.
 * OneDriveDaoImpl writes refreshed tokens straight into the instance it receives, so every holder
 * of that instance sees the new values.
 */
package com.pg.element;

public class PciAuthorizationTokenElement {

	/**
	 * Replaced on each successful OneDrive refresh; after a failed refresh it keeps its old value.
	 */
	private String accessToken;

	/**
	 * On a OneDrive refresh this is overwritten only when the response carries a non-empty
	 * refresh_token; otherwise the previous value is kept.
	 */
	private String refreshToken;

	private String authenticationToken;

	private String clientId;

	/**
	 * Stored as a plain String with no masking, like the token fields.
	 */
	private String clientSecret;

	private String emailId;

	private String redirectUri;

	/**
	 * A free-form String; nothing here checks it against the other fields.
	 */
	private String cloudStorageType;

	private String accountId;

	/**
	 * Stored as given, with no URL validation.
	 */
	private String sharePointUrl;

	private String cloudName;

	private String userName;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(String cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
