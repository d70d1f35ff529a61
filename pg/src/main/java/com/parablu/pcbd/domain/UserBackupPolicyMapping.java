/*
 * Links one User to a BackupPolicy and a SyncPolicy. All three are @DBRef fields, so the mapping
 * document holds references to separately stored records. Spring Data resolves them on read, and
 * saving a mapping does not save them.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class UserBackupPolicyMapping {

	private ObjectId id;

	@DBRef
	private User user;

	@DBRef
	private BackupPolicy backupPolicy;

	@DBRef
	private SyncPolicy syncPolicy;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public BackupPolicy getBackupPolicy() {
		return backupPolicy;
	}

	public void setBackupPolicy(BackupPolicy backupPolicy) {
		this.backupPolicy = backupPolicy;
	}

	public SyncPolicy getSyncPolicy() {
		return syncPolicy;
	}

	public void setSyncPolicy(SyncPolicy syncPolicy) {
		this.syncPolicy = syncPolicy;
	}
}
