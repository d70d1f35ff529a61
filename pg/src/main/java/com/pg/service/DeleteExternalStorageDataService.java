/*
 * The shown implementation removes a deleted user's backups, or the listed trashed chunks, from
 * local and blob storage.
 */
package com.pg.service;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeletedBackUpImage;

import java.util.List;

public interface DeleteExternalStorageDataService {

	public void deleteExternalStorageData(String userName, Cloud cloud);

	public void deleteExternalChunkData(int cloudId, List<DeletedBackUpImage> deletedBackupImages);

}
