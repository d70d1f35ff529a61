/*
 * Reads and writes User documents in MongoDB through an injected MongoTemplate: lookups by name or
 * id, a full listing, whole-document saves and an update of a single storage-path field.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class UserDaoImpl implements UserDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName) {
		return mongoTemplate.findAll(User.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		// findOne gives the first user with exactly this name, or null when no user has it.
		return mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName)), User.class);
	}

	@Override
	public User getUserInfo(int cloudId, String cloudName, String userId) {
		// new ObjectId throws on a null or non-hex string, so a malformed id gets the same null
		// result as an unknown id.
		if (userId == null || !ObjectId.isValid(userId)) {
			return null;
		}
		return mongoTemplate.findById(new ObjectId(userId), User.class);
	}

	@Override
	public void saveUser(int cloudId, String cloudName, User user) {
		mongoTemplate.save(user);
	}

	/**
	 * Sets cloudSyncStoragePath when isSync is true, cloudBkpStoragePath otherwise.
	 */
	@Override
	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync) {
		String field = isSync ? "cloudSyncStoragePath" : "cloudBkpStoragePath";
		// updateFirst changes only the chosen field on the first user with this name and leaves
		// every other field as it was; when no user matches, nothing is written.
		mongoTemplate.updateFirst(new Query(Criteria.where("userName").is(userName)), Update.update(field, path),
				User.class);
	}

}
