/*
 * Pairs one cloud's id and name with a list of user names.
 */
package com.pg.element;

import java.util.List;

public class CloudUsersElement {

	private int cloudId;

	private String cloudName;

	/**
	 * Null until set; the getter returns the stored list itself.
	 */
	private List<String> users;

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

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}
}
