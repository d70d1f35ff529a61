/*
 * Reads backup-related records from MongoDB through an injected MongoTemplate, which
 * setMongoTemplate must supply before either query can run.
 */
package com.pg.dao.impl;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.MiniCloud;
import com.pg.dao.SyncFileDao;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class SyncFileDaoImpl implements SyncFileDao {

	private static final String SYNC_FILE = "syncFile";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		return mongoTemplate.findAll(MiniCloud.class);
	}

	@Override
	public BackupFile getLastSyncFile(int cloudId, String cloudName, String userName) {
		// Picks the user's newest record in the syncFile collection: the highest uploadedTimestamp
		// wins, the highest _id breaks ties between equal timestamps, and the result is null when
		// the user has no records.
		Query query = Query.query(Criteria.where("userName").is(userName));
		query.with(Sort.by(Sort.Direction.DESC, "uploadedTimestamp", "_id"));
		return mongoTemplate.findOne(query, BackupFile.class, SYNC_FILE);
	}
}
