/*
 * Stores and queries backup image records through a MongoTemplate given by setMongoTemplate, which
 * must be called before any other method. Lookups of one file go through fileQuery, which matches
 * the device reference, file name and device path, and NEWEST_FIRST orders the results so a list
 * and its single-record counterpart agree on which revision is current. Deletion by record and by
 * id both end in deleteBackupFile.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Device;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class BackUpImageDaoImpl implements BackUpImageDao {

	/**
	 * Ties on lastServerModifiedTime fall back to _id, so findOne picks the same record every
	 * time; without it two revisions with the same timestamp could come back in either order.
	 */
	private static final Sort NEWEST_FIRST = Sort.by(Sort.Direction.DESC, "lastServerModifiedTime", "_id");

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<BackUpImage> getContainerChildren(int cloudId, String containerName, Device device) {
		// device.$id reads the id inside the stored device reference; device must not be null.
		Query query = new Query(Criteria.where("device.$id").is(device.getId()).and("containerName").is(containerName))
				.with(NEWEST_FIRST);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readPreference) {
		Query query = fileQuery(fileName, devicePath, device).with(NEWEST_FIRST);
		// When readPreference is true the query may be served by a secondary replica, which can
		// lag behind the latest writes.
		if (readPreference) {
			query.allowSecondaryReads();
		}
		return mongoTemplate.find(query, BackUpImage.class);
	}

	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, boolean isWriteConcernReplicaSafe) {
		mongoTemplate.save(backUpImage);
	}

	/**
	 * The newest record of that file; a null devicePath matches records without a path.
	 */
	@Override
	public BackUpImage getBackUpImageForFile(int cloudId, String cloudName, String fileName, String devicePath,
			Device device, boolean readPreference) {
		Query query = fileQuery(fileName, devicePath, device).with(NEWEST_FIRST);
		if (readPreference) {
			query.allowSecondaryReads();
		}
		return mongoTemplate.findOne(query, BackUpImage.class);
	}

	@Override
	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String cloudName, String fileName, Device device) {
		// Passing null as the path makes devicePath match records where it is null or missing,
		// following MongoDB equality on null.
		return mongoTemplate.findOne(fileQuery(fileName, null, device).with(NEWEST_FIRST), BackUpImage.class);
	}

	@Override
	public void saveImageToBackUpDao(int cloudId, String cloudName, BackUpImage backUpImage) {
		mongoTemplate.save(backUpImage);
	}

	@Override
	public List<BackUpImage> getChildrenByFolder(int cloudId, String cloudName, String folderPath, ObjectId deviceId) {
		// Matches only records whose devicePath equals folderPath exactly, so files in deeper
		// subfolders are not returned; no order is set.
		Query query = new Query(Criteria.where("device.$id").is(deviceId).and("devicePath").is(folderPath));
		return mongoTemplate.find(query, BackUpImage.class);
	}

	@Override
	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage) {
		// A null image or an image without an id is a no-op.
		if (backUpImage != null && backUpImage.getId() != null) {
			deleteBackupFile(cloudId, cloudName, backUpImage.getId());
		}
	}

	@Override
	public void updateAzureFileStatusinBackupImageTable(int cloudId, String cloudName, ObjectId backupId,
			String storagePlace) {
		// Only storagePlace changes; an unknown backupId matches nothing and updates nothing.
		mongoTemplate.updateFirst(new Query(Criteria.where("_id").is(backupId)),
				Update.update("storagePlace", storagePlace), BackUpImage.class);
	}

	@Override
	public void deleteBackupFile(int cloudId, String cloudName, ObjectId backupId) {
		if (backupId != null) {
			mongoTemplate.remove(new Query(Criteria.where("_id").is(backupId)), BackUpImage.class);
		}
	}

	/**
	 * The hex id of the user's newest image with that checksum, or null.
	 */
	@Override
	public String getBackupIDForMd5(int cloudId, String userName, String md5Checksum) {
		Query query = new Query(Criteria.where("userName").is(userName).and("md5Checksum").is(md5Checksum))
				.with(NEWEST_FIRST);
		BackUpImage backUpImage = mongoTemplate.findOne(query, BackUpImage.class);
		return backUpImage == null ? null : backUpImage.getId().toHexString();
	}

	/**
	 * The device's files at devicePath or below it (all of them for "" or "/"), by path, name and newest first.
	 */
	@Override
	public List<BackUpImage> getBackUpImagesUnderPath(int cloudId, Device device, String devicePath, int skip,
			int limit) {
		Criteria criteria = Criteria.where("device.$id").is(device.getId()).and("folder").is(false);
		// An empty, null or root path adds no path filter. For devicePath "/docs" the two branches
		// match "/docs" itself and anything starting with "/docs/", such as "/docs/a/b", but not
		// "/docs2"; Pattern.quote keeps characters such as dots in the path literal in the regex.
		if (devicePath != null && !devicePath.isEmpty() && !"/".equals(devicePath)) {
			criteria.orOperator(Criteria.where("devicePath").is(devicePath),
					Criteria.where("devicePath").regex("^" + Pattern.quote(devicePath + "/")));
		}
		// Path and name ascending keep a folder's files together and each file's revisions
		// adjacent, newest first; this fixed order is what lets skip and limit page through the
		// results. A limit of 0 means no limit in MongoDB.
		Sort sort = Sort.by("devicePath", "fileName").and(Sort.by(Sort.Direction.DESC, "lastServerModifiedTime"));
		Query query = new Query(criteria).with(sort).skip(skip).limit(limit);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	private Query fileQuery(String fileName, String devicePath, Device device) {
		// Shared by getVersions, getBackUpImageForFile and getBackUpImageForFileWithNullPath so
		// all three match a file the same way.
		return new Query(Criteria.where("device.$id").is(device.getId()).and("fileName").is(fileName)
				.and("devicePath").is(devicePath));
	}

}
