/*
 * Declares the reads and writes of backup image records, each one revision of a file on a device,
 * keyed by device, file name and device path.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Backup revisions of device files. Version lists are newest first.
 */
public interface BackUpImageDao {

	public List<BackUpImage> getContainerChildren(int cloudId, String containerName, Device device);

	/**
	 * Gives every revision of one file on one device in the newest-first order the type comment
	 * promises; getBackUpImageForFile returns the head of that same list.
	 */
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath, Device device, boolean readPreference);

	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, boolean isWriteConcernReplicaSafe);

	public BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath, Device device, boolean readPreference);

	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName, Device device);

	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage);

	public List<BackUpImage> getChildrenByFolder(int cloudId, String cloudName, String folderPath, ObjectId deviceId);

	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage);

	public void updateAzureFileStatusinBackupImageTable(int cloudId, String cloudName, ObjectId backupId, String storagePlace);

	public void deleteBackupFile(int cloudId, String cloudName, ObjectId backupId);

	/**
	 * Looks up a revision by content checksum within one user's records and returns its id as a
	 * hex string, or null.
	 */
	public String getBackupIDForMd5(int cloudId, String userName, String md5Checksum);

	public List<BackUpImage> getBackUpImagesUnderPath(int cloudId, Device device, String devicePath, int skip, int limit);

}
