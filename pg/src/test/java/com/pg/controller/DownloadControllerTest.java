/*
 * Tests the restore and download endpoints end to end. Each test uploads files through the agents'
 * upload endpoints, stores the queued FileInfo with the upload service, then reads the responses
 * back. parts splits a restore stream with MultipartStream and BaseController's header parsing, so
 * assertions can check each part's headers and bytes. imageId finds the stored BackUpImage id for
 * requests that name one backup.
 */
package com.pg.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.pg.GatewayTestBase;
import com.pg.domain.FileInfo;
import com.pg.element.RestoreElement;
import com.pg.service.DownloadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class DownloadControllerTest extends GatewayTestBase {

	/**
	 * FIRST and SECOND are the two chunks of two.bin; FIRST keeps its trailing ", " so the whole
	 * file reads "first half, second half".
	 */
	private static final byte[] ONE = "a small restored file".getBytes(StandardCharsets.UTF_8);
	private static final byte[] FIRST = "first half, ".getBytes(StandardCharsets.UTF_8);
	private static final byte[] SECOND = "second half".getBytes(StandardCharsets.UTF_8);

	@Autowired
	private UploadService uploadService;

	@Autowired
	private UtilService utilService;

	@Autowired
	private DownloadService downloadService;

	/**
	 * An empty anonymous subclass, used only for parseHeader, which turns a part's header block
	 * into a map.
	 */
	private final BaseController parser = new BaseController() {
	};

	/** Moves every queued file to storage as the timer's backup job does. */
	private void storeQueued() throws Exception {
		// Uses the cloud with id 1 of the seeded data; each FileInfo taken off BACKUP_QUEUE goes
		// to uploadAllFilesToCloud with null as the last argument.
		Cloud cloud = utilService.getCloud(1);
		for (FileInfo fileInfo : receiveAll(BACKUP_QUEUE)) {
			uploadService.uploadAllFilesToCloud(CLOUD, fileInfo, cloud, null);
		}
	}

	/** one.txt in one chunk, two.bin in two, both stored encrypted. */
	private void storeTwoFiles() throws Exception {
		mockMvc.perform(fileUpload("one.txt", ONE)).andExpect(status().isOk());
		// whole is FIRST then SECOND, so file-size and fileMD5 in both chunk requests describe the
		// joined file. names reads "1.<md5 of FIRST>,2.<md5 of SECOND>", and each request sends
		// the chunk it names.
		byte[] whole = (new String(FIRST) + new String(SECOND)).getBytes(StandardCharsets.UTF_8);
		String names = "1." + DigestUtils.md5Hex(FIRST) + ",2." + DigestUtils.md5Hex(SECOND);
		mockMvc.perform(chunk("two.bin", whole, "1." + DigestUtils.md5Hex(FIRST), FIRST, names)).andExpect(status().isOk());
		mockMvc.perform(chunk("two.bin", whole, "2." + DigestUtils.md5Hex(SECOND), SECOND, names)).andExpect(status().isOk());
		storeQueued();
	}

	private String imageId(String fileName, String md5) {
		// findOne returns null when no image matches, and getId on it then throws
		// NullPointerException, failing the test.
		return mongoTemplate.findOne(Query.query(Criteria.where("fileName").is(fileName).and("md5Checksum").is(md5)),
				BackUpImage.class).getId().toString();
	}

	private MockHttpServletRequestBuilder restore() {
		// devicePath is SERVER_PATH, the converted form of the CLIENT_PATH used for the uploads.
		return get("/download/files/").header("deviceUUID", DEVICE).header("cloudName", CLOUD)
				.header("restoreBatchId", "restore-1").header("devicePath", SERVER_PATH);
	}

	/** The parts of a restore stream, each as its headers plus "body" for its bytes. */
	private List<Map<String, Object>> parts(byte[] stream) throws Exception {
		// With the boundary "--PARABLUEOF", MultipartStream looks for CRLF then "----PARABLUEOF",
		// the delimiter GatewayTestBase.part writes. When no delimiter is found, skipPreamble
		// returns false and the list stays empty; readBoundary returns false after the closing
		// delimiter.
		MultipartStream multipartStream = new MultipartStream(new ByteArrayInputStream(stream), "--PARABLUEOF".getBytes(), 4096, null);
		List<Map<String, Object>> parts = new ArrayList<Map<String, Object>>();
		boolean nextPart = multipartStream.skipPreamble();
		while (nextPart) {
			// Copied into a map of Object values so the body bytes can sit beside the string
			// headers under "body".
			Map<String, Object> part = new HashMap<String, Object>(parser.parseHeader(multipartStream.readHeaders()));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			multipartStream.readBodyData(body);
			part.put("body", body.toByteArray());
			parts.add(part);
			nextPart = multipartStream.readBoundary();
		}
		return parts;
	}

	@Test
	public void deviceRestoreSendsEachFileWithItsOriginalBytes() throws Exception {
		storeTwoFiles();

		byte[] stream = mockMvc.perform(restore()).andExpect(status().isOk())
				.andExpect(header().string("isDownloadComplete", "true")).andReturn().getResponse().getContentAsByteArray();

		List<Map<String, Object>> parts = parts(stream);
		// One part each for one.txt and two.bin, with two.bin already joined from its two chunks.
		assertEquals(2, parts.size());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		for (Map<String, Object> part : parts) {
			files.put((String) part.get("file-name"), (byte[]) part.get("body"));
			assertEquals(SERVER_PATH, part.get("file-path"));
		}
		assertArrayEquals(ONE, files.get("one.txt"));
		assertArrayEquals((new String(FIRST) + new String(SECOND)).getBytes(), files.get("two.bin"));
		// The restore-1 folder under the device's upload folder is gone once the restore ends.
		assertFalse(new File(CLOUD_ROOT + "upload/" + DEVICE + "/restore-1").exists());
	}

	@Test
	public void restoreByChunksSendsTheChunksOfEachFile() throws Exception {
		storeTwoFiles();

		byte[] stream = mockMvc.perform(restore().header("restore-by-chunks", "true")).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsByteArray();

		ByteArrayOutputStream two = new ByteArrayOutputStream();
		for (Map<String, Object> part : parts(stream)) {
			if ("two.bin".equals(part.get("file-name"))) {
				two.write((byte[]) part.get("body"));
			}
		}
		// Chunk restore sends one part for one.txt and two for two.bin, 3 in all; two.bin's
		// bodies, joined in stream order, give the whole file.
		assertEquals(3, parts(stream).size());
		assertArrayEquals((new String(FIRST) + new String(SECOND)).getBytes(), two.toByteArray());
	}

	@Test
	public void restoreSendsTheNewestVersionAllVersionsOrTheOneAsked() throws Exception {
		byte[] old = "old version".getBytes(StandardCharsets.UTF_8);
		byte[] current = "current version".getBytes(StandardCharsets.UTF_8);
		mockMvc.perform(fileUpload("v.txt", old)).andExpect(status().isOk());
		mockMvc.perform(fileUpload("v.txt", current)).andExpect(status().isOk());
		storeQueued();

		// Two uploads under one name keep two versions, and a plain restore sends only the newest.
		List<Map<String, Object>> newest = parts(mockMvc.perform(restore()).andReturn().getResponse().getContentAsByteArray());
		assertEquals(1, newest.size());
		assertArrayEquals(current, (byte[]) newest.get(0).get("body"));

		List<Map<String, Object>> all = parts(mockMvc.perform(restore().header("fileName", "v.txt")
				.header("downloadAllVersions", "true")).andReturn().getResponse().getContentAsByteArray());
		// With fileName and downloadAllVersions, every version comes back, newest first.
		assertEquals(2, all.size());
		assertArrayEquals(current, (byte[]) all.get(0).get("body"));
		assertArrayEquals(old, (byte[]) all.get(1).get("body"));

		String oldId = imageId("v.txt", DigestUtils.md5Hex(old));
		// A backupId header picks one version, and its part echoes that id in its own backupId
		// header.
		List<Map<String, Object>> one = parts(mockMvc.perform(restore().header("backupId", oldId)).andReturn().getResponse()
				.getContentAsByteArray());
		assertEquals(1, one.size());
		assertEquals(oldId, one.get(0).get("backupId"));
	}

	@Test
	public void restorePagesEndWithMinusOne() throws Exception {
		storeTwoFiles();
		RestoreElement element = new RestoreElement();
		element.setDeviceUUID(DEVICE);
		element.setCloudName(CLOUD);
		element.setRestoreBatchId("paged");
		element.setDevicePath(SERVER_PATH);
		Map<String, Long> versions = new HashMap<String, Long>();
		Cloud cloud = utilService.getCloud(1);

		// Both calls share versions. The first returns 2, matching the two stored files; the
		// second, with 1, 0 and 2 as its numeric arguments, returns -1, which ends paging.
		assertEquals(2, downloadService.restoreFilesFromCloud(cloud, element, USER, new MockHttpServletResponse(), 0, 0, 0, versions));
		assertEquals(-1, downloadService.restoreFilesFromCloud(cloud, element, USER, new MockHttpServletResponse(), 1, 0, 2, versions));
	}

	@Test
	public void portalDownloadAnswersBytesOrTheMissingCases() throws Exception {
		storeTwoFiles();
		String id = imageId("one.txt", DigestUtils.md5Hex(ONE));
		String url = "/cloud/" + CLOUD + "/portal/download/files/";

		// With isSync false, a known backupID answers the stored bytes, an unknown ObjectId
		// answers 449, and a request without isSync answers 400.
		byte[] bytes = mockMvc.perform(get(url).param("isSync", "false").param("backupID", id).param("userName", USER))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
		assertArrayEquals(ONE, bytes);
		mockMvc.perform(get(url).param("isSync", "false").param("backupID", new ObjectId().toString())).andExpect(status().is(449));
		mockMvc.perform(get(url).param("backupID", id)).andExpect(status().isBadRequest());

		// Deleting the storage folder leaves the image records but removes their data: the portal
		// then answers 449 and a device restore 500.
		FileUtils.deleteDirectory(new File(CLOUD_ROOT + "storage"));
		mockMvc.perform(get(url).param("isSync", "false").param("backupID", id)).andExpect(status().is(449));
		mockMvc.perform(restore()).andExpect(status().isInternalServerError());
	}

	@Test
	public void externalFileIsRestoredOnTheGateway() throws Exception {
		storeTwoFiles();
		String id = imageId("one.txt", DigestUtils.md5Hex(ONE));

		mockMvc.perform(get("/download/externalFile/").header("file-name", "one.txt").header("file-path", SERVER_PATH)
				.header("deviceUUID", DEVICE).header("cloudName", CLOUD).header("userName", USER).header("backupId", id))
				.andExpect(status().isOk()).andExpect(header().string("file-size", String.valueOf(ONE.length)))
				.andExpect(header().string("fileMD5", DigestUtils.md5Hex(ONE)));

		assertArrayEquals(ONE, Files.readAllBytes(new File(CLOUD_ROOT + "upload/" + DEVICE + "/download/one.txt").toPath()));
		mockMvc.perform(get("/download/externalFile/").header("file-name", "one.txt").header("file-path", SERVER_PATH)
				.header("deviceUUID", DEVICE).header("cloudName", CLOUD).header("userName", USER)
				.header("backupId", new ObjectId().toString())).andExpect(status().isInternalServerError());
	}
}
