/*
 * Looks up encryption keys, users, policy mappings, authorization tokens, backup files and device
 * backup jobs in MongoDB, and saves device backup jobs, all through one MongoTemplate that
 * setMongoTemplate must set before use. The key lookups share keyQuery, which adds a productType
 * filter only when one is given. The two lookups scoped to a user first resolve the user by name
 * through findUser and return null when that finds nothing. Each single-record read uses findOne,
 * which gives null when no document matches.
 */
package com.pg.dao.impl;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.DeviceBackupJob;
import com.parablu.pcbd.domain.EncryptionKey;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;
import com.pg.dao.UtilDao;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class UtilDaoImpl implements UtilDao {

	private static final String BACKUP_FILE = "backupFile";
	/**
	 * Field on key documents that orders keys in time, for both the newest-key and the
	 * key-at-a-time lookups.
	 */
	private static final String TIME_STAMP = "timeStamp";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public EncryptionKey getEncryptionKey(int cloudId, String productType) {
		Query query = keyQuery(productType);
		query.with(Sort.by(Sort.Direction.DESC, TIME_STAMP));
		return mongoTemplate.findOne(query, EncryptionKey.class);
	}

	/**
	 * The key in force at the given time; for a time before the first key, the first key.
	 */
	@Override
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String productType) {
		// Example: with keys at timeStamp 100 and 200, a request for 150 gets the 100 key and a
		// request for 250 gets the 200 key. A request for 50 finds nothing at or below it, so the
		// fallback returns the 100 key. The result is null only when no key matches the
		// productType filter at all.
		Query query = keyQuery(productType);
		query.addCriteria(Criteria.where(TIME_STAMP).lte(timeStamp));
		query.with(Sort.by(Sort.Direction.DESC, TIME_STAMP));
		EncryptionKey encryptionKey = mongoTemplate.findOne(query, EncryptionKey.class);
		if (encryptionKey == null) {
			// A fresh query is needed here because the first one already carries the lte criterion
			// and a descending sort.
			Query first = keyQuery(productType);
			first.with(Sort.by(Sort.Direction.ASC, TIME_STAMP));
			encryptionKey = mongoTemplate.findOne(first, EncryptionKey.class);
		}
		return encryptionKey;
	}

	/**
	 * Returns a new mutable Query on each call so that callers can add criteria and sorts without
	 * affecting one another.
	 */
	private static Query keyQuery(String productType) {
		Query query = new Query();
		if (!StringUtils.isEmpty(productType)) {
			query.addCriteria(Criteria.where("productType").is(productType));
		}
		return query;
	}

	@Override
	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName) {
		User user = findUser(userName);
		if (user == null) {
			return null;
		}
		// Matches the mapping whose user reference holds this user's id, read through the DBRef
		// $id field.
		return mongoTemplate.findOne(Query.query(Criteria.where("user.$id").is(user.getUserId())),
				UserBackupPolicyMapping.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId) {
		// Sorting by ascending _id makes the document with the lowest id come back on each call,
		// as long as the collection is unchanged.
		Query query = new Query().with(Sort.by(Sort.Direction.ASC, "_id"));
		return mongoTemplate.findOne(query, PciAuthorizationTokens.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		User user = findUser(userName);
		if (user == null) {
			return null;
		}
		return mongoTemplate.findOne(Query.query(Criteria.where("userId").is(user.getUserId())),
				PciAuthorizationTokens.class);
	}

	@Override
	public User getUserInfo(int cloudId, String cloudName, String userId) {
		// Guards the ObjectId constructor, which throws on a string that is not a valid hex id, so
		// that input returns null instead.
		if (!ObjectId.isValid(userId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(userId), User.class);
	}

	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName, String userName) {
		Query query = Query.query(Criteria.where("userName").is(userName));
		// Uses the same newest-first ordering as the sync file lookup, but reads the backupFile
		// collection.
		query.with(Sort.by(Sort.Direction.DESC, "uploadedTimestamp", "_id"));
		return mongoTemplate.findOne(query, BackupFile.class, BACKUP_FILE);
	}

	@Override
	public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, ObjectId jobId) {
		if (jobId == null) {
			return null;
		}
		return mongoTemplate.findById(jobId, DeviceBackupJob.class);
	}

	@Override
	public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId) {
		// save inserts the job, or replaces the stored document that has the same id; a null job
		// writes nothing.
		if (deviceBackupJob != null) {
			mongoTemplate.save(deviceBackupJob);
		}
	}

	private User findUser(String userName) {
		// Without this check, a null name would match user documents that lack a userName field.
		if (StringUtils.isEmpty(userName)) {
			return null;
		}
		return mongoTemplate.findOne(Query.query(Criteria.where("userName").is(userName)), User.class);
	}
}
