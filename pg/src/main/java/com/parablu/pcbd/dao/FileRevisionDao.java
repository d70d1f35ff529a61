/*
 * Declares storage of sync file revisions, their consolidated images and the cloud-wide and daily
 * sync overviews, plus the lookup and deletion of expired revisions.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DailySyncOverView;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SyncOverView;
import com.parablu.pcbd.domain.ConsolidatedImage;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Sync revisions and the sync overviews.
 */
public interface FileRevisionDao {

	public SyncOverView getSyncOverview(int cloudId);

	public void saveSyncOverview(int cloudId, SyncOverView syncOverView);

	public DailySyncOverView getDailySyncOverview(int cloudId, long overViewDate);

	public void saveDailySyncOverview(int cloudId, DailySyncOverView dailySyncOverView);

	/**
	 * Returns the revisions last modified strictly before filesExpiredDate.
	 */
	public List<FileRevision> getAllFilesTobeDeleted(int cloudId, long filesExpiredDate);

	public void deleteRevision(int cloudId, String cloudName, FileRevision fileRevision);

	/**
	 * Deletes by hex ids alone, unlike the other overload, which also releases the chunks of the
	 * stored sync file.
	 */
	public void deleteRevision(int cloudId, String syncRevisionId, String consolidatedImageId);

	public void updateExternalStorageStatusOfFile(int cloudId, String cloudName, ObjectId syncRevisionId, String storagePlace);

	public void saveConsolidatedImage(int cloudId, ConsolidatedImage consolidatedImage);

	public void saveRevision(int cloudId, FileRevision fileRevision);

}
