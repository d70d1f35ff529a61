package com.pg.encryption.service;

import com.pg.exception.BaseException;

import java.io.File;

/**
 * Encrypts files before they go to storage and decrypts them on restore.
 */
public interface FileEncryptionService {

	public File encrypt(String saltKey, String uniqueKey, File source, File target) throws BaseException;

	public File decrypt(String saltKey, String uniqueKey, File source, File target) throws BaseException;

}
