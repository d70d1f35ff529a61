/*
 * Streams a whole file through a cipher into a target: encrypt writes a fresh IV and then the
 * cipher text, and decrypt reads that IV back before deciphering the rest, so a file round-trips
 * only when both calls pass the same salt key and unique key to cipher(). Both open the target
 * through openTarget, and any failure surfaces as a BaseException naming the source file.
 */
package com.pg.encryption.service.impl;

import com.pg.encryption.service.FileEncryptionService;
import com.pg.exception.BaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * AES-256 in CBC mode. The key is derived with PBKDF2 from the unique key (the user name for
 * backups) salted with the cloud's salt key, so only the same pair decrypts. The encrypted file is
 * a random 16-byte IV followed by the cipher text.
 */
public class FileEncryptionServiceImpl implements FileEncryptionService {

	/**
	 * PKCS5 padding fills up to the next 16-byte block: a 20-byte file gives 32 bytes of cipher
	 * text, 48 with the IV.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/**
	 * Part of the key derivation, so changing it stops existing files from decrypting.
	 */
	private static final int ITERATIONS = 10000;

	private final SecureRandom random = new SecureRandom();

	@Override
	public File encrypt(String saltKey, String uniqueKey, File source, File target) {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try (InputStream in = new FileInputStream(source); OutputStream out = openTarget(target)) {
			out.write(iv);
			// Closing cipherOut here writes the final padded block before the outer streams close.
			try (OutputStream cipherOut = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, saltKey, uniqueKey, iv))) {
				IOUtils.copy(in, cipherOut);
			}
		} catch (Exception e) {
			throw new BaseException("Unable to encrypt " + source.getName() + ": " + e.getMessage());
		}
		return target;
	}

	@Override
	public File decrypt(String saltKey, String uniqueKey, File source, File target) {
		try (InputStream in = new FileInputStream(source); OutputStream out = openTarget(target)) {
			// Reads exactly IV_LENGTH bytes, so a source shorter than that fails here.
			byte[] iv = IOUtils.toByteArray(in, IV_LENGTH);
			try (InputStream cipherIn = new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, saltKey, uniqueKey, iv))) {
				IOUtils.copy(cipherIn, out);
			}
		} catch (Exception e) {
			throw new BaseException("Unable to decrypt " + source.getName() + ": " + e.getMessage());
		}
		return target;
	}

	private static OutputStream openTarget(File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		// Creates missing parent folders; it throws only when they are absent and mkdirs fails.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Folder not created: " + parent);
		}
		return new FileOutputStream(target);
	}

	private static Cipher cipher(int mode, String saltKey, String uniqueKey, byte[] iv) throws GeneralSecurityException {
		// The salt is the 32-byte SHA-256 of the salt key; String.valueOf turns a null key into
		// the text "null" instead of throwing.
		byte[] salt = DigestUtils.sha256(String.valueOf(saltKey).getBytes(StandardCharsets.UTF_8));
		PBEKeySpec spec = new PBEKeySpec(String.valueOf(uniqueKey).toCharArray(), salt, ITERATIONS, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
