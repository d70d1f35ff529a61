/*
 * Declares user record reads by name, by id or all at once, a save, and the update of a user's
 * storage path with an isSync flag.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.User;

import java.util.List;

public interface UserDao {

	public List<User> getAllUsers(int cloudId, String cloudName);

	public User getUserInfoByName(int cloudId, String cloudName, String userName);

	public User getUserInfo(int cloudId, String cloudName, String userId);

	public void saveUser(int cloudId, String cloudName, User user);

	public void updateUserStoragePath(int cloudId, String userName, String path, boolean isSync);

}
