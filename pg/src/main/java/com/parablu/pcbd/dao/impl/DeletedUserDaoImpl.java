/*
 * Lists deleted-user records, loading every one of them into memory in a single findAll.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.DeletedUserDao;
import com.parablu.pcbd.domain.DeletedUser;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

public class DeletedUserDaoImpl implements DeletedUserDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName) {
		// An empty collection gives an empty list.
		return mongoTemplate.findAll(DeletedUser.class);
	}

}
