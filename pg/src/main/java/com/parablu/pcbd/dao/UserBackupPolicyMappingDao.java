/*
 * Declares the lookup of the backup policy mapping for a user, given either by name or as a User
 * record.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;

public interface UserBackupPolicyMappingDao {

	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName);

	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, User user);

}
