package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.FileRevision;
import com.pg.domain.FileInfo;
import com.pg.element.BackupElement;
import com.pg.element.SyncFileElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.BackupService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.stubs.BrokerStub;
import com.pg.stubs.MongoStub;
import com.pg.stubs.ParacloudStub;
import com.pg.stubs.Seed;
import com.pg.sync.service.SyncUploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.quartz.JobDetail;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Loads the timer's own configuration, with its scheduler not started, against MongoDB, broker
 * and main server stand-ins on free ports. Jobs are built from their job details as Quartz
 * builds them, and run by the tests.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:timer-context.xml")
public abstract class TimerTestBase {

	protected static final String CLOUD = "pgcloud";
	protected static final String USER = "alice";
	protected static final String DEVICE = "0f8fad5b-d9cb-469f-a165-70867728950e";
	protected static final String CLOUD_ROOT = "/mnt/" + CLOUD + "/";
	protected static final String STORAGE = CLOUD_ROOT + "storage/";
	protected static final String BACKUP_QUEUE = "privacy_gateway_pgcloud";
	protected static final String SYNC_QUEUE = "privacy_gateway_pgcloud_sync";

	private static final String DATABASE = "pg";
	private static final MongoStub MONGO = MongoStub.start(0);
	private static final BrokerStub BROKER;
	private static final ParacloudStub PARACLOUD;

	static {
		try {
			BROKER = BrokerStub.start(0);
			PARACLOUD = ParacloudStub.start(0, MONGO.uri(), DATABASE);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("pg.mongo.uri", MONGO.uri());
		System.setProperty("pg.mongo.database", DATABASE);
		System.setProperty("pg.jms.broker.url", BROKER.url());
		System.setProperty("pg.paracloud.url", PARACLOUD.url());
		System.setProperty("pg.timer.autostart", "false");
	}

	@Autowired
	protected ApplicationContext context;

	@Autowired
	protected MongoTemplate mongoTemplate;

	@Autowired
	protected ConnectionFactory connectionFactory;

	@Autowired
	protected UtilService utilService;

	@Autowired
	protected UploadService uploadService;

	@Autowired
	protected BackupService backupService;

	@Autowired
	protected SyncUploadService syncUploadService;

	@Before
	public void resetGateway() throws Exception {
		mongoTemplate.getDb().drop();
		Seed.load(MONGO.uri(), DATABASE);
		FileUtils.deleteDirectory(new File(CLOUD_ROOT));
		FileUtils.deleteDirectory(new File(PCHelperConstant.getMntTempChunkPath()));
	}

	/** The job of that job detail, given its job data as Quartz gives it. */
	@SuppressWarnings("unchecked")
	protected <T> T job(String jobDetailName) throws Exception {
		JobDetail jobDetail = context.getBean(jobDetailName, JobDetail.class);
		T job = (T) jobDetail.getJobClass().getDeclaredConstructor().newInstance();
		PropertyAccessorFactory.forBeanPropertyAccess(job).setPropertyValues(new MutablePropertyValues(jobDetail.getJobDataMap()),
				true);
		return job;
	}

	protected Cloud cloud() {
		return utilService.getCloud(1);
	}

	/** A file backed up as the web service records it: its revision, its chunk staged, its FileInfo queued. */
	protected FileInfo backUp(String fileName, byte[] content) throws Exception {
		String md5 = DigestUtils.md5Hex(content);
		Device device = utilService.getDeviceForUUID(1, DEVICE);
		BackupElement element = new BackupElement();
		element.setFileName(fileName);
		element.setFileCompletePath("/home/alice");
		element.setPresent(true);
		element.setMd5Checksum(md5);
		element.setSize(content.length);
		String backupId = backupService.uploadExternalFileToBackUp(1, CLOUD, element, 3, device, false, null, false);
		FileUtils.writeByteArrayToFile(new File(CLOUD_ROOT + "upload/" + DEVICE + "/chunk/" + md5), content);
		FileInfo fileInfo = fileInfo(backupId, fileName, md5, content.length);
		uploadService.saveFileInfo(CLOUD, USER, "", fileInfo);
		return fileInfo;
	}

	protected static FileInfo fileInfo(String id, String fileName, String md5, long size) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(id);
		fileInfo.setFileName(fileName);
		fileInfo.setFilePath("/home/alice");
		fileInfo.setMd5(md5);
		fileInfo.setSize(size);
		fileInfo.setDeviceUUID(DEVICE);
		fileInfo.setUserName(USER);
		fileInfo.setChunkFiles(new ArrayList<String>(Arrays.asList(md5)));
		return fileInfo;
	}

	/** A file synced as the web service records it: its revision, its chunk staged, its FileInfo queued. */
	protected FileInfo sync(String fileName, byte[] content) throws Exception {
		SyncFileElement element = new SyncFileElement();
		element.setFileName(fileName);
		element.setUserName(USER);
		FileRevision revision = syncUploadService.insertSyncEntryForFile(1, CLOUD, cloud(), element, 0, DEVICE, false);
		String md5 = DigestUtils.md5Hex(content);
		FileUtils.writeByteArrayToFile(new File(CLOUD_ROOT + "sync-upload/" + DEVICE + "/chunk/" + md5), content);
		FileInfo fileInfo = fileInfo(revision.getId().toString(), fileName, md5, content.length);
		uploadService.saveFileInfoForSync(CLOUD, "", fileInfo);
		return fileInfo;
	}

	/** Runs the backup upload job's processing on the next queued backup file, as its consumers do. */
	protected boolean storeNextBackup() throws Exception {
		BackupUploadJob job = job("backupUploadJob");
		Cloud cloud = cloud();
		return processNext(BACKUP_QUEUE, (message, session) -> job.processMessage(message, cloud, session));
	}

	/** Runs the sync upload job's processing on the next queued sync file, as its consumers do. */
	protected boolean storeNextSync() throws Exception {
		SyncUploadJob job = job("syncUploadJob");
		Cloud cloud = cloud();
		return processNext(SYNC_QUEUE, (message, session) -> job.processMessage(message, cloud, session));
	}

	/** Hands the next message of the queue to a job's processing in a transacted session, as the job's consumers do. */
	protected boolean processNext(String queue, MessageProcessor processor) throws Exception {
		try (Connection connection = connectionFactory.createConnection()) {
			connection.start();
			Session session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
			Message message = consumer.receive(2000);
			if (message == null) {
				return false;
			}
			processor.process(message, session);
			consumer.close();
			session.close();
			return true;
		}
	}

	protected interface MessageProcessor {
		void process(Message message, Session session) throws Exception;
	}

	/** The files under the folder, none when it does not exist. */
	protected static List<File> storedFiles(String folder) {
		File dir = new File(folder);
		return dir.isDirectory() ? new ArrayList<File>(FileUtils.listFiles(dir, null, true)) : new ArrayList<File>();
	}
}
