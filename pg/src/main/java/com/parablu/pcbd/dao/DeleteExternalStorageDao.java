package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DeletedBackUpImage;

import java.util.List;

/**
 * The trash table of chunks to be removed from storage.
 */
public interface DeleteExternalStorageDao {

	public List<DeletedBackUpImage> getAllDeletedBackupImages(int cloudId);

	public void deleteBackupImage(int cloudId, DeletedBackUpImage deletedBackUpImage);

}
