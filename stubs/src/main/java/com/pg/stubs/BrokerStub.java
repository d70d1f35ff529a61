/*
 * Stands in for the ActiveMQ message broker: an embedded activemq-broker without persistence,
 * listening on tcp://127.0.0.1:<port>.
 */
package com.pg.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;

public final class BrokerStub implements AutoCloseable {

	private static final AtomicInteger COUNT = new AtomicInteger();

	private final BrokerService broker;
	private final TransportConnector connector;
	private final File dataDirectory;

	private BrokerStub(BrokerService broker, TransportConnector connector, File dataDirectory) {
		this.broker = broker;
		this.connector = connector;
		this.dataDirectory = dataDirectory;
	}

	/** Starts a broker on 127.0.0.1; port 0 picks a free port. */
	public static BrokerStub start(int port) throws Exception {
		// Kept out of the working directory: the broker may still spool to it.
		File dataDirectory = Files.createTempDirectory("stubs-activemq").toFile();
		BrokerService broker = new BrokerService();
		broker.setBrokerName("stubs-" + COUNT.incrementAndGet());
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setDataDirectoryFile(dataDirectory);
		TransportConnector connector = broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		return new BrokerStub(broker, connector, dataDirectory);
	}

	public int port() {
		try {
			return connector.getConnectUri().getPort();
		} catch (IOException | java.net.URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The broker URL for clients, e.g. tcp://127.0.0.1:61616 */
	public String url() {
		return "tcp://127.0.0.1:" + port();
	}

	@Override
	public void close() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
		Folders.delete(dataDirectory.toPath());
	}
}
