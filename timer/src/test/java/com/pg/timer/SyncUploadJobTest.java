/*
 * These tests queue sync files through TimerTestBase and run SyncUploadJob.processMessage on them
 * with storeNextSync. A success is checked through the stored copy under sync/1, the revision's
 * storage place, the syncFile record and the removed staged chunk. For the failure cases, a later
 * processNext that still finds a message shows the rollback.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FileRevision;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.stubs.FtpStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class SyncUploadJobTest extends TimerTestBase {

	@Test
	public void queuedSyncFileReachesStorageAndTheRevisionIsMarked() throws Exception {
		FileInfo fileInfo = sync("s.txt", "a synced file".getBytes(StandardCharsets.UTF_8));

		assertTrue(storeNextSync());

		// A stored sync file is named <md5>.<revision id>.
		String storedName = fileInfo.getMd5() + "." + fileInfo.getId();
		assertTrue(new File(STORAGE + "sync/1/" + storedName).exists());
		// After a successful upload, the revision's storage place is set to "ES".
		assertEquals("ES", mongoTemplate.findAll(FileRevision.class).get(0).getStoragePlace());
		assertEquals(1, mongoTemplate.getCollection("syncFile").countDocuments());
		assertFalse(new File(CLOUD_ROOT + "sync-upload/" + DEVICE + "/chunk/" + fileInfo.getMd5()).exists());
	}

	@Test
	public void aSyncChunkStoredBeforeIsRecordedWhereItIsStored() throws Exception {
		byte[] content = "synced twice".getBytes(StandardCharsets.UTF_8);
		sync("first.txt", content);
		storeNextSync();
		FileInfo second = sync("second.txt", content);
		storeNextSync();

		// The second revision's chunk record points at folder "1", where the first copy of the
		// same md5 was stored.
		Document record = mongoTemplate.getCollection("syncFile").find(new Document("_id", new ObjectId(second.getId()))).first();
		assertEquals("1", record.getList("chunkFiles", Document.class).get(0).getString("cloudStoragePath"));
	}

	@Test
	public void aSyncFileWithAFailedChunkIsNotMarkedStored() throws Exception {
		FileInfo fileInfo = sync("half.txt", "one chunk of two staged".getBytes(StandardCharsets.UTF_8));
		// Commits away the originally queued message. A new FileInfo is then queued whose first
		// chunk was never staged and whose second chunk is the staged one.
		processNext(SYNC_QUEUE, (message, session) -> session.commit());
		fileInfo.setChunkFiles(new ArrayList<String>(Arrays.asList(DigestUtils.md5Hex("never staged"), fileInfo.getMd5())));
		uploadService.saveFileInfoForSync(CLOUD, "", fileInfo);

		// The thread limit is set to 1 only for this call and cleared in finally.
		System.setProperty("pg.job.thread.limit", "1");
		try {
			assertTrue(storeNextSync());
		} finally {
			System.clearProperty("pg.job.thread.limit");
		}

		// Because one chunk failed, the revision stays unmarked and no syncFile record exists,
		// even though the other chunk was staged. The message also stays on the queue.
		assertNull(mongoTemplate.findAll(FileRevision.class).get(0).getStoragePlace());
		assertEquals(0, mongoTemplate.getCollection("syncFile").countDocuments());
		assertTrue(processNext(SYNC_QUEUE, (message, session) -> session.commit()));
	}

	@Test
	public void aFailedFtpUploadFailsTheSyncFile() throws Exception {
		// With the credentials emptied and both FTP and local storage enabled, the upload fails.
		// The revision stays unmarked and the message remains queued.
		mongoTemplate.updateMulti(new Query(), Update.update("cloudCredentials", new ArrayList<Object>()), Cloud.class);
		sync("f.txt", "no ftp server to take it".getBytes(StandardCharsets.UTF_8));
		System.setProperty("pg.sync.ftp.enabled", "true");
		System.setProperty("pg.local.storage.enabled", "true");
		try {
			assertTrue(storeNextSync());
		} finally {
			System.clearProperty("pg.sync.ftp.enabled");
			System.clearProperty("pg.local.storage.enabled");
		}

		assertNull(mongoTemplate.findAll(FileRevision.class).get(0).getStoragePlace());
		assertTrue(processNext(SYNC_QUEUE, (message, session) -> session.commit()));
	}

	@Test
	public void withFtpEnabledTheFileAlsoReachesTheFtpServer() throws Exception {
		System.setProperty("pg.sync.ftp.enabled", "true");
		// FtpStub listens on port 21, rooted at "/", and is closed by try-with-resources. The
		// uploaded file is expected at <sync upload path>/<md5>.<revision id>.
		try (FtpStub ftp = FtpStub.start(21, "/")) {
			FileInfo fileInfo = sync("f.txt", "also over ftp".getBytes(StandardCharsets.UTF_8));

			assertTrue(storeNextSync());

			File onFtp = new File(PCHelperConstant.getPropertyFileValueSyncUploadPath() + "/" + fileInfo.getMd5() + "." + fileInfo.getId());
			assertTrue(onFtp.exists());
			// Deletes the uploaded copy so it does not remain for later runs.
			onFtp.delete();
		} finally {
			System.clearProperty("pg.sync.ftp.enabled");
		}
	}
}
