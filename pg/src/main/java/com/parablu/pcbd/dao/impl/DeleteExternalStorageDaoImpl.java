/*
 * Reads and removes trash-table records of chunks awaiting removal from storage; these records are
 * written by deleteUnReferencedChunks in ExternalStorageBackupFileDaoImpl.
 */
package com.parablu.pcbd.dao.impl;

import com.parablu.pcbd.dao.DeleteExternalStorageDao;
import com.parablu.pcbd.domain.DeletedBackUpImage;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class DeleteExternalStorageDaoImpl implements DeleteExternalStorageDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<DeletedBackUpImage> getAllDeletedBackupImages(int cloudId) {
		// Loads every record of the trash table into memory at once.
		return mongoTemplate.findAll(DeletedBackUpImage.class);
	}

	@Override
	public void deleteBackupImage(int cloudId, DeletedBackUpImage deletedBackUpImage) {
		// A null record or one without an id removes nothing.
		if (deletedBackUpImage == null || deletedBackUpImage.getId() == null) {
			return;
		}
		mongoTemplate.remove(new Query(Criteria.where("_id").is(deletedBackUpImage.getId())), DeletedBackUpImage.class);
	}

}
