/*
 * Finds the backup-policy mapping for a user in MongoDB. The name overload first loads the User by
 * userName and passes it to the User overload, so both paths share one null check and one query.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.UserBackupPolicyMappingDao;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class UserBackupPolicyMappingDaoImpl implements UserBackupPolicyMappingDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName) {
		User user = mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName)), User.class);
		return getUserBackupPolicyMapping(cloudId, user);
	}

	@Override
	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, User user) {
		// An unknown name arrives here as a null user, so both cases return null instead of
		// running a query on a null id.
		if (user == null || user.getUserId() == null) {
			return null;
		}
		// Matches on the id inside the mapping's user reference; findOne returns the first match,
		// or null when there is none.
		return mongoTemplate.findOne(new Query(Criteria.where("user.$id").is(user.getUserId())),
				UserBackupPolicyMapping.class);
	}

}
