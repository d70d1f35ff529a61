/*
 * Stands in for the main server's ("paracloud") own records: what its calls read from and write
 * into the shared MongoDB database, in the shape Spring Data gives the domain classes
 * (field names as in Java, ObjectId ids, DBRefs for @DBRef fields).
 */
package com.pg.stubs;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Sorts.descending;

import com.mongodb.DBRef;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.Document;
import org.bson.types.ObjectId;

final class ParacloudData {

	/** The fields of the gateway's PciAuthorizationTokenElement. */
	private static final List<String> TOKEN_FIELDS = List.of("accessToken", "refreshToken",
			"authenticationToken", "clientId", "clientSecret", "emailId", "redirectUri", "cloudStorageType",
			"accountId", "sharePointUrl", "cloudName", "userName");

	/** Fields the Java classes declare as long, which JSON alone would leave as int. */
	private static final Set<String> LONG_FIELDS = Set.of("size", "uploadedTimestamp", "uploadedTimeStamp");

	private static final long KB_PER_GB = 1024L * 1024L;

	private final MongoDatabase db;

	ParacloudData(MongoDatabase db) {
		this.db = db;
	}

	/**
	 * The authorisation token record of the user (by its userId), else the first one there is,
	 * as the fields of PciAuthorizationTokenElement; empty when there is none.
	 */
	Map<String, Object> pciToken(String userName) {
		MongoCollection<Document> tokens = db.getCollection("pciAuthorizationTokens");
		Document user = userNamed(userName);
		Document token = user == null ? null : tokens.find(eq("userId", user.get("_id"))).first();
		if (token == null) {
			token = tokens.find().first();
		}
		Map<String, Object> element = new LinkedHashMap<>();
		if (token == null) {
			return element;
		}
		Document owner = token.get("userId") == null ? null
				: db.getCollection("user").find(eq("_id", token.get("userId"))).first();
		for (String field : TOKEN_FIELDS) {
			Object value = token.get(field);
			element.put(field, value == null ? null : value.toString());
		}
		element.put("userName", owner != null ? owner.getString("userName") : userName);
		return element;
	}

	/** The salt of the newest encryption key of a product ("backup" or "sync"), or null. */
	String saltKey(String productType) {
		Document key = db.getCollection("encryptionKey").find(eq("productType", productType))
				.sort(descending("timeStamp")).first();
		return key == null ? null : key.getString("saltKey");
	}

	/**
	 * Stores a BluKryptBackupFileElement (JSON) as the BackupFile record of a user, replacing the
	 * record with the same backupId.
	 */
	void saveFile(String collection, String userName, String elementJson) {
		Document sent = Document.parse(elementJson);
		Object backupId = sent.remove("backupId");
		if (!(backupId instanceof String) || !ObjectId.isValid((String) backupId)) {
			throw new IllegalArgumentException("backupId is not an ObjectId: " + backupId);
		}
		ObjectId id = new ObjectId((String) backupId);
		Document record = new Document("_id", id);
		sent.forEach((field, value) -> {
			if (value != null) {
				record.append(field, "chunkFiles".equals(field) ? chunkFiles(value) : asDeclared(field, value));
			}
		});
		record.append("userName", userName);
		db.getCollection(collection).replaceOne(eq("_id", id), record, new ReplaceOptions().upsert(true));
	}

	/** ChunkFile sub-documents; Spring Data keeps a nested "id" property as "_id". */
	private static List<Document> chunkFiles(Object value) {
		List<Document> chunks = new ArrayList<>();
		for (Object item : (List<?>) value) {
			Document chunk = new Document();
			((Document) item).forEach((field, inner) -> {
				if (inner == null) {
					return;
				}
				if ("id".equals(field)) {
					String id = inner.toString();
					chunk.append("_id", ObjectId.isValid(id) ? new ObjectId(id) : id);
				} else {
					chunk.append(field, asDeclared(field, inner));
				}
			});
			chunks.add(chunk);
		}
		return chunks;
	}

	private static Object asDeclared(String field, Object value) {
		return LONG_FIELDS.contains(field) && value instanceof Number ? ((Number) value).longValue() : value;
	}

	/**
	 * Records a new sync revision of a file: a ConsolidatedImage and its FileRevision.
	 * Returns the ids {fileRevision, consolidatedImage}.
	 */
	ObjectId[] recordRevision(String fileName, String userName) {
		ObjectId imageId = new ObjectId();
		db.getCollection("consolidatedImage").insertOne(new Document("_id", imageId)
				.append("fileName", fileName)
				.append("miniCloud", false));
		ObjectId revisionId = new ObjectId();
		db.getCollection("fileRevision").insertOne(new Document("_id", revisionId)
				.append("consolidatedImage", new DBRef("consolidatedImage", imageId))
				.append("compressed", false)
				.append("userName", userName)
				.append("lastModifiedTime", System.currentTimeMillis()));
		return new ObjectId[] {revisionId, imageId};
	}

	/**
	 * Whether storing sizeBytes more would take the user past the storage of the sync policy
	 * (userSizeAllowed in GB, -1 for no limit); storageUtilized of the user's sync overview is in KB.
	 */
	boolean storageLimitReached(String userName, long sizeBytes) {
		Document user = userNamed(userName);
		if (user == null) {
			return false;
		}
		Document mapping = db.getCollection("userBackupPolicyMapping")
				.find(eq("user.$id", user.get("_id"))).first();
		Document policy = mapping == null ? null : deref(mapping.get("syncPolicy"));
		if (policy == null || !(policy.get("userSizeAllowed") instanceof Number)) {
			return false;
		}
		long allowedGb = ((Number) policy.get("userSizeAllowed")).longValue();
		if (allowedGb < 0) {
			return false;
		}
		Document overview = deref(user.get("userSyncOverView"));
		double usedKb = overview != null && overview.get("storageUtilized") instanceof Number
				? ((Number) overview.get("storageUtilized")).doubleValue() : 0;
		long addedKb = (sizeBytes + 1023) / 1024;
		return usedKb + addedKb > allowedGb * KB_PER_GB;
	}

	/** Removes a user's backup file record; whether there was one. */
	boolean deleteBackupFile(String userName, String backupId) {
		if (backupId == null || !ObjectId.isValid(backupId)) {
			return false;
		}
		return db.getCollection("backupFile")
				.deleteOne(and(eq("_id", new ObjectId(backupId)), eq("userName", userName)))
				.getDeletedCount() > 0;
	}

	List<String> cloudNames() {
		List<String> names = new ArrayList<>();
		for (Document cloud : db.getCollection("cloud").find()) {
			if (cloud.getString("cloudName") != null) {
				names.add(cloud.getString("cloudName"));
			}
		}
		return names;
	}

	private Document userNamed(String userName) {
		return userName == null ? null : db.getCollection("user").find(eq("userName", userName)).first();
	}

	/** The document a DBRef points at (read back either as DBRef or as {$ref, $id}). */
	private Document deref(Object reference) {
		String collection;
		Object id;
		if (reference instanceof DBRef) {
			collection = ((DBRef) reference).getCollectionName();
			id = ((DBRef) reference).getId();
		} else if (reference instanceof Document && ((Document) reference).containsKey("$ref")) {
			collection = ((Document) reference).getString("$ref");
			id = ((Document) reference).get("$id");
		} else {
			return null;
		}
		return db.getCollection(collection).find(eq("_id", id)).first();
	}
}
