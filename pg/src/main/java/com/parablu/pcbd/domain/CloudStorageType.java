package com.parablu.pcbd.domain;

/**
 * The storage service an authorisation token belongs to.
 */
public enum CloudStorageType {

	ONEDRIVE, GOOGLE_DRIVE;

	public String getName() {
		return name();
	}
}
