/*
 * Saves device backup overviews with MongoTemplate.save, which inserts a record without an id and
 * replaces the stored one when the id is set.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.BackupOverViewDao;
import com.parablu.pcbd.domain.DeviceBackupOverView;

import org.springframework.data.mongodb.core.MongoTemplate;

public class BackupOverViewDaoImpl implements BackupOverViewDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		mongoTemplate.save(deviceBackupOverView);
	}

}
