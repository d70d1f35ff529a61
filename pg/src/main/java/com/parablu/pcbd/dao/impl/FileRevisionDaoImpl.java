/*
 * Manages sync revisions, consolidated images and sync overviews in MongoDB. Revision deletion
 * ties three stores together: the FileRevision record, its ConsolidatedImage, and the record in
 * the syncFile collection sharing the revision's id, whose chunks each lose a reference in
 * ChunkDetail. removeById skips null ids for the revision and image removals.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.FileRevisionDao;
import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.ConsolidatedImage;
import com.parablu.pcbd.domain.DailySyncOverView;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SyncOverView;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class FileRevisionDaoImpl implements FileRevisionDao {

	/**
	 * Same collection name that ExternalStorageBackupFileDaoImpl writes sync file records into
	 * through saveSyncFileInfo.
	 */
	private static final String SYNC_FILE = "syncFile";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public SyncOverView getSyncOverview(int cloudId) {
		// An empty query returns whichever single SyncOverView record MongoDB finds first, or null
		// if none exists.
		return mongoTemplate.findOne(new Query(), SyncOverView.class);
	}

	@Override
	public void saveSyncOverview(int cloudId, SyncOverView syncOverView) {
		mongoTemplate.save(syncOverView);
	}

	@Override
	public DailySyncOverView getDailySyncOverview(int cloudId, long overViewDate) {
		// Matches overViewDate exactly; null when no overview holds that value.
		return mongoTemplate.findOne(new Query(Criteria.where("overViewDate").is(overViewDate)),
				DailySyncOverView.class);
	}

	@Override
	public void saveDailySyncOverview(int cloudId, DailySyncOverView dailySyncOverView) {
		mongoTemplate.save(dailySyncOverView);
	}

	@Override
	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate) {
		// Strictly less than: a revision modified exactly at filesExpiredDate is kept.
		return mongoTemplate.find(new Query(Criteria.where("lastModifiedTime").lt(filesExpiredDate)),
				FileRevision.class);
	}

	/**
	 * Removes the revision, its consolidated image when it has one, and its stored sync file record.
	 * Each chunk of that record loses one reference, so the chunk deletion takes it out of storage
	 * once no file refers to it.
	 */
	@Override
	public void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision) {
		if (fileRevision == null) {
			return;
		}
		removeById(fileRevision.getId(), FileRevision.class);
		if (fileRevision.getConsolidatedImage() != null) {
			removeById(fileRevision.getConsolidatedImage().getId(), ConsolidatedImage.class);
		}
		// findAndRemove returns the removed record, so its chunk list is read and the record
		// deleted in one call; with no sync file record, no chunk count changes.
		BackupFile syncFile = mongoTemplate.findAndRemove(new Query(Criteria.where("_id").is(fileRevision.getId())),
				BackupFile.class, SYNC_FILE);
		if (syncFile != null) {
			for (ChunkFile chunkFile : syncFile.getChunkFiles()) {
				// Each chunk's md5 finds its ChunkDetail and refCount drops by one; a chunk at 1
				// reaches 0 and becomes eligible for deleteUnReferencedChunks, and an md5 listed
				// twice drops twice. version rises too, so a ChunkDetail copy read before this
				// change carries an older version than the stored one.
				mongoTemplate.updateFirst(new Query(Criteria.where("md5").is(chunkFile.getMd5())),
						new Update().inc("refCount", -1).inc("version", 1), ChunkDetail.class);
			}
		}
	}

	/**
	 * Removes the revision and the consolidated image by their hex ids; empty or invalid ids are skipped.
	 */
	@Override
	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId) {
		// Invalid hex ids are skipped because new ObjectId would throw on them.
		if (syncRevisionId != null && ObjectId.isValid(syncRevisionId)) {
			removeById(new ObjectId(syncRevisionId), FileRevision.class);
		}
		if (consolidatedImageId != null && ObjectId.isValid(consolidatedImageId)) {
			removeById(new ObjectId(consolidatedImageId), ConsolidatedImage.class);
		}
	}

	@Override
	public void updateExternalStorageStatusOfFile(int cloudId, String cloudName, ObjectId syncRevisionId,
			String storagePlace) {
		// Only storagePlace changes; an unknown id updates nothing.
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(syncRevisionId)),
				Update.update("storagePlace", storagePlace), FileRevision.class);
	}

	@Override
	public void saveConsolidatedImage(int cloudId, ConsolidatedImage consolidatedImage) {
		mongoTemplate.save(consolidatedImage);
	}

	@Override
	public void saveRevision(int cloudId, FileRevision fileRevision) {
		mongoTemplate.save(fileRevision);
	}

	private void removeById(ObjectId id, Class<?> entityClass) {
		if (id != null) {
			mongoTemplate.remove(new Query(Criteria.where("_id").is(id)), entityClass);
		}
	}

}
