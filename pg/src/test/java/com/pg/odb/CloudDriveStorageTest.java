/*
 * Runs backups and syncs through the gateway with a cloud whose only storage is a OneDrive or
 * Google Drive stub, then calls the cloud upload services directly on each queued message and
 * checks what the stubs hold on disk. Each test calls useDrive first, which clears the stub
 * folders and rewrites the cloud and token records. Files land in numbered folders under the
 * token's account, and the folder in use is saved on the user record; the tests expect a folder
 * holding 4000 files to be passed over. Restores go back through two download endpoints. A refused
 * write or refused tokens make the upload services return false.
 */
package com.pg.odb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;
import com.pg.GatewayTestBase;
import com.pg.domain.FileInfo;
import com.pg.service.UploadService;
import com.pg.service.UtilService;
import com.pg.stubs.SharePointStub;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Backup and sync files stored in OneDrive for Business or Google Drive, as the timer stores them,
 * and restored from there.
 */
public class CloudDriveStorageTest extends GatewayTestBase {

	private static final String ACCOUNT = "alice@example.com";
	/**
	 * Folders in the stub storage where the account's numbered storage folders appear; the
	 * OneDrive path runs through the pg site that the tokens point to.
	 */
	private static final String ONEDRIVE_FOLDERS = DRIVES + "/onedrive/sites/pg/PB/" + ACCOUNT + "/";
	private static final String GOOGLE_DRIVE_FOLDERS = DRIVES + "/googledrive/PB/" + ACCOUNT + "/";

	@Autowired
	private UploadService uploadService;

	@Autowired
	private SyncCloudUploadService syncCloudUploadService;

	@Autowired
	private UtilService utilService;

	/** Stores in the drive alone: the cloud names the drive's detail and has no other storage. */
	private void useDrive(String detailName) throws Exception {
		// Removing the stub storage makes each test start with empty drive folders.
		FileUtils.deleteDirectory(new File(DRIVES));
		new File(DRIVES + "/onedrive").mkdirs();
		new File(DRIVES + "/googledrive").mkdirs();
		CloudCustomisableDetails detail = new CloudCustomisableDetails();
		detail.setName(detailName);
		mongoTemplate.updateMulti(new Query(), new Update().set("cloudCustomisableDetails", Collections.singletonList(detail))
				.set("cloudCredentials", new ArrayList<Object>()), Cloud.class);
		// Every token record is pointed at the SharePoint stub's pg site.
		mongoTemplate.updateMulti(new Query(), Update.update("sharePointUrl", SHAREPOINT.url() + "/sites/pg"),
				PciAuthorizationTokens.class);
	}

	/**
	 * Backs up a file, then stores every queued backup message with uploadAllFilesToCloud,
	 * asserting that each call returns true, and returns the bytes for later comparison.
	 */
	private byte[] backUpAndStore(String fileName, String text) throws Exception {
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(fileUpload(fileName, content)).andExpect(status().isOk());
		Cloud cloud = utilService.getCloud(1);
		for (FileInfo fileInfo : receiveAll(BACKUP_QUEUE)) {
			assertTrue(uploadService.uploadAllFilesToCloud(CLOUD, fileInfo, cloud, null));
		}
		return content;
	}

	/**
	 * Does the same for the sync path: the client sync upload is followed by
	 * uploadAllSyncFilesToCloud on each sync queue message.
	 */
	private void syncAndStore(String fileName, String text) throws Exception {
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(withFileParams(multipart("/sync/upload/file/").file(new MockMultipartFile("file", content)), fileName,
				content)).andExpect(status().isOk());
		Cloud cloud = utilService.getCloud(1);
		for (FileInfo fileInfo : receiveAll(SYNC_QUEUE)) {
			assertTrue(syncCloudUploadService.uploadAllSyncFilesToCloud(CLOUD, fileInfo, "", cloud));
		}
	}

