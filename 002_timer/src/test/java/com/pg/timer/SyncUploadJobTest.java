package com.pg.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.FileRevision;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.stubs.FtpStub;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SyncUploadJobTest extends TimerTestBase {

	@Test
	public void queuedSyncFileReachesStorageAndTheRevisionIsMarked() throws Exception {
		FileInfo fileInfo = sync("s.txt", "a synced file".getBytes(StandardCharsets.UTF_8));

		assertTrue(storeNextSync());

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

			assertTrue(storeNextSync());

			File onFtp = new File(PCHelperConstant.getPropertyFileValueSyncUploadPath() + "/" + fileInfo.getMd5() + "." + fileInfo.getId());
			assertTrue(onFtp.exists());
			onFtp.delete();
		} finally {
			System.clearProperty("pg.sync.ftp.enabled");
		}
	}
}
