/*
 * Lookups needed around a backup, each taking a cloud id. They cover encryption keys per product
 * type (getKeyForDecrypt also takes a timestamp), a user's policy mapping, authorization tokens
 * for the cloud or one user, user details, the last backup file and device backup jobs.
 * registerJob is the only write.
 */
package com.pg.dao;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.DeviceBackupJob;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;

import org.bson.types.ObjectId;

public interface UtilDao {

	public EncryptionKey getEncryptionKey(int cloudId, String productType);

	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String productType);

	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName);

	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId);

	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName);

	public User getUserInfo(int cloudId, String cloudName, String userId);

	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

	public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId);

	/**
	 * Stores a DeviceBackupJob; getDeviceBackupJob reads one back by device UUID and job id.
	 */
	public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId);

}
