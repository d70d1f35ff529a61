/*
 * Reads and updates PciAuthorizationTokens records in MongoDB: a service-account record chosen by
 * order, lookups and token updates keyed by userId, and a full listing.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.domain.PciAuthorizationTokens;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class PciAuthorizationTokensDaoImpl implements PciAuthorizationTokensDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The first token record of the cloud (by cloud name when one is given); callers read its user id.
	 */
	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName) {
		// Ascending _id returns the earliest-created record, since an ObjectId begins with its
		// creation time; sorting makes the choice repeatable when several records match.
		Query query = new Query().with(Sort.by("_id"));
		if (!StringUtils.isEmpty(cloudName)) {
			query.addCriteria(Criteria.where("cloudName").is(cloudName));
		}
		return mongoTemplate.findOne(query, PciAuthorizationTokens.class);
	}

	@Override
	public void updatePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId, String accessToken,
			String refreshToken) {
		// Both tokens are overwritten together, and a null argument stores null. Only the first
		// record with that userId changes, and when none exists nothing is inserted.
		Update update = new Update().set("accessToken", accessToken).set("refreshToken", refreshToken);
		mongoTemplate.updateFirst(new Query(Criteria.where("userId").is(userId)), update, PciAuthorizationTokens.class);
	}

	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		// Null when no record holds that userId.
		return mongoTemplate.findOne(new Query(Criteria.where("userId").is(userId)), PciAuthorizationTokens.class);
	}

	@Override
	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName) {
		// Loads all records into memory at once.
		return mongoTemplate.findAll(PciAuthorizationTokens.class);
	}

}
