package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.DailyUserBackupOverviewDao;
import com.parablu.pcbd.domain.DailyUserBackupOverView;

import org.springframework.data.mongodb.core.MongoTemplate;

public class DailyUserBackupOverviewDaoImpl implements DailyUserBackupOverviewDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView) {
		mongoTemplate.save(dailyUserBackupOverView);
	}

}
