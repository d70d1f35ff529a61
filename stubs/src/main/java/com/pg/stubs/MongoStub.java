/*
 * Stands in for MongoDB: mongo-java-server with its in-memory backend, listening on 127.0.0.1.
 * The data lives as long as the server does.
 */
package com.pg.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoStub implements AutoCloseable {

	private final MongoServer server;

	private MongoStub(MongoServer server) {
		this.server = server;
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static MongoStub start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return new MongoStub(server);
	}

	public int port() {
		return server.getLocalAddress().getPort();
	}

	/** The connection string of this server, e.g. mongodb://127.0.0.1:27017 */
	public String uri() {
		return "mongodb://127.0.0.1:" + port();
	}

	@Override
	public void close() {
		server.shutdownNow();
	}
}
