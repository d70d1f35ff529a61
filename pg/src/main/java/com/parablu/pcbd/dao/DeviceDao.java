/*
 * Declares device lookups: one device by its UUID, all devices grouped by owner name, or the
 * devices of one named user.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Device;

import java.util.List;
import java.util.Map;

public interface DeviceDao {

	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID);

	public Map<String, List<Device>> getAllDevicesByUser(int cloudId);

	public List<Device> getAllDeviceByUserName(int cloudId, String userName);

}
