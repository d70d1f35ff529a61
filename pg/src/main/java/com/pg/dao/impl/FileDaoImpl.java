/*
 * Every pending file follows one path: a save method writes the FileInfo with MongoTemplate, then
 * sends it as a JMS object message. The queue name is the prefix plus the cloud name, lowercased,
 * with "_sync" added for sync files. Lookups go by the string id in these collections, and
 * getBackupFile falls back from stored files to pending records, converting them. Both templates
 * are set through setters and must be in place before any call; the class holds no other state.
 */
package com.pg.dao.impl;

import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

/**
 * Pending backup and sync files are kept in the collections fileInfo and syncFileInfo and handed
 * to the upload jobs through the queues privacy_gateway_&lt;cloud&gt; and
 * privacy_gateway_&lt;cloud&gt;_sync. Files stored in the cloud wait in pgBackupFile until they are
 * moved to the main server.
 */
public class FileDaoImpl implements FileDao {

	private static Logger logger = LoggerFactory.getLogger(FileDaoImpl.class);

	private static final String FILE_INFO = "fileInfo";
	private static final String SYNC_FILE_INFO = "syncFileInfo";
	private static final String PG_BACKUP_FILE = "pgBackupFile";
	private static final String SYNC_FILE = "syncFile";
	/**
	 * The whole name is lowercased, so a cloud named "East1" gives the queues
	 * privacy_gateway_east1 and privacy_gateway_east1_sync.
	 */
	private static final String QUEUE_PREFIX = "privacy_gateway_";

	private MongoTemplate mongoTemplate;

