package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FileRevision;
import com.pg.domain.FileInfo;
import com.pg.element.SyncFileElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.stubs.FtpStub;
import com.pg.sync.service.SyncUploadService;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SyncUploadJobTest extends TimerTestBase {

	private static final String QUEUE = "privacy_gateway_pgcloud_sync";

	@Autowired
	private SyncUploadService syncUploadService;

	/** A file synced as the web service records it: its revision, its chunk staged, its FileInfo queued. */
	private FileInfo sync(String fileName, byte[] content) throws Exception {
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

	private void runJobOnNextMessage() throws Exception {
		SyncUploadJob job = job("syncUploadJob");
		Cloud cloud = cloud();
		assertTrue(processNext(QUEUE, (message, session) -> job.processMessage(message, cloud, session)));
	}

	@Test
	public void queuedSyncFileReachesStorageAndTheRevisionIsMarked() throws Exception {
		FileInfo fileInfo = sync("s.txt", "a synced file".getBytes(StandardCharsets.UTF_8));

		runJobOnNextMessage();

		String storedName = fileInfo.getMd5() + "." + fileInfo.getId();
		assertTrue(new File(STORAGE + "sync/1/" + storedName).exists());
		assertEquals("ES", mongoTemplate.findAll(FileRevision.class).get(0).getStoragePlace());
		assertEquals(1, mongoTemplate.getCollection("syncFile").countDocuments());
		assertFalse(new File(CLOUD_ROOT + "sync-upload/" + DEVICE + "/chunk/" + fileInfo.getMd5()).exists());
	}

	@Test
	public void withFtpEnabledTheFileAlsoReachesTheFtpServer() throws Exception {
		System.setProperty("pg.sync.ftp.enabled", "true");
		try (FtpStub ftp = FtpStub.start(21, "/")) {
			FileInfo fileInfo = sync("f.txt", "also over ftp".getBytes(StandardCharsets.UTF_8));

			runJobOnNextMessage();

			File onFtp = new File(PCHelperConstant.getPropertyFileValueSyncUploadPath() + "/" + fileInfo.getMd5() + "." + fileInfo.getId());
			assertTrue(onFtp.exists());
			onFtp.delete();
		} finally {
			System.clearProperty("pg.sync.ftp.enabled");
		}
	}
}
