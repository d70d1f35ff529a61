/*
 * Declares the listing of deleted-user records for a cloud.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.DeletedUser;

import java.util.List;

public interface DeletedUserDao {

	public List<DeletedUser> getAllDeletedUsers(int cloudId, String cloudName);

}