	private JmsTemplate jmsTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}

	@Override
	public void saveFileInfo(FileInfo fileInfo, String cloudName, String userName, String gatewayName) {
		// Only cloudName decides the queue; the user and gateway names do not change where the
		// record goes.
		saveAndSend(fileInfo, FILE_INFO, (QUEUE_PREFIX + cloudName).toLowerCase());
	}

	@Override
	public void saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName) {
		if (isBackup) {
			// The user name comes from the FileInfo itself, and both branches end in saveAndSend.
			saveFileInfo(fileInfo, cloudName, fileInfo.getUserName(), "");
		} else {
			saveFileInfoForSync(fileInfo, cloudName, "");
		}
	}

	@Override
	public void saveFileInfoForSync(FileInfo fileInfo, String cloudName, String gatewayName) {
		saveAndSend(fileInfo, SYNC_FILE_INFO, (QUEUE_PREFIX + cloudName + "_sync").toLowerCase());
	}

	/**
	 * When the message cannot be sent the stored record is removed again and the JMS exception is
	 * rethrown, so the caller's clean-up leaves no pending record behind.
	 */
	private void saveAndSend(final FileInfo fileInfo, String collection, String queue) {
		// The record is written before the message is sent, so it already exists when the message
		// goes out. save replaces a document with the same id, so sending the same FileInfo again
		// overwrites it.
		mongoTemplate.save(fileInfo, collection);
		try {
			// createObjectMessage serializes the FileInfo, so it and everything it holds must be
			// Serializable.
			jmsTemplate.send(queue, session -> session.createObjectMessage(fileInfo));
		} catch (JmsException e) {
			logger.error("Unable to send file " + fileInfo.getId() + " to queue " + queue + " : " + e.getMessage());
			// The same collection name is used for the remove, so a failed sync send deletes from
			// syncFileInfo, not from fileInfo.
			mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, collection);
			// Rethrowing means the debug line below runs only after a successful send.
			throw e;
		}
		logger.debug("File " + fileInfo.getId() + " sent to queue " + queue);
	}

	/**
	 * The stored file with that id, or one built from the backup or sync file the gateway holds.
	 */
	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		// A file already stored in the cloud takes precedence over pending records with the same
		// id.
		BackupFile backupFile = mongoTemplate.findById(backupId, BackupFile.class, PG_BACKUP_FILE);
		if (backupFile != null) {
			return backupFile;
		}
		// Backup records are checked before sync records, so an id present in both yields the
		// backup record.
		FileInfo fileInfo = findFileInfo(backupId, FILE_INFO);
		if (fileInfo == null) {
			fileInfo = findFileInfo(backupId, SYNC_FILE_INFO);
		}
		if (fileInfo == null) {
			return null;
		}
		backupFile = new BackupFile();
		// The ObjectId and the string form of the same id are both set, so callers can read
		// either.
		backupFile.setBackupId(new ObjectId(backupId));
		backupFile.setId(backupId);
		backupFile.setFileName(fileInfo.getFileName());
		backupFile.setFilePath(fileInfo.getFilePath());
		backupFile.setMd5(fileInfo.getMd5());
		backupFile.setSize(fileInfo.getSize());
		backupFile.setDeviceUUID(fileInfo.getDeviceUUID());
		backupFile.setCompressed(fileInfo.isCompressed());
		// A pending file knows only its chunk names, so each becomes a ChunkFile holding just a
		// name. getChunkFiles must return a non-null list for add to work.
		if (fileInfo.getChunkFiles() != null) {
			for (String chunkName : fileInfo.getChunkFiles()) {
				ChunkFile chunkFile = new ChunkFile();
				chunkFile.setFileName(chunkName);
				backupFile.getChunkFiles().add(chunkFile);
			}
		}
		return backupFile;
	}

	@Override
	public void deleteBackupFile(String userName, String cloudName, String backupId, String gatewayName) {
		// An id that is not an ObjectId string returns before any delete, so prefixed sync ids are
		// not removed here; deleteSyncFile removes those.
		if (!ObjectId.isValid(backupId)) {
			return;
		}
		// Removing from all three collections clears the id whether it is stored, pending as a
		// backup or pending as a sync.
		mongoTemplate.remove(byId(backupId), BackupFile.class, PG_BACKUP_FILE);
		mongoTemplate.remove(byId(backupId), FileInfo.class, FILE_INFO);
		mongoTemplate.remove(byId(backupId), FileInfo.class, SYNC_FILE_INFO);
	}

	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String backupId) {
		return findFileInfo(backupId, FILE_INFO);
	}

	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String backupId) {
		// Reads the same collection as getFileInfo; sync records are reached only through
		// getFileFromPG with sync set to true.
		return findFileInfo(backupId, FILE_INFO);
	}

	@Override
	public void deleteFile(FileInfo fileInfo, String cloudName) {
		removeFileInfo(fileInfo, FILE_INFO);
	}

	/**
	 * The file is stored in the cloud now, so it is no longer pending: its FileInfo is removed.
	 */
	@Override
	public void saveFileInfoForTrends(BackupFile backupFile, String cloudName, String gatewayName, String storageType) {
		if (backupFile == null) {
			return;
		}
		// An empty id is filled from backupId, so the saved document and the remove below use the
		// same key.
		if (StringUtils.isEmpty(backupFile.getId()) && backupFile.getBackupId() != null) {
			backupFile.setId(backupFile.getBackupId().toString());
		}
		mongoTemplate.save(backupFile, PG_BACKUP_FILE);
		// Only the pending backup record is removed; a pending sync record with the same id stays.
		mongoTemplate.remove(byId(backupFile.getId()), FileInfo.class, FILE_INFO);
	}

	@Override
	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		return findFileInfo(id, sync ? SYNC_FILE_INFO : FILE_INFO);
	}

	@Override
	public BackupFile getSyncFile(String userName, String cloudName, String backupId, String gatewayName) {
		if (!ObjectId.isValid(backupId)) {
			return null;
		}
		BackupFile backupFile = mongoTemplate.findById(backupId, BackupFile.class, SYNC_FILE);
		if (backupFile != null) {
			// The document was found by a valid ObjectId string, so its id converts back without
			// error, and backupId is filled for callers that read the ObjectId form.
			backupFile.setBackupId(new ObjectId(backupFile.getId()));
		}
		return backupFile;
	}

	@Override
	public void deleteSyncFile(FileInfo fileInfo, String cloudName, String gatewayName) {
		removeFileInfo(fileInfo, SYNC_FILE_INFO);
	}

	@Override
	public long getThreadSize(String cloudName) {
		// The limit comes from PCHelperConstant and is the same for every cloud name.
		return PCHelperConstant.getThreadLimit();
	}

	@Override
	public List<BackupFile> getFileInfoForTrends(String cloudName, String gatewayName) {
		// Loads every stored file in one list, across all clouds and gateways, so the result grows
		// with the collection.
		return mongoTemplate.findAll(BackupFile.class, PG_BACKUP_FILE);
	}

	@Override
	public void deleteFileInfoForTrends(BackupFile backupFile, String cloudName, String gatewayName) {
		if (backupFile == null) {
			return;
		}
		String id = backupFile.getId();
		// The id falls back to backupId the same way as in saveFileInfoForTrends, so a file saved
		// there is found here.
		if (StringUtils.isEmpty(id) && backupFile.getBackupId() != null) {
			id = backupFile.getBackupId().toString();
		}
		// When neither id is set, nothing is removed and no query runs on a null id.
		if (!StringUtils.isEmpty(id)) {
			mongoTemplate.remove(byId(id), BackupFile.class, PG_BACKUP_FILE);
		}
	}

	/**
	 * Sync ids may carry a prefix, so any non-empty id is looked up as it is.
	 */
	private FileInfo findFileInfo(String id, String collection) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		return mongoTemplate.findById(id, FileInfo.class, collection);
	}

	private void removeFileInfo(FileInfo fileInfo, String collection) {
		// A null FileInfo or an empty id returns without running a delete.
		if (fileInfo == null || StringUtils.isEmpty(fileInfo.getId())) {
			return;
		}
		mongoTemplate.remove(byId(fileInfo.getId()), FileInfo.class, collection);
	}

	private static Query byId(String id) {
		// Spring Data maps the id property to _id, so this matches the same key that save and
		// findById use.
		return Query.query(Criteria.where("id").is(id));
	}
}
