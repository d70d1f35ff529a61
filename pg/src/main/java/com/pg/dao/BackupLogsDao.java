/*
 * Single write operation for backup logs, taking a cloud id and name.
 */
package com.pg.dao;

import com.pg.domain.BackupLog;

public interface BackupLogsDao {

	public void saveBackupLog(int cloudId, String cloudName, BackupLog backupLog);

}
