/*
 * Mutable MongoDB-mapped authorisation data for one user's account on a storage service. It holds
 * access, refresh and authentication tokens, a client id and secret, email, redirect URI, account
 * id, SharePoint URL and cloud name. The CloudStorageType enum selects the service, and the owner
 * is held as a raw ObjectId.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class PciAuthorizationTokens {

	private ObjectId id;

	/**
	 * A raw ObjectId, not a DBRef, so reading this record loads no User; the owner has to be
	 * looked up separately by this id.
	 */
	private ObjectId userId;

	/**
	 * All token fields are plain strings stored as given; nothing here refreshes or checks them.
	 */
	private String accessToken;

	private String refreshToken;

	private String authenticationToken;

	private String clientId;

	private String clientSecret;

	private String emailId;

	private String redirectUri;

	/**
	 * Spring Data stores the enum by its constant name, ONEDRIVE or GOOGLE_DRIVE. Renaming a
	 * constant leaves stored records that no longer map back to a value.
	 */
	private CloudStorageType cloudStorageType;

	private String accountId;

	private String sharePointUrl;

	private String cloudName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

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

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public void setCloudStorageType(CloudStorageType cloudStorageType) {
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
}
