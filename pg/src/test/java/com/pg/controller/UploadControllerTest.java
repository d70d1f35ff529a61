/*
 * Exercises the backup upload endpoints through MockMvc and checks the staged chunk files, the
 * BackUpImage records and the FileInfo messages on the backup queue. It also covers the lookup,
 * download and delete endpoints that act on what an upload recorded. Three request shapes appear:
 * a single multipart file, chunks sent one request at a time, and a streamed body of header blocks
 * and data assembled by part. Chunked files are recorded only when the last chunk arrives, and
 * their queued chunk names gain the record id as a suffix. Limits come from Mongo fields and
 * system properties set inside a test, and finally blocks restore the global ones.
 */
package com.pg.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.pg.GatewayTestBase;
import com.pg.domain.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

public class UploadControllerTest extends GatewayTestBase {

	/**
	 * Staging folder for files sent without a batch id; files sit here under their MD5 or their
	 * chunk name.
	 */
	private static final String CHUNK_FOLDER = CLOUD_ROOT + "upload/" + DEVICE + "/chunk/";

	/**
	 * Looks up backup image records by fileName; folders are recorded the same way, so the helper
	 * also finds a folder such as docs.
	 */
	private List<BackUpImage> images(String fileName) {
		return mongoTemplate.find(Query.query(Criteria.where("fileName").is(fileName)), BackUpImage.class);
	}

	/**
	 * All three health endpoints answer 200, and /ping1 also returns a JSON body in which
	 * sharedForDownload is false.
	 */
	@Test
	public void pingsAnswer() throws Exception {
		mockMvc.perform(get("/ping/")).andExpect(status().isOk());
		mockMvc.perform(get("/sync/ping/")).andExpect(status().isOk());
		mockMvc.perform(get("/ping1")).andExpect(status().isOk())
				.andExpect(content().string(containsString("\"sharedForDownload\":false")));
	}

	/**
	 * One upload stages the bytes under their MD5 and records the file with status ADDED, plus one
	 * record for its docs folder. It queues one message whose size and chunk list match the file;
	 * sending the same name and bytes again adds no record and no message.
	 */
	@Test
	public void uploadedFileIsStagedRecordedAndQueuedOnce() throws Exception {
		byte[] content = "first file of alice".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);
		mockMvc.perform(fileUpload("notes.txt", content)).andExpect(status().isOk());

		assertArrayEquals(content, Files.readAllBytes(new File(CHUNK_FOLDER + md5).toPath()));
		List<BackUpImage> images = images("notes.txt");
		assertEquals(1, images.size());
		assertEquals(SERVER_PATH, images.get(0).getDevicePath());
		assertEquals("ADDED", images.get(0).getStatus());
		assertEquals(1, images("docs").size());
		List<FileInfo> queued = receiveAll(BACKUP_QUEUE);
		assertEquals(1, queued.size());
		assertEquals(images.get(0).getId().toString(), queued.get(0).getId());
		assertEquals(Arrays.asList(md5), queued.get(0).getChunkFiles());
		assertEquals(content.length, queued.get(0).getSize());

