/*
 * Mutable MongoDB-mapped cloud record: a numeric cloud id and a name beside its ObjectId key, a
 * versioning setting, and embedded lists of credentials and customisable details.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;
import org.bson.types.ObjectId;

public class Cloud {

	private ObjectId id;

	/**
	 * Separate from the ObjectId key, with the same int type as the DAO methods' cloudId
	 * parameter.
	 */
	private int cloudId;

	private String cloudName;

	/**
	 * An int, not a boolean, so values beyond two states can be stored.
	 */
	private int versioningEnabled;

	/**
	 * Both lists start empty and are embedded in the cloud document; a setter can still put null
	 * in place of either one.
	 */
	private List<CloudCredentials> cloudCredentials = new ArrayList<CloudCredentials>();

	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<CloudCustomisableDetails>();

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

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

	public int getVersioningEnabled() {
		return versioningEnabled;
	}

	public void setVersioningEnabled(int versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}

	public List<CloudCredentials> getCloudCredentials() {
		return cloudCredentials;
	}

	public void setCloudCredentials(List<CloudCredentials> cloudCredentials) {
		this.cloudCredentials = cloudCredentials;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}
}