	/**
	 * Finds the record by file name and checks both download routes: the portal returns exactly
	 * the stored bytes, and the client restore returns a body that contains them.
	 */
	private void assertRestored(String fileName, byte[] content) throws Exception {
		String id = mongoTemplate.findAll(BackUpImage.class).stream().filter(i -> fileName.equals(i.getFileName())).findFirst()
				.get().getId().toString();
		byte[] portal = mockMvc.perform(get("/cloud/" + CLOUD + "/portal/download/files/").param("isSync", "false")
				.param("backupID", id)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(content, portal);
		String restored = mockMvc.perform(get("/download/files/").header("deviceUUID", DEVICE).header("cloudName", CLOUD)
				.header("restoreBatchId", "drive").header("devicePath", SERVER_PATH).header("backupId", id))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		assertTrue(restored.contains(new String(content, StandardCharsets.UTF_8)));
	}

	/**
	 * A missing folder counts as empty, since listFiles returns null for it.
	 */
	private static int filesIn(String folder) {
		File[] files = new File(folder).listFiles();
		return files == null ? 0 : files.length;
	}

	/**
	 * Creates 4000 empty files so that the folder counts as full.
	 */
	private static void fill(String folder) throws Exception {
		new File(folder).mkdirs();
		for (int i = 0; i < 4000; i++) {
			new File(folder, "f" + i).createNewFile();
		}
	}

	/**
	 * One backup and one sync both land in folder 1, and the chunk's cloudStoragePath is 1. The
	 * stub sees exactly one token refresh across both stores, after which the saved access token
	 * differs from the seeded one.
	 */
	@Test
	public void oneDriveStoresBackupAndSyncFilesAfterOneTokenRefresh() throws Exception {
		useDrive("ODB Enabled");
		int refreshes = SHAREPOINT.refreshCount();
		String seededToken = mongoTemplate.findAll(PciAuthorizationTokens.class).get(0).getAccessToken();

		backUpAndStore("odb.txt", "kept in onedrive");
		syncAndStore("odb-sync.txt", "synced to onedrive");

		assertEquals(2, filesIn(ONEDRIVE_FOLDERS + "1"));
		assertEquals("1", mongoTemplate.findAll(BackUpImage.class).stream().filter(i -> !i.isFolder()).findFirst().get()
				.getChunkFiles().get(0).getCloudStoragePath());
		assertEquals(refreshes + 1, SHAREPOINT.refreshCount());
		assertNotEquals(seededToken, mongoTemplate.findAll(PciAuthorizationTokens.class).get(0).getAccessToken());
	}

	/**
	 * After a successful restore, emptying folder 1 makes the portal download answer 449.
	 */
	@Test
	public void fileStoredInOneDriveIsRestored() throws Exception {
		useDrive("ODB Enabled");
		assertRestored("back.txt", backUpAndStore("back.txt", "comes back from onedrive"));

		FileUtils.cleanDirectory(new File(ONEDRIVE_FOLDERS + "1"));
		String id = mongoTemplate.findAll(BackUpImage.class).stream().filter(i -> "back.txt".equals(i.getFileName()))
				.findFirst().get().getId().toString();
		mockMvc.perform(get("/cloud/" + CLOUD + "/portal/download/files/").param("isSync", "false").param("backupID", id))
				.andExpect(status().is(449));
	}

	/**
	 * A directory is made where the chunk would be stored: the Base64 of the MD5 of the chunk
	 * name, a dot and the record id, cut to 22 characters with slash replaced by underscore. A
	 * 16-byte MD5 encodes to 24 characters ending in two padding signs, so 22 keeps the digest
	 * without padding. No file can then be written at that name, and the upload must return false.
	 */
	@Test
	public void aWriteOneDriveRefusesFailsTheUpload() throws Exception {
		useDrive("ODB Enabled");
		byte[] content = "refused by onedrive".getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(fileUpload("refused.txt", content)).andExpect(status().isOk());
		FileInfo fileInfo = receiveAll(BACKUP_QUEUE).get(0);
		String stored = Base64.encodeBase64String(DigestUtils.md5(fileInfo.getChunkFiles().get(0) + "." + fileInfo.getId()));
		new File(ONEDRIVE_FOLDERS + "1/" + stored.substring(0, 22).replace('/', '_')).mkdirs();

		assertFalse(uploadService.uploadAllFilesToCloud(CLOUD, fileInfo, utilService.getCloud(1), null));
	}

	/**
	 * A second stub that refuses every token replaces the site; the timeout fails the test if the
	 * upload runs past 30 seconds, and try-with-resources stops the stub afterwards.
	 */
	@Test(timeout = 30000)
	public void aSiteThatRefusesEveryTokenFailsTheUpload() throws Exception {
		useDrive("ODB Enabled");
		try (SharePointStub refusing = SharePointStub.start(0, DRIVES + "/refusing")) {
			mongoTemplate.updateMulti(new Query(), Update.update("sharePointUrl", refusing.url() + "/sites/pg"),
					PciAuthorizationTokens.class);
			byte[] content = "never accepted".getBytes(StandardCharsets.UTF_8);
			mockMvc.perform(fileUpload("refused.txt", content)).andExpect(status().isOk());

			assertFalse(uploadService.uploadAllFilesToCloud(CLOUD, receiveAll(BACKUP_QUEUE).get(0), utilService.getCloud(1), null));
		}
	}

	/**
	 * With every backup policy mapping removed, files for both drives still land in folder 1 under
	 * the token's account.
	 */
	@Test
	public void aUserWithoutABackupPolicyStoresUnderTheTokensAccount() throws Exception {
		mongoTemplate.remove(new Query(), UserBackupPolicyMapping.class);
		useDrive("ODB Enabled");
		backUpAndStore("odb.txt", "no backup policy, kept in onedrive");
		assertEquals(1, filesIn(ONEDRIVE_FOLDERS + "1"));
		useDrive("Google Drive Enabled");
		backUpAndStore("gd.txt", "no backup policy, kept in google drive");
		assertEquals(1, filesIn(GOOGLE_DRIVE_FOLDERS + "1"));
	}

	/**
	 * Folders 1 and 2 already hold 4000 files each, so the file goes to a new folder 3, and 3 is
	 * saved as the user's storage path.
	 */
	@Test
	public void fullOneDriveFoldersAreSkippedAndTheNewOneSaved() throws Exception {
		useDrive("ODB Enabled");
		fill(ONEDRIVE_FOLDERS + "1");
		fill(ONEDRIVE_FOLDERS + "2");

		backUpAndStore("late.txt", "after 8000 others");

		assertEquals(1, filesIn(ONEDRIVE_FOLDERS + "3"));
		assertEquals("3", mongoTemplate.findAll(User.class).get(0).getCloudBkpStoragePath());
	}

	/**
	 * Matches the OneDrive case: both stores land in folder 1 after exactly one refresh counted by
	 * the Google Drive stub.
	 */
	@Test
	public void googleDriveStoresBackupAndSyncFilesAfterOneTokenRefresh() throws Exception {
		useDrive("Google Drive Enabled");
		int refreshes = GOOGLE_DRIVE.refreshCount();

		backUpAndStore("gd.txt", "kept in google drive");
		syncAndStore("gd-sync.txt", "synced to google drive");

		assertEquals(2, filesIn(GOOGLE_DRIVE_FOLDERS + "1"));
		assertEquals(refreshes + 1, GOOGLE_DRIVE.refreshCount());
	}

	@Test
	public void fileStoredInGoogleDriveIsRestored() throws Exception {
		useDrive("Google Drive Enabled");
		assertRestored("back.txt", backUpAndStore("back.txt", "comes back from google drive"));
	}

	/**
	 * One full folder moves the file on to folder 2, which is then saved as the user's storage
	 * path.
	 */
	@Test
	public void fullGoogleDriveFolderMovesOnAndIsSaved() throws Exception {
		useDrive("Google Drive Enabled");
		fill(GOOGLE_DRIVE_FOLDERS + "1");

		backUpAndStore("late.txt", "after 4000 others");

		assertEquals(1, filesIn(GOOGLE_DRIVE_FOLDERS + "2"));
		assertEquals("2", mongoTemplate.findAll(User.class).get(0).getCloudBkpStoragePath());
	}
}
