/*
 * Reads cloud records from MongoDB: all of them ordered by cloudId ascending, or the one with a
 * given name.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.domain.Cloud;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class CloudDaoImpl implements CloudDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<Cloud> getAllClouds() {
		return mongoTemplate.find(new Query().with(Sort.by("cloudId")), Cloud.class);
	}

	@Override
	public Cloud getCloudDetails(String cloudName) {
		// Returns null when no cloud has that name; with duplicates no sort is set, so which one
		// comes back is not fixed.
		return mongoTemplate.findOne(new Query(Criteria.where("cloudName").is(cloudName)), Cloud.class);
	}

}