		mockMvc.perform(fileUpload("notes.txt", content)).andExpect(status().isOk());
		assertEquals(1, images("notes.txt").size());
		assertTrue(receiveAll(BACKUP_QUEUE).isEmpty());
	}

	/**
	 * The default locale is switched to Germany, where the decimal separator is a comma, and
	 * restored in finally so that later tests run under the original locale.
	 */
	@Test
	public void uploadsWorkWhereTheDecimalSeparatorIsAComma() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			mockMvc.perform(fileUpload("komma.txt", "ein Komma".getBytes(StandardCharsets.UTF_8))).andExpect(status().isOk());
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(1, images("komma.txt").size());
	}

	/**
	 * Three different contents are sent under one name with maxVersions 2; after the third upload
	 * two records remain and the one holding version 1 is gone.
	 */
	@Test
	public void versionsBeyondTheMaximumAreRemoved() throws Exception {
		for (int version = 1; version <= 3; version++) {
			byte[] content = ("version " + version).getBytes(StandardCharsets.UTF_8);
			mockMvc.perform(fileUpload("plan.txt", content).param("maxVersions", "2")).andExpect(status().isOk());
		}
		List<BackUpImage> images = images("plan.txt");
		assertEquals(2, images.size());
		assertFalse(images.stream().anyMatch(i -> i.getMd5Checksum().equals(DigestUtils.md5Hex("version 1"))));
	}

	/**
	 * A second file with the same bytes is sent with no file part and with dedupifiedBackupId
	 * naming the first record. It is still recorded, and its message names the original id as its
	 * dedup source and lists the content MD5 as its only chunk.
	 */
	@Test
	public void dedupUploadIsRecordedWithoutData() throws Exception {
		byte[] content = "shared content".getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(fileUpload("original.txt", content)).andExpect(status().isOk());
		String originalId = images("original.txt").get(0).getId().toString();
		// Empties the backup queue so the next receiveAll sees only the copy's message.
		receiveAll(BACKUP_QUEUE);

		mockMvc.perform(withFileParams(post("/upload/file/"), "copy.txt", content).param("dedupifiedBackupId", originalId))
				.andExpect(status().isOk());

		assertEquals(1, images("copy.txt").size());
		FileInfo queued = receiveAll(BACKUP_QUEUE).get(0);
		assertEquals(originalId, queued.getDedupBackupId());
		assertEquals(images("copy.txt").get(0).getId().toString(), queued.getId());
		assertEquals(Arrays.asList(DigestUtils.md5Hex(content)), queued.getChunkFiles());
	}

	/**
	 * Sets storageUtilized to 5 MiB plus 1 KiB on every device overview, which the test expects to
	 * be over the quota: the upload is refused with 449 and leaves no record or message.
	 */
	@Test
	public void fullQuotaAndDeviceOverloadRefuseUploads() throws Exception {
		mongoTemplate.updateMulti(new Query(), Update.update("storageUtilized", 5L * 1024 * 1024 + 1024), DeviceBackupOverView.class);
		mockMvc.perform(fileUpload("big.txt", "one byte too many".getBytes())).andExpect(status().is(449));
		assertTrue(images("big.txt").isEmpty());
		assertTrue(receiveAll(BACKUP_QUEUE).isEmpty());

		// Usage is reset so that only the overload limit is in play for the next two uploads.
		mongoTemplate.updateMulti(new Query(), Update.update("storageUtilized", 0L), DeviceBackupOverView.class);
		// With the limit at 1, the first device's upload is admitted and an upload from
		// second-device is answered 502; the property is cleared in finally so other tests run
		// without the limit.
		System.setProperty("pg.overload.limit", "1");
		try {
			mockMvc.perform(fileUpload("a.txt", "a".getBytes())).andExpect(status().isOk());
			mockMvc.perform(withFileParams(multipart("/upload/file/").file(new MockMultipartFile("file", "b".getBytes())), "b.txt",
					"b".getBytes(), "second-device"))
					.andExpect(status().is(502));
		} finally {
			System.clearProperty("pg.overload.limit");
		}
	}

	/**
	 * Both requests carry the whole file's size and MD5 and the full list of chunk names, and each
	 * chunk is named by its index and its own MD5.
	 */
	@Test
	public void chunksAreStagedUntilTheLastRecordsTheFile() throws Exception {
		byte[] first = "first chunk ".getBytes(StandardCharsets.UTF_8);
		byte[] second = "second chunk".getBytes(StandardCharsets.UTF_8);
		String name1 = "1." + DigestUtils.md5Hex(first);
		String name2 = "2." + DigestUtils.md5Hex(second);
		byte[] whole = (new String(first) + new String(second)).getBytes(StandardCharsets.UTF_8);

		mockMvc.perform(chunk("big.bin", whole, name1, first, name1 + "," + name2))
				.andExpect(status().isOk()).andExpect(header().string("nextChunk", name2));
		// No record exists until the last chunk arrives.
		assertTrue(images("big.bin").isEmpty());
		mockMvc.perform(chunk("big.bin", whole, name2, second, name1 + "," + name2))
				.andExpect(status().isOk()).andExpect(header().string("nextChunk", "-1"));

		String id = images("big.bin").get(0).getId().toString();
		FileInfo queued = receiveAll(BACKUP_QUEUE).get(0);
		assertEquals(id, queued.getId());
		// Queued chunk names gain a dot and the new record's id, while the staged file on disk
		// keeps the name as sent.
		assertEquals(Arrays.asList(name1 + "." + id, name2 + "." + id), queued.getChunkFiles());
		assertArrayEquals(second, Files.readAllBytes(new File(CHUNK_FOLDER + name2).toPath()));
	}

	/**
	 * With the modified parameter stripped, both the single upload and a one-chunk upload answer
	 * 500, and no record or message is left behind.
	 */
	@Test
	public void uploadsTheBackupServiceCannotRecordFail() throws Exception {
		byte[] content = "sent without its modification time".getBytes(StandardCharsets.UTF_8);
		String name = DigestUtils.md5Hex(content);
		mockMvc.perform(fileUpload("undated.txt", content).with(withoutModified())).andExpect(status().isInternalServerError());
		mockMvc.perform(chunk("undated.bin", content, name, content, name).with(withoutModified()))
				.andExpect(status().isInternalServerError());

		assertTrue(images("undated.txt").isEmpty());
		assertTrue(images("undated.bin").isEmpty());
		assertTrue(receiveAll(BACKUP_QUEUE).isEmpty());
	}

	/**
	 * Runs after the builder has set every parameter, so it can drop modified from requests
	 * assembled by the shared helpers.
	 */
	private static RequestPostProcessor withoutModified() {
		return request -> {
			request.removeParameter("modified");
			return request;
		};
	}

	/**
	 * Enabling the server backup detail on every cloud lets the streamed upload carry container
	 * fields. Two dumps of the same docs container, with maxVersions 0 and then 1, are each
	 * recorded as ADDED.
	 */
	@Test
	public void serverBackupAddsEachVersionOfAContainer() throws Exception {
		CloudCustomisableDetails detail = new CloudCustomisableDetails();
		detail.setName("Server Backup Enabled");
		mongoTemplate.updateMulti(new Query(), Update.update("cloudCustomisableDetails", Arrays.asList(detail)), Cloud.class);
		String container = "containerName: docs\r\ncontainerType: mssql\r\nmaxVersions: ";
		for (String version : new String[] { "0", "1" }) {
			byte[] dump = ("dump kept " + version).getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			part(body, new ObjectId().toString(), "dump" + version + ".bak", dump, container + version + "\r\n", dump);
			body.write("\r\n----PARABLUEOF--\r\n".getBytes());
			mockMvc.perform(post("/upload/files/all").content(body.toByteArray())).andExpect(status().isOk());
		}

		assertEquals("ADDED", images("dump0.bak").get(0).getStatus());
		assertEquals("ADDED", images("dump1.bak").get(0).getStatus());
	}

	/**
	 * One stream carries three parts: a whole small file, the only chunk of large.bin, and a
	 * closing part for large.bin whose body lists the chunk names and whose chunkFileMD5 is list.
	 * Both files are staged in the batch folder and two messages are queued, the second one for
	 * large.bin.
	 */
	@Test
	public void multipartStreamIsStagedRecordedQueuedAndLogged() throws Exception {
		String batchId = new ObjectId().toString();
		byte[] whole = "a whole small file".getBytes(StandardCharsets.UTF_8);
		byte[] chunk = "the only chunk of a big one".getBytes(StandardCharsets.UTF_8);
		String chunkName = "1." + DigestUtils.md5Hex(chunk);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, batchId, "small.txt", whole, "", whole);
		part(body, batchId, "large.bin", chunk, "isAChunkFile: true\r\nisNormalFile: false\r\nchunkFileName: " + chunkName
				+ "\r\nchunkFileMD5: " + DigestUtils.md5Hex(chunk) + "\r\n", chunk);
		// This part takes its size and MD5 from chunk, while its data is only the chunk name that
		// makes up the list.
		part(body, batchId, "large.bin", chunk, "isNormalFile: false\r\nchunkFileMD5: list\r\n", chunkName.getBytes());
		body.write("\r\n----PARABLUEOF--\r\n".getBytes());

		mockMvc.perform(post("/upload/files/all").content(body.toByteArray())).andExpect(status().isOk());

		String batchFolder = CLOUD_ROOT + "upload/" + DEVICE + "/" + batchId + "/chunk/";
		assertArrayEquals(whole, Files.readAllBytes(new File(batchFolder + DigestUtils.md5Hex(whole)).toPath()));
		assertArrayEquals(chunk, Files.readAllBytes(new File(batchFolder + chunkName).toPath()));
		List<FileInfo> queued = receiveAll(BACKUP_QUEUE);
		assertEquals(2, queued.size());
		String largeId = images("large.bin").get(0).getId().toString();
		assertEquals(Arrays.asList(chunkName + "." + largeId), queued.get(1).getChunkFiles());
		assertEquals(batchId, queued.get(1).getBatchId());
		Document log = mongoTemplate.getCollection("backupLog").find().first();
		// The restartId of 7 from the part headers ends up in the backup log.
		assertEquals(7, log.get("restartId"));
	}

	/**
	 * Builds one part's header block: fixed device, cloud, user, gateway, path and time fields,
	 * with file-size and fileMD5 computed from file, restartId 7 and then extraHeaders. Data is
	 * written as the part body, so the file the headers describe and the bytes sent can differ.
	 */
	private static void part(ByteArrayOutputStream body, String batchId, String fileName, byte[] file, String extraHeaders,
			byte[] data) throws Exception {
		part(body, "deviceUUID: " + DEVICE + "\r\nbackupBatchId: " + batchId + "\r\ncloudName: " + CLOUD + "\r\nuserName: "
				+ USER + "\r\ngatewayName: gw1\r\nprevGatewayName: gw1\r\nfile-name: " + fileName + "\r\nfile-path: "
				+ CLIENT_PATH + "\r\nfile-size: " + file.length + "\r\nfileMD5: " + DigestUtils.md5Hex(file)
				+ "\r\nmodified: 1700000000000\r\nis-exists: true\r\nis-folder: false\r\nis-base-folder: false\r\n"
				+ "osType: Windows\r\nrestartId: 7\r\n" + extraHeaders, data);
	}

	/**
	 * Setting restartId through headers writes it to the backup log. A recorded file can then be
	 * downloaded by its staging path, looked up by id, and deleted.
	 */
	@Test
	public void restartIdDeleteAndLookupsAnswerForTheRecordedFile() throws Exception {
		String batchId = new ObjectId().toString();
		mockMvc.perform(post("/update/restartid").header("restartId", "3").header("backupBatchId", batchId)
				.header("cloudName", CLOUD).header("deviceUUID", DEVICE)).andExpect(status().isOk());
		assertEquals(3, mongoTemplate.getCollection("backupLog").find().first().get("restartId"));

		byte[] content = "kept for a while".getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(fileUpload("kept.txt", content)).andExpect(status().isOk());
		String id = images("kept.txt").get(0).getId().toString();
		String stagedPath = CHUNK_FOLDER + DigestUtils.md5Hex(content);

		mockMvc.perform(get("/download/frompg/").header("filePath", stagedPath)).andExpect(status().isOk())
				.andExpect(result -> assertArrayEquals(content, result.getResponse().getContentAsByteArray()));
		// A path with no file behind it answers 204.
		mockMvc.perform(get("/download/frompg/").header("filePath", stagedPath + ".missing")).andExpect(status().isNoContent());
		mockMvc.perform(get("/get/fileInfo/").header("cloudName", CLOUD).header("backupId", id))
				.andExpect(status().isOk())
				.andExpect(content().string(containsString("\"fileName\":\"kept.txt\"")));
		// The user lookup sent with only backupId answers 204.
		mockMvc.perform(get("/get/user/fileInfo/").header("backupId", id)).andExpect(status().isNoContent());
		mockMvc.perform(post("/upload/filetest/")).andExpect(status().isOk());

		// Delete answers 400 when backupId is missing and again when cloudName is missing.
		mockMvc.perform(get("/delete/file").param("cloudName", CLOUD)).andExpect(status().isBadRequest());
		mockMvc.perform(get("/delete/file").param("backupId", new ObjectId().toString())).andExpect(status().isBadRequest());
		mockMvc.perform(get("/delete/file").param("cloudName", CLOUD).param("userName", USER).param("backupId", id))
				.andExpect(status().isOk());
		// A successful delete removes the entry from the fileInfo collection, so the lookup then
		// answers 204, while the BackUpImage record stays.
		assertNull(mongoTemplate.findById(new ObjectId(id), FileInfo.class, "fileInfo"));
		mockMvc.perform(get("/get/fileInfo/").header("cloudName", CLOUD).header("backupId", id)).andExpect(status().isNoContent());
		assertNotNull(images("kept.txt").get(0));
	}
}
