/*
 * Lookups of stored backup images and backup batches, each taking a cloud id; BackupFileDaoImpl
 * answers them from MongoDB.
 */
package com.pg.dao;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;

import org.bson.types.ObjectId;

public interface BackupFileDao {

	public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId id);

	public BackUpImage getBackupImageForMd5(int cloudId, String md5Checksum);

	public BackupBatch getBackupBatch(int cloudId, String cloudName, String batchId);

}
