/*
 * Declares the storage-side records of a backup: chunk details found by checksum, the chunk lists
 * attached to backup images, and the backup and sync file records, which are read per user,
 * counted, paged and deleted.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Chunk reference counts and the backup and sync file records of external storage.
 */
public interface ExternalStorageBackupFileDao {

	public ChunkDetail getChunkDetailForMd5(int cloudId, String md5);

	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail);

	/**
	 * Attaches the chunk list and compression flag to an existing backup image found by backupId.
	 */
	public void saveChunksForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles, boolean compressed);

	public BackUpImage getBackupImageForId(int cloudId, String backupId);

	public BackupFile getBackupFile(int cloudId, String cloudName, String userName, String backupId);

	public void deleteBackupFile(int cloudId, String cloudName, String userName, String backupId);

	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id);

	public long getCountOfTheTable(int cloudId, String cloudName, String userName);

	/**
	 * skipValue counts pages, not records.
	 */
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue);

	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName);

	public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath);

	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile);

	/**
	 * Takes chunk details whose references have run out and queues them in the trash table for
	 * removal from storage.
	 */
	public void deleteUnReferencedChunks(int cloudId);

}
