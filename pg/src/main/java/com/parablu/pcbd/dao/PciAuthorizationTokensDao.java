/*
 * Declares reads and writes of PciAuthorizationTokens records, which hold an access and a refresh
 * token per user id: one service-account record, one record by user id, all records, and a token
 * update by user id.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.PciAuthorizationTokens;

import java.util.List;

import org.bson.types.ObjectId;

public interface PciAuthorizationTokensDao {

	public PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName);

	public void updatePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId, String accessToken, String refreshToken);

	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId);

	public List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName);

}
