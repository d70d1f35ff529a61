package com.pg.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pg.helper.constant.GeneralHelperConstant;

/**
 * File operations on the staging folders: listing received chunks, merging chunks into one
 * file and splitting a file into chunks.
 */
public final class FileUtils {

	private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

	private static final int DEFAULT_CHUNK_SIZE = 4 * 1024 * 1024;

	private static final int BUFFER_SIZE = 64 * 1024;

	private static final String CHUNK_PREFIX = "part";

	private FileUtils() {
	}

	/** Names of the files in the folder, sorted; empty when the folder does not exist. */
	public static List<String> getExistingFileNamesForGivenPath(String folderPath) {
		List<String> names = new ArrayList<String>();
		if (StringUtils.isEmpty(folderPath)) {
			return names;
		}
		File[] files = new File(folderPath).listFiles();
		if (files == null) {
			return names;
		}
		for (File file : files) {
			if (file.isFile()) {
				names.add(file.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Concatenates the chunk files of chunkFolderPath, in list order, into destinationFilePath,
	 * creating its folder. A name with two or more dots is recorded as {@code <name>.<backupId>}
	 * while the file on disk lacks that last suffix, so the suffix is stripped. A chunk that
	 * cannot be read fails the merge with an UncheckedIOException rather than leaving a short
	 * file.
	 */
	public static void merge(List<String> chunkNames, String chunkFolderPath, String destinationFilePath) {
		File destination = new File(destinationFilePath);
		File parent = destination.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (OutputStream out = Files.newOutputStream(destination.toPath())) {
			if (chunkNames == null) {
				return;
			}
			for (String chunkName : chunkNames) {
				String fileName = chunkName;
				if (StringUtils.countMatches(chunkName, ".") > 1) {
					fileName = chunkName.substring(0, chunkName.lastIndexOf('.'));
				}
				File chunk = new File(chunkFolderPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName);
				Files.copy(chunk.toPath(), out);
			}
		} catch (IOException e) {
			logger.error("Unable to merge chunks into " + destinationFilePath + ": " + e.getMessage());
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Splits the file into chunks of chunkDetails[0] bytes (4 MiB when the array is empty or the
	 * value is not positive) and writes each into destinationFolder as
	 * {@code part<index>.<md5 of the chunk>}. An empty file gives one empty chunk. The map is in
	 * chunk order, keyed by the chunk's MD5, with the chunk file name as value; a chunk whose
	 * content repeats an earlier chunk is keyed by its file name, so that no chunk is lost.
	 */
	public static Map<String, String> splitAndWrite(int[] chunkDetails, String sourceFilePath,
			String destinationFolder, String userName) throws IOException, NoSuchAlgorithmException {
		int chunkSize = DEFAULT_CHUNK_SIZE;
		if (chunkDetails != null && chunkDetails.length > 0 && chunkDetails[0] > 0) {
			chunkSize = chunkDetails[0];
		}
		logger.debug(userName + " splitting " + sourceFilePath + " into chunks of " + chunkSize + " bytes, details "
				+ Arrays.toString(chunkDetails));
		File folder = new File(destinationFolder);
		folder.mkdirs();

		Map<String, String> chunks = new LinkedHashMap<String, String>();
		byte[] buffer = new byte[BUFFER_SIZE];
		try (InputStream in = Files.newInputStream(new File(sourceFilePath).toPath())) {
			int index = 0;
			boolean endOfFile = false;
			while (!endOfFile) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				File tempChunk = new File(folder, CHUNK_PREFIX + index + ".tmp");
				long written = 0;
				try (OutputStream out = Files.newOutputStream(tempChunk.toPath())) {
					while (written < chunkSize) {
						int read = in.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - written));
						if (read == -1) {
							endOfFile = true;
							break;
						}
						out.write(buffer, 0, read);
						md.update(buffer, 0, read);
						written += read;
					}
				}
				if (written == 0 && index > 0) {
					Files.delete(tempChunk.toPath());
					break;
				}
				String md5 = Hex.encodeHexString(md.digest());
				String chunkName = CHUNK_PREFIX + index + "." + md5;
				Files.move(tempChunk.toPath(), new File(folder, chunkName).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				chunks.put(chunks.containsKey(md5) ? chunkName : md5, chunkName);
				index++;
			}
		}
		return chunks;
	}
}
