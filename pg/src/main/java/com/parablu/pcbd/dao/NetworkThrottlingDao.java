/*
 * Declares the lookup of network throttling rules for a gateway given by pgName and a throttle
 * type.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.NetworkThrottling;

import java.util.List;

public interface NetworkThrottlingDao {

	public List<NetworkThrottling> getNetworkThrottlingsByType(int cloudId, String cloudName, String pgName, String type);

}
