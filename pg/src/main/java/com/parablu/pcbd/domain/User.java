/*
 * User record mapped by Spring Data MongoDB. userId is marked @Id, so it maps to the document's
 * _id. userSyncOverView is a @DBRef, so the user document keeps only a reference to a separately
 * stored UserSyncOverView, which is resolved when the user is read. The other fields are plain
 * values, and active starts false.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class User {

	@Id
	private ObjectId userId;

	private String userName;

	private boolean active;

	/**
	 * Saving a User does not cascade to this object; it must be stored on its own, with an id,
	 * before the reference can be written.
	 */
	@DBRef
	private UserSyncOverView userSyncOverView;

	private String odbLoginId;

	private String emailId;

	private String cloudSyncStoragePath;

	private String cloudBkpStoragePath;

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public UserSyncOverView getUserSyncOverView() {
		return userSyncOverView;
	}

	public void setUserSyncOverView(UserSyncOverView userSyncOverView) {
		this.userSyncOverView = userSyncOverView;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}

	public void setCloudSyncStoragePath(String cloudSyncStoragePath) {
		this.cloudSyncStoragePath = cloudSyncStoragePath;
	}

	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}

	public void setCloudBkpStoragePath(String cloudBkpStoragePath) {
		this.cloudBkpStoragePath = cloudBkpStoragePath;
	}
}
