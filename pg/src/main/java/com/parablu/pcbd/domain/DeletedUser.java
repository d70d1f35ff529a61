/*
 * MongoDB-mapped record of a user name and that user's device UUIDs, both kept as plain strings
 * rather than references.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;

public class DeletedUser {

	private ObjectId id;

	private String userName;

	/**
	 * Starts empty, so a record with no devices stores an empty list.
	 */
	private List<String> deviceUUIDs = new ArrayList<String>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getDeviceUUIDs() {
		return deviceUUIDs;
	}

	public void setDeviceUUIDs(List<String> deviceUUIDs) {
		this.deviceUUIDs = deviceUUIDs;
	}
}
