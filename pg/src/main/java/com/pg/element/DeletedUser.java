/*
 * Names a user together with the UUIDs of that user's devices.
 */
package com.pg.element;

import java.util.List;

public class DeletedUser {

	private String userName;

	private List<String> deviceUUIDs;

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

	@Override
	public String toString() {
		// String concatenation prints null for unset fields, and the list is rendered with its own
		// toString.
		return "DeletedUser [userName=" + userName + ", deviceUUIDs=" + deviceUUIDs + "]";
	}
}
