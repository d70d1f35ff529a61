package com.pg.dao.impl;

import com.pg.dao.BackupLogsDao;
import com.pg.domain.BackupLog;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class BackupLogsDaoImpl implements BackupLogsDao {

	private static final String BACKUP_LOG = "backupLog";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * Callers send partial logs of one batch, so the record is merged: restartId and deviceUUID
	 * are replaced and failed files are added to those already recorded.
	 */
	@Override
	public void saveBackupLog(int cloudId, String cloudName, BackupLog backupLog) {
		if (backupLog == null || backupLog.getId() == null) {
			return;
		}
		Update update = new Update().set("restartId", backupLog.getRestartId()).set("deviceUUID",
				backupLog.getDeviceUUID());
		if (backupLog.getFailedFiles() != null && !backupLog.getFailedFiles().isEmpty()) {
			update.push("failedFiles").each(backupLog.getFailedFiles().toArray());
		}
		mongoTemplate.upsert(Query.query(Criteria.where("_id").is(backupLog.getId())), update, BackupLog.class,
				BACKUP_LOG);
	}
}
