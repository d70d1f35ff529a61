/*
 * Answers BackupFileDao from MongoDB through a MongoTemplate that must be set through its setter
 * before any call. Each lookup returns null without querying when its key is null, empty or not a
 * valid ObjectId string. Otherwise it returns the first matching document, or null when none
 * matches.
 */
package com.pg.dao.impl;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupBatch;
import com.pg.dao.BackupFileDao;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class BackupFileDaoImpl implements BackupFileDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId id) {
		if (id == null) {
			return null;
		}
		return mongoTemplate.findById(id, BackUpImage.class);
	}

	/**
	 * The newest image with this checksum whose chunks are already stored, so that they can be
	 * reused; an image still being uploaded has no chunks yet and is skipped.
	 */
	@Override
	public BackUpImage getBackupImageForMd5(int cloudId, String md5Checksum) {
		if (StringUtils.isEmpty(md5Checksum)) {
			return null;
		}
		// "chunkFiles.0" exists only when the chunkFiles array has at least one element, so images
		// with an empty or missing list never match.
		Query query = Query.query(Criteria.where("md5Checksum").is(md5Checksum).and("chunkFiles.0").exists(true));
		// An ObjectId starts with its creation time in seconds, so a descending _id puts the
		// newest image first, and findOne takes that one.
		query.with(Sort.by(Sort.Direction.DESC, "_id"));
		return mongoTemplate.findOne(query, BackUpImage.class);
	}

	@Override
	public BackupBatch getBackupBatch(int cloudId, String cloudName, String batchId) {
		// isValid rejects null and any string that is not 24 hex characters, so the ObjectId
		// constructor below cannot throw.
		if (!ObjectId.isValid(batchId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(batchId), BackupBatch.class);
	}
}
