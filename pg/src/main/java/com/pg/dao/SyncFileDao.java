/*
 * Two read queries keyed by cloud id: the mini clouds, and a user's last sync file.
 */
package com.pg.dao;

import com.parablu.pcbd.domain.BackupFile;
import com.parablu.pcbd.domain.MiniCloud;

import java.util.List;

public interface SyncFileDao {

	public List<MiniCloud> getAllMiniClouds(int cloudId);

	public BackupFile getLastSyncFile(int cloudId, String cloudName, String userName);

}
