/*
 * Finds network throttling rules by gateway name and throttle type.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.NetworkThrottlingDao;
import com.parablu.pcbd.domain.NetworkThrottling;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class NetworkThrottlingDaoImpl implements NetworkThrottlingDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<NetworkThrottling> getNetworkThrottlingsByType(int cloudId, String cloudName, String pgName, String type) {
		// pgName is matched against the privacyGatewayName field; a null pgName or type matches
		// records where that field is null or absent, and no match gives an empty list.
		Query query = new Query(Criteria.where("privacyGatewayName").is(pgName).and("throttleType").is(type));
		return mongoTemplate.find(query, NetworkThrottling.class);
	}

}
