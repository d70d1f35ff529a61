/*
 * Groups the deleted users of one cloud under that cloud's id and name.
 */
package com.pg.element;

import java.util.List;

public class DeletedUsersElement {

	private int cloudId;

	private String cloudName;

	/**
	 * Null until set; each entry is a DeletedUser carrying its own device list.
	 */
	private List<DeletedUser> deletedUsers;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<DeletedUser> getDeletedUsers() {
		return deletedUsers;
	}

	public void setDeletedUsers(List<DeletedUser> deletedUsers) {
		this.deletedUsers = deletedUsers;
	}
}
