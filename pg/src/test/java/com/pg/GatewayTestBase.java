/*
 * Gives the controller tests a shared setup. The stubs start once, when the class initializes, and
 * their addresses reach the Spring configuration as system properties. Before each test,
 * resetGateway clears the database, the staging folders, two memory-store keys and both queues,
 * then builds MockMvc. Subclasses build agent requests with withFileParams, fileUpload and chunk,
 * and read what the gateway queued with receiveAll.
 */
package com.pg;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.stubs.BrokerStub;
import com.pg.stubs.GoogleDriveStub;
import com.pg.stubs.MongoStub;
import com.pg.stubs.ParacloudStub;
import com.pg.stubs.Seed;
import com.pg.stubs.SharePointStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs the web service's own Spring configuration against MongoDB, broker and main server
 * stand-ins started on free ports, with the seed loaded afresh and the cloud's staging folders
 * emptied before each test.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextHierarchy({ @ContextConfiguration("classpath:pg-context.xml"),
		@ContextConfiguration("file:src/main/webapp/WEB-INF/pg-servlet.xml") })
public abstract class GatewayTestBase {

	protected static final String CLOUD = "pgcloud";
	protected static final String USER = "alice";
	protected static final String DEVICE = "0f8fad5b-d9cb-469f-a165-70867728950e";
	// Queues that receiveAll reads FileInfo messages from; uploads in DownloadControllerTest
	// arrive on BACKUP_QUEUE.
	protected static final String BACKUP_QUEUE = "privacy_gateway_pgcloud";
	protected static final String SYNC_QUEUE = "privacy_gateway_pgcloud_sync";
	protected static final String CLOUD_ROOT = "/mnt/" + CLOUD + "/";
	// SERVER_PATH is CLIENT_PATH as PathConversionHelper rewrites it: backslashes become "/",
	// giving "C:/Users/alice/docs", then "C:" becomes "/C", giving "/C/Users/alice/docs".
	protected static final String CLIENT_PATH = "C:\\Users\\alice\\docs";
	protected static final String SERVER_PATH = "/C/Users/alice/docs";

	private static final String DATABASE = "pg";
	// Started in its own initializer, which runs before the static block below, because
	// ParacloudStub is given MONGO.uri() there.
	private static final MongoStub MONGO = MongoStub.start(0);
	private static final BrokerStub BROKER;
	private static final ParacloudStub PARACLOUD;
	protected static final String DRIVES;
	protected static final SharePointStub SHAREPOINT;
	protected static final GoogleDriveStub GOOGLE_DRIVE;

	static {
		try {
			BROKER = BrokerStub.start(0);
			PARACLOUD = ParacloudStub.start(0, MONGO.uri(), DATABASE);
			// Temporary folder whose onedrive and googledrive subfolders hold the SharePoint and
			// Google Drive stubs' files.
			DRIVES = Files.createTempDirectory("drives").toString();
			SHAREPOINT = SharePointStub.start(0, DRIVES + "/onedrive");
			GOOGLE_DRIVE = GoogleDriveStub.start(0, DRIVES + "/googledrive");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("pg.mongo.uri", MONGO.uri());
		System.setProperty("pg.mongo.database", DATABASE);
		System.setProperty("pg.jms.broker.url", BROKER.url());
		System.setProperty("pg.paracloud.url", PARACLOUD.url());
		System.setProperty("pg.office365.token.url", SHAREPOINT.url() + "/oauth2/token");
		System.setProperty("pg.googledrive.url", GOOGLE_DRIVE.url());
		System.setProperty("pg.googledrive.token.url", GOOGLE_DRIVE.url() + "/token");
	}

	@Autowired
	protected WebApplicationContext wac;

	@Autowired
	protected MongoTemplate mongoTemplate;

	@Autowired
	protected ConnectionFactory connectionFactory;

	protected MockMvc mockMvc;

	@Before
	public void resetGateway() throws Exception {
		mongoTemplate.getDb().drop();
		Seed.load(MONGO.uri(), DATABASE);
		FileUtils.deleteDirectory(new File(CLOUD_ROOT));
		FileUtils.deleteDirectory(new File(PCHelperConstant.getMntTempChunkPath()));
		MemoryStore.delete("deviceUUIDMapInMemstore");
		MemoryStore.delete("uploadCount");
		receiveAll(BACKUP_QUEUE);
		receiveAll(SYNC_QUEUE);
		mockMvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** An agent's upload request for the file, with the values the web service reads. */
	protected MockHttpServletRequestBuilder withFileParams(MockHttpServletRequestBuilder request, String fileName,
			byte[] content) {
		return withFileParams(request, fileName, content, DEVICE);
	}

	protected MockHttpServletRequestBuilder withFileParams(MockHttpServletRequestBuilder request, String fileName,
			byte[] content, String deviceUUID) {
		// file-size is the length of content and fileMD5 is its hex MD5, so both always match the
		// bytes given. file-path is CLIENT_PATH in its client form.
		return request.param("deviceUUID", deviceUUID).param("cloudName", CLOUD).param("userName", USER)
				.param("gatewayName", "gw1").param("prevGatewayName", "gw1").param("file-name", fileName)
				.param("file-path", CLIENT_PATH).param("file-size", String.valueOf(content.length))
				.param("fileMD5", DigestUtils.md5Hex(content)).param("is-exists", "true").param("is-folder", "false")
				.param("modified", "1700000000000").param("is-base-folder", "false").param("osType", "Windows");
	}

	protected MockHttpServletRequestBuilder fileUpload(String fileName, byte[] content) {
		return withFileParams(multipart("/upload/file/").file(new MockMultipartFile("file", fileName, null, content)),
				fileName, content);
	}

	protected MockHttpServletRequestBuilder chunk(String fileName, byte[] whole, String chunkName, byte[] chunk,
			String chunkNames) {
		// For a chunk, file-size and fileMD5 describe whole, the full file, while fileSize and
		// chunkFileMD5 describe this chunk. chunkNames is the comma-separated list of all the
		// file's chunks, such as "1.<md5>,2.<md5>".
		return withFileParams(multipart("/upload/file/chunks/").file(new MockMultipartFile("file", chunkName, null, chunk)),
				fileName, whole).param("fileSize", String.valueOf(chunk.length)).param("fileChunkNames", chunkNames)
				.param("chunkFileName", chunkName).param("chunkFileMD5", DigestUtils.md5Hex(chunk));
	}

	/** Appends one part of the agents' multipart stream: its header lines, then the Base64 data. */
	protected static void part(ByteArrayOutputStream body, String headers, byte[] data) throws IOException {
		// Each part starts with CRLF, "----PARABLUEOF" and CRLF, then the header lines and one
		// more CRLF. The Base64 data has no line ending; the next part's leading CRLF ends it.
		body.write(("\r\n----PARABLUEOF\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(Base64.encodeBase64(data));
	}

	/** Every FileInfo waiting on the queue, taking them off it. */
	protected List<FileInfo> receiveAll(String queue) throws Exception {
		List<FileInfo> received = new ArrayList<FileInfo>();
		try (Connection connection = connectionFactory.createConnection()) {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
			Message message;
			// receive(500) waits up to 500 ms, so the loop ends once the queue stays empty that
			// long, and each drain takes at least that. AUTO_ACKNOWLEDGE removes every message
			// read. A message that is not an ObjectMessage holding a FileInfo throws
			// ClassCastException.
			while ((message = consumer.receive(500)) != null) {
				received.add((FileInfo) ((ObjectMessage) message).getObject());
			}
		}
		return received;
	}
}
