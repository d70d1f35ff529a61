/*
 * Stores UserSyncOverView records in MongoDB through a MongoTemplate set by setMongoTemplate.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.UserSyncOverViewDao;
import com.parablu.pcbd.domain.UserSyncOverView;

import org.springframework.data.mongodb.core.MongoTemplate;

public class UserSyncOverViewDaoImpl implements UserSyncOverViewDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public void saveUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView) {
		// save inserts a new record when it has no id and overwrites the stored one when it has an
		// id.
		mongoTemplate.save(userSyncOverView);
	}

}
