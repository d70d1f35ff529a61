/*
 * Saves daily user backup overviews so that each user, device and storage date keeps a single
 * record.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.DailyUserBackupOverviewDao;
import com.parablu.pcbd.domain.DailyUserBackupOverView;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class DailyUserBackupOverviewDaoImpl implements DailyUserBackupOverviewDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * One overview per user, device and storage date: a later one of the same day replaces it.
	 */
	@Override
	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView) {
		DailyUserBackupOverView sameDay = mongoTemplate.findOne(Query.query(Criteria.where("userName")
				.is(dailyUserBackupOverView.getUserName()).and("deviceUUID").is(dailyUserBackupOverView.getDeviceUUID())
				.and("storageDate").is(dailyUserBackupOverView.getStorageDate())), DailyUserBackupOverView.class);
		// Copying the stored id makes save replace that record instead of inserting a second one;
		// for two saves with the same user name, device UUID and storage date, the second
		// overwrites the first and one record remains.
		if (sameDay != null) {
			dailyUserBackupOverView.setId(sameDay.getId());
		}
		mongoTemplate.save(dailyUserBackupOverView);
	}

}
