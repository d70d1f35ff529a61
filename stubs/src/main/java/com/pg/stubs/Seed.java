/*
 * Stands in for the data the main server owns: loads the seed (seed/seed.json, on the class path
 * as com/pg/stubs/seed.json) into a MongoDB database. The seed maps a collection name to its
 * documents, in MongoDB extended JSON; each named collection is dropped first. Sub-documents of the
 * form {"$ref": ..., "$id": ...} are stored as com.mongodb.DBRef, as Spring Data writes @DBRef.
 */
package com.pg.stubs;

import com.mongodb.DBRef;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bson.Document;

public final class Seed {

	/** Where the seed lies on the class path. */
	public static final String RESOURCE = "com/pg/stubs/seed.json";

	private Seed() {
	}

	/** Loads the seed from the class path; returns the number of documents inserted. */
	public static int load(String mongoUri, String database) {
		return load(mongoUri, database, resourceText());
	}

	/** Loads the seed from a file. */
	public static int load(String mongoUri, String database, Path seedFile) throws IOException {
		return load(mongoUri, database, Files.readString(seedFile));
	}

	public static int load(String mongoUri, String database, String seedJson) {
		try (MongoClient client = MongoClients.create(mongoUri)) {
			return load(client.getDatabase(database), seedJson);
		}
	}

	public static int load(MongoDatabase database, String seedJson) {
		Document seed = Document.parse(seedJson);
		Set<String> existing = database.listCollectionNames().into(new HashSet<>());
		int inserted = 0;
		for (Map.Entry<String, Object> collection : seed.entrySet()) {
			if (existing.contains(collection.getKey())) {
				database.getCollection(collection.getKey()).drop();
			}
			List<Document> documents = new ArrayList<>();
			for (Object document : (List<?>) collection.getValue()) {
				documents.add((Document) withDbRefs(document));
			}
			if (!documents.isEmpty()) {
				database.getCollection(collection.getKey()).insertMany(documents);
				inserted += documents.size();
			}
		}
		return inserted;
	}

	/** Turns every {"$ref", "$id"} sub-document into a DBRef, at any depth. */
	static Object withDbRefs(Object value) {
		if (value instanceof Document) {
			Document document = (Document) value;
			if (document.containsKey("$ref") && document.containsKey("$id")) {
				return new DBRef(document.getString("$db"), document.getString("$ref"), document.get("$id"));
			}
			Document converted = new Document();
			document.forEach((key, inner) -> converted.append(key, withDbRefs(inner)));
			return converted;
		}
		if (value instanceof List) {
			List<Object> converted = new ArrayList<>();
			for (Object inner : (List<?>) value) {
				converted.add(withDbRefs(inner));
			}
			return converted;
		}
		return value;
	}

	private static String resourceText() {
		try (InputStream in = Seed.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("no " + RESOURCE + " on the class path");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
