/*
 * Declares one upload entry point taking cloud id and name, a BackupElement, version limit,
 * device, and write-concern, legal-hold and full-backup flags.
 */
package com.pg.service;

import com.parablu.pcbd.domain.Device;
import com.pg.element.BackupElement;

public interface BackupService {

	public String uploadExternalFileToBackUp(int cloudId, String cloudName, BackupElement fileElement, int maxVersionsTokeep, Device device,
			boolean isWriteConcernReplicaSafe, String userUnderLegalHold, boolean isFullBackup);

}
