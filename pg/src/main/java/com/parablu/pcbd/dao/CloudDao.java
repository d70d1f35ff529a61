/*
 * Declares lookups of cloud records, all of them or one by name.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Cloud;

import java.util.List;

public interface CloudDao {

	public List<Cloud> getAllClouds();

	public Cloud getCloudDetails(String cloudName);

}
