/*
 * Declares one call returning a buffered stream for a named chunk file, given authorization token
 * details.
 */
package com.pg.service;

import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

public interface Office365DownloadService {

	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement pciAuthorizationTokenElement, String fileName, ChunkFile chunkFile);

}
