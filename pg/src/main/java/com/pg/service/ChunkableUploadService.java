/*
 * Declares the chunked-upload contract. Three backup entry points share cloud name, open stream,
 * chunk element, size, OS type and source path; the sync entry points are keyed by a
 * BluKryptElement and an index path.
 */
package com.pg.service;

import com.pg.element.BluKryptElement;
import com.pg.element.ChunkFileElement;

import java.io.InputStream;
import java.util.List;

/**
 * Stages uploaded files and chunks and names the chunk the client should send next ("-1" for none).
 */
public interface ChunkableUploadService {

	public String uploadChunkableFileToBackUp(String cloudName, InputStream fileInputStream, ChunkFileElement fileElement, long size,
			String osType, String sourceFilePath, String batchId);

	/**
	 * Differs from the first overload only by the isPortalUpload flag.
	 */
	public String uploadChunkableFileToBackUp(String cloudName, InputStream fileInputStream, ChunkFileElement fileElement, long size,
			String osType, String sourceFilePath, boolean isPortalUpload, String batchId);

	public String uploadChunkableFileToBackUpForPFT(String cloudName, InputStream fileInputStream, ChunkFileElement fileElement, long size,
			String osType, String sourceFilePath, boolean isPortalUpload);

	public String uploadChunkableFileForSync(BluKryptElement bluKryptElement, InputStream fileInputStream, ChunkFileElement fileElement,
			String indexPath, String batchId);

	/**
	 * Returns a list of strings where the other upload methods return one, and takes no batch id.
	 */
	public List<String> uploadChunkableFileForSyncPortal(String cloudName, BluKryptElement bluKryptElement, InputStream fileInputStream,
			ChunkFileElement fileElement, boolean isPortalUpload, String indexPath);

	public boolean cancelSyncFileUpload(String cloudName, BluKryptElement bluKryptElement, ChunkFileElement fileElement, String indexPath);

}
