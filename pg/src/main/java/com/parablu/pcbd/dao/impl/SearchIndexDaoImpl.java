/*
 * Writes SearchIndex records to MongoDB through a MongoTemplate, which must be set with
 * setMongoTemplate before addFileToBeIndexed runs.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.SearchIndexDao;
import com.parablu.pcbd.domain.SearchIndex;

import org.springframework.data.mongodb.core.MongoTemplate;

public class SearchIndexDaoImpl implements SearchIndexDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public void addFileToBeIndexed(SearchIndex searchIndex) {
		// save inserts a record that has no id and replaces the stored one when it has an id.
		mongoTemplate.save(searchIndex);
	}

}
