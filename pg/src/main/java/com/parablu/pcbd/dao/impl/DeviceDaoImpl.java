/*
 * Reads device records and groups them by owner. getAllDevicesByUser walks every device once;
 * getAllDeviceByUserName first finds the user by name, then the devices whose stored user
 * reference holds that user's id.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class DeviceDaoImpl implements DeviceDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		return mongoTemplate.findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), Device.class);
	}

	/**
	 * Groups all devices by the owner's user name; devices without an owner go under "".
	 */
	@Override
	public Map<String, List<Device>> getAllDevicesByUser(int cloudId) {
		// LinkedHashMap keeps user names in the order their first device came back, e.g. devices
		// of a, b, a give keys a then b, with two devices under a.
		Map<String, List<Device>> devicesByUser = new LinkedHashMap<String, List<Device>>();
		for (Device device : mongoTemplate.findAll(Device.class)) {
			String userName = "";
			// A user whose name is null also falls under the empty key.
			if (device.getUser() != null && device.getUser().getUserName() != null) {
				userName = device.getUser().getUserName();
			}
			devicesByUser.computeIfAbsent(userName, key -> new ArrayList<Device>()).add(device);
		}
		return devicesByUser;
	}

	@Override
	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		User user = mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName)), User.class);
		// An unknown user name gives an empty list, not null.
		if (user == null) {
			return new ArrayList<Device>();
		}
		return mongoTemplate.find(new Query(Criteria.where("user.$id").is(user.getUserId())), Device.class);
	}

}
