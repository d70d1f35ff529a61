/*
 * Drives the sync upload endpoints through MockMvc and checks each side effect: the bytes staged
 * on disk, the index file, the FileRevision, SearchIndex and SyncOverView records in Mongo, and
 * the FileInfo message on the sync queue. Two builders fill in the client form and the portal form
 * with a file's name, path, size and MD5. The client form goes in request parameters and the
 * portal form in headers, so each test sets only what it exercises. Chunked uploads carry the full
 * chunk list with each request, and the record and queue message appear only after the last chunk.
 */
package com.pg.controller;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SearchIndex;
import com.parablu.pcbd.domain.SyncOverView;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.UserSyncOverView;
import com.pg.GatewayTestBase;
import com.pg.domain.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class SyncUploadControllerTest extends GatewayTestBase {

	/**
	 * Root of the sync staging area; client files land under the device folder and portal files
	 * under a fixed Portal folder.
	 */
	private static final String SYNC_ROOT = CLOUD_ROOT + "sync-upload/";

	/**
	 * Adds the sync client's form fields as parameters; file-size and fileMD5 are computed from
	 * the bytes passed in, and syncChunk passes a single chunk, so there they describe that chunk
	 * rather than the whole file.
	 */
	private MockHttpServletRequestBuilder withSyncParams(MockHttpServletRequestBuilder request, String fileName, byte[] content) {
		return request.param("deviceUUID", DEVICE).param("cloudName", CLOUD).param("userName", USER).param("gatewayName", "gw1")
				.param("file-name", fileName).param("file-path", "/home/alice/sync").param("file-size", String.valueOf(content.length))
				.param("fileMD5", DigestUtils.md5Hex(content)).param("is-exists", "true").param("is-folder", "false")
				.param("modified", "1700000000000").param("osType", "Linux").param("meta-data", "").param("token", "t");
	}

	/**
	 * Carries the same fields as withSyncParams, but as headers, because the portal endpoint reads
	 * them from there; the path is /shared and is-base-folder is false.
	 */
	private MockHttpServletRequestBuilder portalUpload(String fileName, byte[] content) {
		return multipart("/cloud/" + CLOUD + "/sync/portal/upload/file/").file(new MockMultipartFile("file", content))
				.header("userName", USER).header("gatewayName", "gw1").header("token", "t").header("file-name", fileName)
				.header("file-path", "/shared").header("file-size", String.valueOf(content.length))
				.header("fileMD5", DigestUtils.md5Hex(content)).header("is-exists", "true").header("is-folder", "false")
				.header("is-base-folder", "false");
	}

	/**
	 * A single-part sync upload stages the bytes under the device's chunk folder, named by their
	 * MD5, and writes one index file whose name ends in that MD5. It records a revision, and the
	 * queued message carries the revision id, the MD5 and a one-entry chunk list.
	 */
	@Test
	public void syncFileIsStagedIndexedRecordedAndQueued() throws Exception {
		byte[] content = "synced text".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);
		mockMvc.perform(withSyncParams(multipart("/sync/upload/file/").file(new MockMultipartFile("file", content)), "s.txt",
				content)).andExpect(status().isOk());

		assertArrayEquals(content, Files.readAllBytes(new File(SYNC_ROOT + DEVICE + "/chunk/" + md5).toPath()));
		// Both filters accept everything, so this walks every subfolder of the index root; exactly
		// one file is expected there.
		Collection<File> indexed = FileUtils.listFiles(new File(CLOUD_ROOT + "f/ParaBlu"), TrueFileFilter.INSTANCE,
				TrueFileFilter.INSTANCE);
		assertEquals(1, indexed.size());
		assertTrue(indexed.iterator().next().getName().endsWith(md5));
		FileRevision revision = mongoTemplate.findAll(FileRevision.class).get(0);
		assertEquals("s.txt", revision.getConsolidatedImage().getFileName());
		SearchIndex index = mongoTemplate.findAll(SearchIndex.class).get(0);
		// The search index entry points at the revision's consolidated image, which ties the two
		// records together.
		assertEquals(revision.getConsolidatedImage().getId(), index.getConsolidatedImageId());
		FileInfo queued = receiveAll(SYNC_QUEUE).get(0);
		assertEquals(revision.getId().toString(), queued.getId());
		assertEquals(md5, queued.getMd5());
		assertEquals(Arrays.asList(md5), queued.getChunkFiles());
	}

	/**
	 * Chunk names are the index, a dot and the chunk's MD5, and every request carries the full
	 * comma-separated list so the server can answer with the next name it expects.
	 */
	@Test
	public void syncChunksAreStagedUntilTheLastRecordsTheFile() throws Exception {
		byte[] first = "sync chunk one".getBytes(StandardCharsets.UTF_8);
		byte[] second = "sync chunk two".getBytes(StandardCharsets.UTF_8);
		String name1 = "1." + DigestUtils.md5Hex(first);
		String name2 = "2." + DigestUtils.md5Hex(second);
		// After the first of two chunks the server asks for the second one and records nothing
		// yet.
		mockMvc.perform(syncChunk(name1, first, name1 + "," + name2)).andExpect(header().string("nextChunk", name2));
		assertTrue(mongoTemplate.findAll(FileRevision.class).isEmpty());
		// A nextChunk of -1 marks the list as complete; only now are the revision and the queue
		// message written.
		mockMvc.perform(syncChunk(name2, second, name1 + "," + name2)).andExpect(header().string("nextChunk", "-1"));

		FileInfo queued = receiveAll(SYNC_QUEUE).get(0);
		assertEquals(mongoTemplate.findAll(FileRevision.class).get(0).getId().toString(), queued.getId());
		// Sync chunk names are queued exactly as sent, with no record id appended, unlike the
		// backup chunk path.
		assertEquals(Arrays.asList(name1, name2), queued.getChunkFiles());
		assertArrayEquals(second, Files.readAllBytes(new File(SYNC_ROOT + DEVICE + "/chunk/" + name2).toPath()));
	}

	/**
	 * Sends one chunk with its own MD5 as chunkFileMD5 and the full list in fileChunkNames, while
	 * file-name and originalFileName both stay two.bin.
	 */
	private MockHttpServletRequestBuilder syncChunk(String chunkName, byte[] chunk, String chunkNames) {
		return withSyncParams(multipart("/sync/upload/file/chunks/").file(new MockMultipartFile("file", chunk)), "two.bin",
				chunk).param("fileChunkNames", chunkNames).param("chunkFileName", chunkName)
				.param("chunkFileMD5", DigestUtils.md5Hex(chunk)).param("originalFileName", "two.bin");
	}

	/**
	 * The streamed form packs the same fields as header lines ahead of each part's bytes. Because
	 * a backupBatchId is given, the file is staged in a folder for that batch and the batch id
	 * travels on the queue message.
	 */
	@Test
	public void syncMultipartStreamIsStagedRecordedAndQueued() throws Exception {
		String batchId = new ObjectId().toString();
		byte[] content = "streamed sync file".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		part(body, "deviceUUID: " + DEVICE + "\r\nbackupBatchId: " + batchId + "\r\ncloudName: " + CLOUD + "\r\nuserName: " + USER
				+ "\r\ngatewayName: gw1\r\nfile-name: stream.txt\r\nfile-path: /home/alice/sync\r\nfile-size: " + content.length
				+ "\r\nfileMD5: " + DigestUtils.md5Hex(content) + "\r\nmodified: 1700000000000\r\nis-exists: true\r\n"
				+ "is-folder: false\r\nosType: Linux\r\n", content);
		body.write("\r\n----PARABLUEOF--\r\n".getBytes());

		mockMvc.perform(post("/sync/upload/files/all").content(body.toByteArray())).andExpect(status().isOk());

		// A batch upload puts the batch id as a folder between the device folder and the chunk
		// folder.
		String staged = SYNC_ROOT + DEVICE + "/" + batchId + "/chunk/" + DigestUtils.md5Hex(content);
		assertArrayEquals(content, Files.readAllBytes(new File(staged).toPath()));
		FileInfo queued = receiveAll(SYNC_QUEUE).get(0);
		assertEquals(batchId, queued.getBatchId());
		assertEquals(mongoTemplate.findAll(FileRevision.class).get(0).getId().toString(), queued.getId());
	}

	/**
	 * A portal upload is cut into parts by the sync policy's chunk size, recorded and queued; a
	 * later cancel for the same name and MD5 deletes the whole-file copy staged under its MD5.
	 */
	@Test
	public void portalUploadIsSplitRecordedAndCancelled() throws Exception {
		// With chunkSize 8 on every sync policy, the 20-byte body splits into 8, 8 and 4 bytes
		// (01234567, 89abcdef and ghij), each named part, its index, a dot and the MD5 of its
		// bytes.
		mongoTemplate.updateMulti(new Query(), Update.update("chunkSize", 8), SyncPolicy.class);
		byte[] content = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
		String md5 = DigestUtils.md5Hex(content);

		mockMvc.perform(portalUpload("report.txt", content)).andExpect(status().isOk())
				.andExpect(content().string(containsString("\"fileName\":\"report.txt\"")));

		FileInfo queued = receiveAll(SYNC_QUEUE).get(0);
		List<String> parts = queued.getChunkFiles();
		assertEquals(3, parts.size());
		assertEquals("part0." + DigestUtils.md5Hex("01234567"), parts.get(0));
		assertArrayEquals("ghij".getBytes(), Files.readAllBytes(new File(SYNC_ROOT + "Portal/chunk/" + parts.get(2)).toPath()));
		assertEquals(mongoTemplate.findAll(FileRevision.class).get(0).getId().toString(), queued.getId());
		assertEquals(1, mongoTemplate.findAll(SearchIndex.class).size());
		assertEquals(1, mongoTemplate.findAll(SyncOverView.class).get(0).getTotalSizeUploaded());

		// Alongside the parts, the whole file stays staged under its MD5 until the cancel removes
		// it.
		File staged = new File(SYNC_ROOT + "Portal/chunk/" + md5);
		assertTrue(staged.exists());
		mockMvc.perform(post("/cloud/" + CLOUD + "/sync/portal/upload/cancel/").header("file-name", "report.txt")
				.header("fileMD5", md5).header("userName", USER)).andExpect(status().isOk());
		assertFalse(staged.exists());
	}

	/**
	 * A colon in the file name is refused with 406. Raising storageUtilized then makes both the
	 * portal upload and a client chunk upload answer 449, and neither leaves a revision or a queue
	 * message.
	 */
	@Test
	public void syncUploadsRefuseSpecialCharactersAndAFullSyncQuota() throws Exception {
		byte[] content = "x".getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(portalUpload("a:b.txt", content)).andExpect(status().is(406));
		// Sets 5 MiB plus 1 KiB on every user sync overview; the test relies on this being over
		// the user's sync quota.
		mongoTemplate.updateMulti(new Query(), Update.update("storageUtilized", 5.0 * 1024 * 1024 + 1024), UserSyncOverView.class);
		mockMvc.perform(portalUpload("fine.txt", content)).andExpect(status().is(449));
		String name = DigestUtils.md5Hex(content);
		// A one-chunk list whose only name is the chunk's MD5.
		mockMvc.perform(syncChunk(name, content, name)).andExpect(status().is(449));
		assertTrue(mongoTemplate.findAll(FileRevision.class).isEmpty());
		assertTrue(receiveAll(SYNC_QUEUE).isEmpty());
	}

	/**
	 * Delete needs both cloudName and backupId; a request missing either one is answered 400.
	 */
	@Test
	public void syncDeleteRemovesTheHeldFile() throws Exception {
		byte[] content = "to be deleted".getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(withSyncParams(multipart("/sync/upload/file/").file(new MockMultipartFile("file", content)), "d.txt",
				content)).andExpect(status().isOk());
		String id = mongoTemplate.findAll(FileRevision.class).get(0).getId().toString();

		mockMvc.perform(get("/sync/delete/file").param("cloudName", CLOUD)).andExpect(status().isBadRequest());
		mockMvc.perform(get("/sync/delete/file").param("backupId", new ObjectId().toString())).andExpect(status().isBadRequest());
		mockMvc.perform(get("/sync/delete/file").param("cloudName", CLOUD).param("backupId", id)).andExpect(status().isOk());
		// The record is gone after the first delete, so repeating it with the same id answers 400.
		mockMvc.perform(get("/sync/delete/file").param("cloudName", CLOUD).param("backupId", id)).andExpect(status().isBadRequest());
	}
}
