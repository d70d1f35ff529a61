/*
 * Mutable holder of connection settings for one cloud provider: name, provider, identity,
 * credential, endpoint and container, all as strings. It has no id field and is embedded by value
 * in BackupPolicy and in Cloud's credential list, so it is never stored as its own document.
 */
package com.parablu.pcbd.domain;

public class CloudCredentials {

	private String cloudName;

	private String provider;

	private String identity;

	private String credential;

	private String endPointUrl;

	private String containerName;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getEndPointUrl() {
		return endPointUrl;
	}

	public void setEndPointUrl(String endPointUrl) {
		this.endPointUrl = endPointUrl;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
}
