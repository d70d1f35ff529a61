/*
 * These tests queue a backup file through TimerTestBase and run BackupUploadJob.processMessage on
 * it with storeNextBackup. They then check the stored file, the MongoDB records, the staged chunk
 * and whether the message is still on the queue. Success cases end with an empty queue, while the
 * failing upload leaves its message for redelivery.
 */
package com.pg.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeviceBackupJob;
import com.pg.domain.FileInfo;
import com.pg.encryption.service.FileEncryptionService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class BackupUploadJobTest extends TimerTestBase {

	/**
	 * Backup copies sit in numbered subfolders ("1", "2") under the user's backup folder, as the
	 * assertions below show.
	 */
	private static final String USER_STORAGE = STORAGE + "backup/" + USER + "/";

	@Autowired
	private FileEncryptionService fileEncryptionService;

	/**
	 * The final storeNextBackup returning false shows that the commit removed the message from the
	 * queue.
	 */
	@Test
	public void queuedFileReachesStorageEncryptedAndIsRecorded() throws Exception {
		byte[] content = "a backed up file".getBytes(StandardCharsets.UTF_8);
		FileInfo fileInfo = backUp("a.txt", content);
		String md5 = fileInfo.getMd5();

		assertTrue(storeNextBackup());

		// A stored backup is named <md5>.<backup id>. Decrypting it with the cloud's backup key
		// must give back the original bytes, which shows the file was stored encrypted.
		File stored = new File(USER_STORAGE + "1/" + md5 + "." + fileInfo.getId());
		File plain = File.createTempFile("restored", ".bin");
		fileEncryptionService.decrypt(utilService.getEncryptionKey(1, "backup"), USER, stored, plain);
		assertArrayEquals(content, Files.readAllBytes(plain.toPath()));
		plain.delete();
		BackUpImage image = mongoTemplate.findById(new ObjectId(fileInfo.getId()), BackUpImage.class);
		assertEquals("CLOUD", image.getStoragePlace());
		assertEquals(md5, image.getChunkFiles().get(0).getMd5());
		assertEquals(1, mongoTemplate.findAll(ChunkDetail.class).get(0).getRefCount());
		assertEquals(1, mongoTemplate.getCollection("pgBackupFile").countDocuments());
		// The FileInfo that backUp saved can no longer be found once the upload has been recorded.
		assertNull(uploadService.getBackupFileInfo(CLOUD, USER, "", fileInfo.getId()));
		assertFalse(new File(CLOUD_ROOT + "upload/" + DEVICE + "/chunk/" + md5).exists());
		assertFalse(storeNextBackup());
	}

	/**
	 * Both backups have the same md5. Only one file is stored, its ChunkDetail counts two
	 * references, and the second image points at folder "1" where the first copy already sits.
	 */
	@Test
	public void chunkKnownByMd5IsNotUploadedAgain() throws Exception {
		byte[] content = "the same bytes twice".getBytes(StandardCharsets.UTF_8);
		backUp("first.txt", content);
		storeNextBackup();
		FileInfo second = backUp("second.txt", content);
		storeNextBackup();

		assertEquals(1, storedFiles(STORAGE).size());
		List<ChunkDetail> chunks = mongoTemplate.findAll(ChunkDetail.class);
		assertEquals(1, chunks.size());
		assertEquals(2, chunks.get(0).getRefCount());
		assertEquals("1", mongoTemplate.findById(new ObjectId(second.getId()), BackUpImage.class).getChunkFiles().get(0)
				.getCloudStoragePath());
	}

	@Test
	public void withoutEncryptionTheStoredBytesCountForTheServerBackupJob() throws Exception {
		DeviceBackupJob job = new DeviceBackupJob();
		job.setDeviceUUID(DEVICE);
		mongoTemplate.save(job);
		byte[] content = "stored as it is".getBytes(StandardCharsets.UTF_8);
		FileInfo fileInfo = backUp("plain.txt", content);
		// Commits the queued message without processing it, so the upload below is the only one
		// that runs.
		processNext(BACKUP_QUEUE, (message, session) -> session.commit());
		fileInfo.setServerBackupJobId(job.getId().toString());

		// Encryption is switched off only for this call and cleared in finally, so the following
		// tests run encrypted again.
		System.setProperty("pg.encryption.enabled", "false");
		try {
			assertTrue(uploadService.uploadAllFilesToCloud(CLOUD, fileInfo, cloud(), null));
		} finally {
			System.clearProperty("pg.encryption.enabled");
		}

		// The size recorded on the job equals the plain content length, because the bytes were
		// stored as they are.
		assertEquals(content.length, mongoTemplate.findById(job.getId(), DeviceBackupJob.class).getBackupSizeOnCloudInBytes());
	}

	/**
	 * Even with its chunk folder removed, the file's message is consumed: the second call finds
	 * the queue empty.
	 */
	@Test
	public void aFileWhoseChunkFolderIsGoneLeavesTheQueue() throws Exception {
		backUp("vanished.txt", "its folder was removed".getBytes(StandardCharsets.UTF_8));
		FileUtils.deleteDirectory(new File(CLOUD_ROOT + "upload/" + DEVICE + "/chunk"));

		assertTrue(storeNextBackup());
		assertFalse(storeNextBackup());
	}

	@Test
	public void failedUploadRollsTheMessageBack() throws Exception {
		// Emptying the cloud credentials makes the upload fail. Nothing is stored, the staged
		// chunk stays, and the rolled-back message can be received again.
		mongoTemplate.updateMulti(new Query(), Update.update("cloudCredentials", new ArrayList<Object>()), Cloud.class);
		FileInfo fileInfo = backUp("nowhere.txt", "no storage configured".getBytes(StandardCharsets.UTF_8));

		assertTrue(storeNextBackup());

		assertTrue(storedFiles(STORAGE).isEmpty());
		assertTrue(new File(CLOUD_ROOT + "upload/" + DEVICE + "/chunk/" + fileInfo.getMd5()).exists());
		assertTrue(processNext(BACKUP_QUEUE, (message, session) -> session.commit()));
	}

	/**
	 * With 4000 entries already in folder 1, the next backup is written to folder 2.
	 */
	@Test
	public void fullStorageFolderMovesOnToTheNext() throws Exception {
		File full = new File(USER_STORAGE + "1");
		full.mkdirs();
		for (int i = 0; i < 4000; i++) {
			new File(full, "f" + i).createNewFile();
		}
		FileInfo fileInfo = backUp("late.txt", "arrives after 4000 others".getBytes(StandardCharsets.UTF_8));

		storeNextBackup();

		assertTrue(new File(USER_STORAGE + "2/" + fileInfo.getMd5() + "." + fileInfo.getId()).exists());
	}
}
