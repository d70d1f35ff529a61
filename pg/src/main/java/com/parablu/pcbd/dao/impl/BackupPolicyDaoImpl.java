/*
 * Reads the largest threadSize among the backup policy records.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.BackupPolicyDao;
import com.parablu.pcbd.domain.BackupPolicy;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

public class BackupPolicyDaoImpl implements BackupPolicyDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The largest thread size of all backup policies, 0 when there is none.
	 */
	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		// Sorting descending and keeping one record yields the maximum; for policies with 4, 8 and
		// 2 threads it returns 8.
		Query query = new Query().with(Sort.by(Sort.Direction.DESC, "threadSize")).limit(1);
		BackupPolicy backupPolicy = mongoTemplate.findOne(query, BackupPolicy.class);
		return backupPolicy == null ? 0 : backupPolicy.getThreadSize();
	}

}
