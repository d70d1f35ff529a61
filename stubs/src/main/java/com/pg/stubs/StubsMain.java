/*
 * Starts every local server the gateway needs, on 127.0.0.1, and runs until stopped (Ctrl-C or kill):
 * MongoDB (with the seed loaded), the ActiveMQ broker, the main server ("paracloud"), S3, FTP,
 * SharePoint / OneDrive for Business and Google Drive.
 * Ports and folders are system properties: see SETTINGS below.
 */
package com.pg.stubs;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StubsMain {

	private static final Logger LOG = Logger.getLogger(StubsMain.class.getName());

	/** Held here so that its level is not lost with it (java.util.logging keeps loggers weakly). */
	private static final Logger OWN_LOGS = Logger.getLogger("com.pg.stubs");

	/** Each setting, its default, and what it is. */
	static final String[][] SETTINGS = {
		{"stubs.mongo.port", "27017", "MongoDB port"},
		{"stubs.mongo.database", "pg", "database the seed goes into and the main server uses"},
		{"stubs.seed", "", "seed file (empty: the one on the class path; none: no seed)"},
		{"stubs.broker.port", "61616", "ActiveMQ broker port (tcp)"},
		{"stubs.paracloud.port", "8090", "main server (paracloud) HTTP port"},
		{"stubs.s3.port", "8085", "S3 port"},
		{"stubs.s3.dir", "/mnt/s3proxy", "folder the S3 buckets are kept in"},
		{"stubs.ftp.port", "21", "FTP port (the gateway's FTP client connects to the standard port)"},
		{"stubs.ftp.home", "/", "home folder of the FTP user pg (the gateway stores to the absolute path of pg.storage.upload.path)"},
		{"stubs.sharepoint.port", "8093", "SharePoint / OneDrive for Business HTTP port"},
		{"stubs.sharepoint.dir", "/mnt/onedrive", "folder the SharePoint sites' files are kept in"},
		{"stubs.googledrive.port", "8094", "Google Drive HTTP port"},
		{"stubs.googledrive.dir", "/mnt/googledrive", "folder the Google Drive files are kept in"},
		{"stubs.skip", "", "servers not to start, comma-separated: mongo, broker, paracloud, s3, ftp, sharepoint, googledrive"},
		{"stubs.log.level", "WARNING", "level of the libraries' logging (java.util.logging names)"},
	};

	private StubsMain() {
	}

	public static void main(String[] args) throws Exception {
		quietLogs(setting("stubs.log.level"));
		Deque<AutoCloseable> running = new ArrayDeque<>();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> closeAll(running), "stubs-stop"));
		try {
			startAll(running);
		} catch (Exception e) {
			closeAll(running);
			throw e;
		}
		LOG.info("all started; stop with Ctrl-C");
		new CountDownLatch(1).await();
	}

	private static void startAll(Deque<AutoCloseable> running) throws Exception {
		List<String> skip = Arrays.asList(setting("stubs.skip").split("\\s*,\\s*"));
		int mongoPort = port("stubs.mongo.port");
		String mongoUri = "mongodb://127.0.0.1:" + mongoPort;
		String database = setting("stubs.mongo.database");
		if (!skip.contains("mongo")) {
			running.push(MongoStub.start(mongoPort));
			LOG.info("MongoDB on " + mongoUri);
			loadSeed(mongoUri, database);
		}
		if (!skip.contains("broker")) {
			BrokerStub broker = BrokerStub.start(port("stubs.broker.port"));
			running.push(broker);
			LOG.info("ActiveMQ on " + broker.url());
		}
		if (!skip.contains("paracloud")) {
			ParacloudStub paracloud = ParacloudStub.start(port("stubs.paracloud.port"), mongoUri, database);
			running.push(paracloud);
			LOG.info("main server on " + paracloud.url() + "/paracloud, database " + database);
		}
		if (!skip.contains("s3")) {
			S3Stub s3 = S3Stub.start(port("stubs.s3.port"), setting("stubs.s3.dir"));
			running.push(s3);
			LOG.info("S3 on " + s3.url() + ", buckets in " + setting("stubs.s3.dir"));
		}
		if (!skip.contains("ftp")) {
			FtpStub ftp = FtpStub.start(port("stubs.ftp.port"), setting("stubs.ftp.home"));
			running.push(ftp);
			LOG.info("FTP on 127.0.0.1:" + ftp.port() + ", user " + FtpStub.USER + " in " + setting("stubs.ftp.home"));
		}
		if (!skip.contains("sharepoint")) {
			SharePointStub sharePoint = SharePointStub.start(port("stubs.sharepoint.port"), setting("stubs.sharepoint.dir"));
			running.push(sharePoint);
			LOG.info("SharePoint on " + sharePoint.url() + ", files in " + setting("stubs.sharepoint.dir"));
		}
		if (!skip.contains("googledrive")) {
			GoogleDriveStub googleDrive = GoogleDriveStub.start(port("stubs.googledrive.port"), setting("stubs.googledrive.dir"));
			running.push(googleDrive);
			LOG.info("Google Drive on " + googleDrive.url() + ", files in " + setting("stubs.googledrive.dir"));
		}
	}

	private static void loadSeed(String mongoUri, String database) throws Exception {
		String seed = setting("stubs.seed");
		if ("none".equals(seed)) {
			return;
		}
		int count = seed.isEmpty() ? Seed.load(mongoUri, database) : Seed.load(mongoUri, database, Path.of(seed));
		LOG.info("seed: " + count + " documents in " + database);
	}

	private static synchronized void closeAll(Deque<AutoCloseable> running) {
		while (!running.isEmpty()) {
			AutoCloseable server = running.pop();
			try {
				server.close();
			} catch (Exception e) {
				LOG.log(Level.WARNING, "stopping " + server.getClass().getSimpleName(), e);
			}
		}
	}

	static String setting(String name) {
		for (String[] setting : SETTINGS) {
			if (setting[0].equals(name)) {
				return System.getProperty(name, setting[1]).trim();
			}
		}
		throw new IllegalArgumentException("no setting " + name);
	}

	private static int port(String name) {
		return Integer.parseInt(setting(name));
	}

	/** Libraries log at the given level and above; this program's own lines at INFO. */
	private static void quietLogs(String level) {
		Logger root = Logger.getLogger("");
		root.setLevel(Level.parse(level));
		for (java.util.logging.Handler handler : root.getHandlers()) {
			handler.setLevel(Level.ALL);
		}
		OWN_LOGS.setLevel(Level.INFO);
	}
}
