/*
 * These tests check the timer's housekeeping jobs. Each job is built from its job detail with
 * job() and run by calling executeInternal(null) directly. The data comes from backUp, sync and
 * storeNext*, so each job sees records and files as real uploads leave them. The tests cover
 * deletion of unreferenced chunks, the move of local backup records to the main server, the daily
 * storage overview, cleanup of deleted users' data and expiry of old sync revisions.
 */
package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.DeletedBackUpImage;
import com.parablu.pcbd.domain.DeletedUser;
import com.parablu.pcbd.domain.FileRevision;
import com.pg.domain.FileInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class HouseKeepingJobsTest extends TimerTestBase {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). The L suffix keeps the product
	 * in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void unreferencedChunksMoveToTheTrashAndLeaveStorage() throws Exception {
		backUp("gone.txt", "no longer referenced".getBytes(StandardCharsets.UTF_8));
		storeNextBackup();
		backUp("kept.txt", "still referenced".getBytes(StandardCharsets.UTF_8));
		storeNextBackup();
		// Sets refCount to 0 on the first file's chunk, matched by the md5 of its content, so only
		// that chunk is unreferenced.
		mongoTemplate.updateFirst(Query.query(Criteria.where("md5").is(org.apache.commons.codec.digest.DigestUtils
				.md5Hex("no longer referenced"))), Update.update("refCount", 0), ChunkDetail.class);

		((ChunkDeletionJob) job("chunkDeletionJob")).executeInternal(null);

		// After ChunkDeletionJob, the chunk record is gone and a DeletedBackUpImage is recorded.
		// Both stored files are still present, because removal from storage is left to
		// DeleteStorageTimer.
		assertEquals(1, mongoTemplate.findAll(ChunkDetail.class).size());
		assertEquals(1, mongoTemplate.findAll(DeletedBackUpImage.class).size());
		assertEquals(2, storedFiles(STORAGE).size());

		((DeleteStorageTimer) job("deleteStorageTimer")).executeInternal(null);

		// DeleteStorageTimer removes the trash record together with its stored file. Running it a
		// second time leaves the referenced file untouched.
		assertTrue(mongoTemplate.findAll(DeletedBackUpImage.class).isEmpty());
		assertEquals(1, storedFiles(STORAGE).size());
		((DeleteStorageTimer) job("deleteStorageTimer")).executeInternal(null);
		assertEquals(1, storedFiles(STORAGE).size());
	}

	@Test
	public void localRecordsOfStoredFilesMoveToTheMainServer() throws Exception {
		FileInfo fileInfo = backUp("moved.txt", "recorded on the main server".getBytes(StandardCharsets.UTF_8));
		storeNextBackup();
		// After the upload, one local pgBackupFile record exists. The job moves it to backupFile
		// with the same _id, user name and chunk list, and leaves none behind.
		assertEquals(1, mongoTemplate.getCollection("pgBackupFile").countDocuments());

		((CleanAndMovePGInfoTimer) job("cleanAndMovePGInfoTimer")).executeInternal(null);

		assertEquals(0, mongoTemplate.getCollection("pgBackupFile").countDocuments());
		Document moved = mongoTemplate.getCollection("backupFile").find().first();
		assertEquals(new ObjectId(fileInfo.getId()), moved.get("_id"));
		assertEquals(USER, moved.get("userName"));
		assertEquals(1, moved.getList("chunkFiles", Document.class).size());
	}

	@Test
	public void dailyOverviewCountsTheKilobytesInTheDeviceChunkFolders() throws Exception {
		// Stages 2048 bytes in the device's chunk folder and 1500 bytes in a batch's chunk folder.
		// That is 3548 bytes in all, which the overview records as 3.
		FileUtils.writeByteArrayToFile(new File(CLOUD_ROOT + "upload/" + DEVICE + "/chunk/a"), new byte[2048]);
		FileUtils.writeByteArrayToFile(new File(CLOUD_ROOT + "upload/" + DEVICE + "/batch1/chunk/b"), new byte[1500]);

		((DailyUserStorageOverviewTimer) job("dailyUserStorageOverviewTimer")).executeInternal(null);
		((DailyUserStorageOverviewTimer) job("dailyUserStorageOverviewTimer")).executeInternal(null);

		// Two runs on the same day still leave a single overview.
		assertEquals(1, mongoTemplate.findAll(DailyUserBackupOverView.class).size());
		DailyUserBackupOverView overview = mongoTemplate.findAll(DailyUserBackupOverView.class).get(0);
		assertEquals(USER, overview.getUserName());
		assertEquals(DEVICE, overview.getDeviceUUID());
		assertEquals(3, overview.getStorageUtilizedInPg());
		// The storage date is a whole number of days since the epoch, that is, the start of a UTC
		// day.
		assertEquals(0, overview.getStorageDate() % DAY);
	}

	@Test
	public void deletedUsersLoseTheirStagedFoldersAndStorage() throws Exception {
		backUp("private.txt", "belongs to a deleted user".getBytes(StandardCharsets.UTF_8));
		storeNextBackup();
		// An extra staged file shows that the whole device upload folder is removed, not only the
		// chunks that were uploaded.
		FileUtils.writeByteArrayToFile(new File(CLOUD_ROOT + "upload/" + DEVICE + "/chunk/left"), new byte[10]);
		DeletedUser deletedUser = new DeletedUser();
		deletedUser.setUserName(USER);
		deletedUser.setDeviceUUIDs(Arrays.asList(DEVICE));
		mongoTemplate.save(deletedUser);

		((DeleteExternalStorageDataTimer) job("deleteExternalStorageDataTimer")).executeInternal(null);

		assertFalse(new File(CLOUD_ROOT + "upload/" + DEVICE).exists());
		assertFalse(new File(STORAGE + "backup/" + USER).exists());
	}

	/**
	 * A deleted user with no device list still loses the backup storage folder.
	 */
	@Test
	public void aDeletedUserWithoutDevicesStillLosesTheStorage() throws Exception {
		backUp("private.txt", "no devices left".getBytes(StandardCharsets.UTF_8));
		storeNextBackup();
		DeletedUser deletedUser = new DeletedUser();
		deletedUser.setUserName(USER);
		mongoTemplate.save(deletedUser);

		((DeleteExternalStorageDataTimer) job("deleteExternalStorageDataTimer")).executeInternal(null);

		assertFalse(new File(STORAGE + "backup/" + USER).exists());
	}

	@Test
	public void expiredSyncRevisionsAreDeletedWithTheirChunks() throws Exception {
		enableExpiredFilesDelete();
		// One revision is stored and one is only staged. Both are then backdated two days, past
		// the one-day expiry set in runExpiryJob.
		FileInfo stored = sync("stored.txt", "synced and stored".getBytes(StandardCharsets.UTF_8));
		storeNextSync();
		FileInfo staged = sync("staged.txt", "synced, not yet stored".getBytes(StandardCharsets.UTF_8));
		File stagedChunk = new File(CLOUD_ROOT + "sync-upload/" + DEVICE + "/chunk/" + staged.getMd5());
		mongoTemplate.updateMulti(new Query(), Update.update("lastModifiedTime", System.currentTimeMillis() - 2 * DAY),
				FileRevision.class);
		mongoTemplate.updateFirst(Query.query(Criteria.where("_id").is(new ObjectId(staged.getId()))),
				new Update().unset("consolidatedImage"), FileRevision.class);

		runExpiryJob();

		// Revisions, the staged chunk and both sync collections are cleared. The stored chunk
		// keeps its ChunkDetail at refCount 0 until the two deletion jobs run, and only then is
		// its stored file gone.
		assertTrue(mongoTemplate.findAll(FileRevision.class).isEmpty());
		assertFalse(stagedChunk.exists());
		assertEquals(0, mongoTemplate.getCollection("syncFileInfo").countDocuments());
		assertEquals(0, mongoTemplate.getCollection("syncFile").countDocuments());
		assertEquals(0, mongoTemplate.findAll(ChunkDetail.class).get(0).getRefCount());
		((ChunkDeletionJob) job("chunkDeletionJob")).executeInternal(null);
		((DeleteStorageTimer) job("deleteStorageTimer")).executeInternal(null);
		assertFalse(new File(STORAGE + "sync/1/" + stored.getMd5() + "." + stored.getId()).exists());
	}

	@Test
	public void withTheExpirySwitchOffNothingIsDeleted() throws Exception {
		sync("young.txt", "kept".getBytes(StandardCharsets.UTF_8));
		// A lastModifiedTime of 0 is far past any expiry, yet nothing is deleted because the
		// expiry switch was never enabled.
		mongoTemplate.updateMulti(new Query(), Update.update("lastModifiedTime", 0L), FileRevision.class);

		runExpiryJob();

		assertEquals(1, mongoTemplate.findAll(FileRevision.class).size());
		assertNotNull(mongoTemplate.getCollection("syncFileInfo").find().first());
		// runExpiryJob clears the expiry property once it is done.
		assertNull(System.getProperty("pg.sync.delete.expiry.days"));
	}

	/**
	 * Replaces the customisable details of every cloud with the single detail that turns expiry
	 * deletion on.
	 */
	private void enableExpiredFilesDelete() {
		CloudCustomisableDetails detail = new CloudCustomisableDetails();
		detail.setName("Expired Files Delete Enabled");
		mongoTemplate.updateMulti(new Query(), Update.update("cloudCustomisableDetails", Collections.singletonList(detail)),
				Cloud.class);
	}

	/**
	 * The job pauses five minutes after a round of deletions; the pause is cut short once the
	 * revisions are gone.
	 */
	private void runExpiryJob() throws Exception {
		// With expiry set to 1 day, revisions backdated 2 days count as expired.
		System.setProperty("pg.sync.delete.expiry.days", "1");
		BlukryptDeleteExpiredSyncFilesJob job = job("blukryptDeleteExpiredSyncFilesJob");
		Thread run = new Thread(() -> {
			try {
				job.executeInternal(null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		run.start();
		// Polls at most 100 times, 100 ms apart, for up to about 10 seconds. It stops early once
		// the job thread ends or no revisions remain.
		for (int i = 0; i < 100 && run.isAlive() && !mongoTemplate.findAll(FileRevision.class).isEmpty(); i++) {
			Thread.sleep(100);
		}
		// The interrupt cuts the job's pause short, and join waits up to 10 seconds for the thread
		// to stop.
		run.interrupt();
		run.join(10000);
		System.clearProperty("pg.sync.delete.expiry.days");
	}
}
