/*
 * Declares how a daily per-user, per-device backup overview is stored.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DailyUserBackupOverView;

public interface DailyUserBackupOverviewDao {

	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView);

}
