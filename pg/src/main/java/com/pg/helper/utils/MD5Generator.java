package com.pg.helper.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as lowercase hex, the form the agents send.
 */
public final class MD5Generator {

	private MD5Generator() {
	}

	public static String generateMD5OfFile(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return DigestUtils.md5Hex(in);
		}
	}

	/** MD5 of the UTF-8 bytes of the text. */
	public static String generateMD5OfString(String text) {
		return DigestUtils.md5Hex(text);
	}
}
