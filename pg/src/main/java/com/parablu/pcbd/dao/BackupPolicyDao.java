/*
 * Declares the lookup of the thread size set by backup policies.
 */
package com.parablu.pcbd.dao;

public interface BackupPolicyDao {

	public long getThreadSize(int cloudId, String cloudName);

}
