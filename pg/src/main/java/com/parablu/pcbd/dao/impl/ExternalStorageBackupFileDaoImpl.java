/*
 * Keeps the chunk-level records of external storage in MongoDB. BackupFile records live in two
 * collections named by BACKUP_FILE and SYNC_FILE, and most backup-file queries start from
 * userQuery, so a user name narrows them and an empty one widens them to all users. String ids
 * pass isValidId before becoming ObjectIds. deleteUnReferencedChunks moves chunk details whose
 * refCount is zero or below into the DeletedBackUpImage trash table, which
 * DeleteExternalStorageDaoImpl reads.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.DeletedBackUpImage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class ExternalStorageBackupFileDaoImpl implements ExternalStorageBackupFileDao {

	private static final String BACKUP_FILE = "backupFile";
	private static final String SYNC_FILE = "syncFile";
	private static final int PAGE_SIZE = 100;

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public ChunkDetail getChunkDetailForMd5(int cloudId, String md5) {
		// Returns null when no chunk with that md5 is stored.
		return mongoTemplate.findOne(new Query(Criteria.where("md5").is(md5)), ChunkDetail.class);
	}

	/**
	 * Version-checked: a concurrent update raises OptimisticLockingFailureException.
	 */
	@Override
	public void saveChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		mongoTemplate.save(chunkDetail);
	}

	@Override
	public void saveChunksForBackup(int cloudId, ObjectId backupId, List<ChunkFile> chunkFiles, boolean compressed) {
		// Replaces the whole chunkFiles array rather than appending; an unknown backupId updates
		// nothing.
		Update update = new Update().set("chunkFiles", chunkFiles).set("compressed", compressed);
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(backupId)), update, BackUpImage.class);
	}

	@Override
	public BackUpImage getBackupImageForId(int cloudId, String backupId) {
		// new ObjectId throws IllegalArgumentException on a malformed hex string, so invalid ids
		// return null instead.
		if (!isValidId(backupId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(backupId), BackUpImage.class);
	}

	@Override
	public BackupFile getBackupFile(int cloudId, String cloudName, String userName, String backupId) {
		if (!isValidId(backupId)) {
			return null;
		}
		// Matches the id within the user's records, so another user's backup file is not found
		// unless userName is empty.
		return mongoTemplate.findOne(userQuery(userName).addCriteria(Criteria.where("_id").is(new ObjectId(backupId))),
				BackupFile.class, BACKUP_FILE);
	}

	@Override
	public void deleteBackupFile(int cloudId, String cloudName, String userName, String backupId) {
		if (isValidId(backupId)) {
			mongoTemplate.remove(userQuery(userName).addCriteria(Criteria.where("_id").is(new ObjectId(backupId))),
					BackupFile.class, BACKUP_FILE);
		}
	}

	@Override
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
		if (!isValidId(id)) {
			return null;
		}
		// Unlike getBackupFile, the sync file lookup does not filter by user.
		return mongoTemplate.findById(new ObjectId(id), BackupFile.class, SYNC_FILE);
	}

	@Override
	public long getCountOfTheTable(int cloudId, String cloudName, String userName) {
		// An empty userName counts the records of all users.
		return mongoTemplate.count(userQuery(userName), BackupFile.class, BACKUP_FILE);
	}

	/**
	 * Page skipValue (from 0) of the user's backup files, 100 a page, by id.
	 */
	@Override
	public List<BackupFile> getBackupFiles(int cloudId, String cloudName, String userName, int skipValue) {
		// The long cast keeps skipValue * 100 from overflowing int; skipValue 2 skips 200 records
		// and returns records 201 to 300. Sorting by _id gives each record a fixed place across
		// page calls.
		Query query = userQuery(userName).with(Sort.by("_id")).skip((long) skipValue * PAGE_SIZE).limit(PAGE_SIZE);
		return mongoTemplate.find(query, BackupFile.class, BACKUP_FILE);
	}

	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		// Newest upload first, with _id breaking ties, so findOne returns the latest backup file
		// or null when the user has none.
		Query query = userQuery(userName).with(Sort.by(Sort.Direction.DESC, "uploadedTimestamp", "_id"));
		return mongoTemplate.findOne(query, BackupFile.class, BACKUP_FILE);
	}

	/**
	 * The number of chunk files of the user's backup files stored at that cloud storage path.
	 */
	@Override
	public int getchunkFileCountForGivenPath(int cloudId, String cloudName, String userName, String cloudStoragePath) {
		Query query = userQuery(userName).addCriteria(Criteria.where("cloudStoragePath").is(cloudStoragePath));
		int count = 0;
		// Sums chunk list sizes across matching files; files with 2 chunks, no list and 5 chunks
		// give 7.
		for (BackupFile backupFile : mongoTemplate.find(query, BackupFile.class, BACKUP_FILE)) {
			if (backupFile.getChunkFiles() != null) {
				count += backupFile.getChunkFiles().size();
			}
		}
		return count;
	}

	@Override
	public void saveSyncFileInfo(int cloudId, String cloudName, String userName, BackupFile backupFile) {
		mongoTemplate.save(backupFile, SYNC_FILE);
	}

	/**
	 * Moves every chunk with no reference left to the trash table.
	 */
	@Override
	public void deleteUnReferencedChunks(int cloudId) {
		// A refCount at or below zero counts as unreferenced, so a count pushed negative is still
		// collected.
		Criteria unreferenced = Criteria.where("refCount").lte(0);
		for (ChunkDetail chunkDetail : mongoTemplate.find(new Query(unreferenced), ChunkDetail.class)) {
			// The remove repeats the refCount check, so a chunk that gained a reference after the
			// find is left in place.
			Query query = new Query(Criteria.where("_id").is(chunkDetail.getId()).and("refCount").lte(0));
			// A trash record is written only when this remove actually deleted the chunk, so two
			// concurrent runs do not queue the same chunk twice.
			if (mongoTemplate.remove(query, ChunkDetail.class).getDeletedCount() > 0) {
				DeletedBackUpImage deletedBackUpImage = new DeletedBackUpImage();
				deletedBackUpImage.setMd5(chunkDetail.getMd5());
				deletedBackUpImage.setCloudChunkName(chunkDetail.getCloudChunkName());
				deletedBackUpImage.setContainerName(chunkDetail.getContainerName());
				deletedBackUpImage.setCloudStoragePath(chunkDetail.getCloudStoragePath());
				deletedBackUpImage.setProductType(chunkDetail.getProductType());
				mongoTemplate.insert(deletedBackUpImage);
			}
		}
	}

	private Query userQuery(String userName) {
		Query query = new Query();
		// StringUtils.isEmpty treats null and "" alike: either leaves the query without a user
		// filter.
		if (!StringUtils.isEmpty(userName)) {
			query.addCriteria(Criteria.where("userName").is(userName));
		}
		return query;
	}

	private static boolean isValidId(String id) {
		return id != null && ObjectId.isValid(id);
	}

}
