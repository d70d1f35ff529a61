/*
 * Declares how a per-user sync overview record is saved.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.UserSyncOverView;

public interface UserSyncOverViewDao {

	public void saveUserSyncOverViewToDB(int cloudId, UserSyncOverView userSyncOverView);

}
