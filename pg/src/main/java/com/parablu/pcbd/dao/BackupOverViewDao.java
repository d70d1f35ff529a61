/*
 * Declares how a per-device backup overview record is stored.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DeviceBackupOverView;

public interface BackupOverViewDao {

	public void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView);

}
