/*
 * Declares how a synced file gets its FileRevision and how a sync user's chunk size is read.
 */
package com.pg.sync.service;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FileRevision;
import com.pg.element.SyncFileElement;

public interface SyncUploadService {

	public FileRevision insertSyncEntryForFile(int cloudId, String cloudName, Cloud cloud, SyncFileElement syncFileElement, int miniCloudId,
			String deviceUUID, boolean isCompressed);

	/**
	 * The shown implementation returns one element: the user's sync policy chunk size, or 0
	 * without one.
	 */
	public int[] getChunkSizeForSyncUser(int cloudId, String cloudName, String userName);

}
