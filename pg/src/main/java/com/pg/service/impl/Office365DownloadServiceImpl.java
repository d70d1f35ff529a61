/*
 * Downloads a stored chunk from a SharePoint document library over HTTP with a bearer token. The
 * file name is turned into an MD5/Base64 remote name, and the URL is built from the token element,
 * the chunk's storage path and a folder name read from office365Dao. A proxy client is used when
 * proxy settings are configured. On a 401 the token is refreshed, saved and the request retried
 * once. The stream returned to callers closes its proxy client when it is closed, and null is
 * returned when no 200 answer is obtained.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.BackUpImageDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.EncryptionKey;
import com.pg.dao.BackupFileDao;
import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.Office365DownloadService;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Office365DownloadServiceImpl implements Office365DownloadService {

	private static Logger logger = LoggerFactory
			.getLogger(Office365DownloadServiceImpl.class);

	/**
	 * Buffer size, in bytes, of the stream handed back to callers.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	@Autowired
	private BackupFileDao backupFileDao;
	@Autowired
	private FileDao fileDao;
	@Autowired
	private BackUpImageDao backUpImageDao;
	@Autowired
	private UtilService utilService;

	@Autowired
	private Office365Dao office365Dao;

	@Autowired
	private ExternalStorageBackupFileDao externalStorageBackupFileDao;

	@Autowired
	private UtilDao utilDao;
	@Autowired
	private DeviceDao deviceDao;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	private static final String BEARER = "Bearer ";

	public void setBackupFileDao(BackupFileDao backupFileDao) {
		this.backupFileDao = backupFileDao;
	}

	public void setFileDao(FileDao fileDao) {
		this.fileDao = fileDao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	public void setFileEncryptionService(
			FileEncryptionService fileEncryptionService) {
		this.fileEncryptionService = fileEncryptionService;
	}

	public void setBackUpImageDao(BackUpImageDao backUpImageDao) {
		this.backUpImageDao = backUpImageDao;
	}

	public void setDeviceDao(DeviceDao deviceDao) {
		this.deviceDao = deviceDao;
	}

	public void setExternalStorageBackupFileDao(
			ExternalStorageBackupFileDao externalStorageBackupFileDao) {
		this.externalStorageBackupFileDao = externalStorageBackupFileDao;
	}



	/**
	 * Looks up the key for cloudId and timeStamp with an empty third argument. Returns its salt
	 * key, or "" rather than null when no key is found.
	 */
	public String getKeyForDecrypt(int cloudId, long timeStamp) {
		EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId,
				timeStamp, "");
		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}
		return encryptionKeyVal;

	}

	/**
	 * Returns null for a null name. MD5 gives 16 bytes, and their Base64 form is always 24
	 * characters ending in "==", so cutting two characters leaves the 22 significant ones. Each
	 * "/" then becomes "_", while "+" is kept.
	 */
	private String convertStringToMd5Base64(String name) {

		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0,
					(base64EncodeString.length() - 2));
			base64EncodeString = base64EncodeString.replaceAll("/", "_");
			logger.debug("ecncoded value for given string is "
					+ base64EncodeString);
		}

		return base64EncodeString;
	}

	/**
	 * Returns null when the first answer is not 200 and no retry succeeds, when the token refresh
	 * gives null, or when an exception is thrown.
	 */
	@Override
	public BufferedInputStream downloadFileFromOneDrive(
			PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile) {

		PciAuthorizationTokenElement authorizationTokenElementTemp = authorizationTokenElement;

		/* hash fileName with MD5 and encode it as base 64 */
		String encodedFileName = convertStringToMd5Base64(fileName);

		String pbFolderName = office365Dao.getOdbFolderName(1);

		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(
				authorizationTokenElementTemp.getSharePointUrl(), encodedFileName,
				authorizationTokenElementTemp.getAccountId(), "",
				chunkFile.getCloudStoragePath(), pbFolderName);

		logger.debug(chunkFile.getCloudStoragePath() + " .........test ...path................."
				+ downloadurl + "........" + encodedFileName);
		logger.debug(chunkFile.getFileName() + " ............new path................."
				+ downloadurl);
		BufferedInputStream bufferedInputStream = null;
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader(HttpHeaders.AUTHORIZATION, BEARER
				+ authorizationTokenElementTemp.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");

		HttpResponse result = null;
		// Set only in the proxy branch. It must stay open while the returned stream is read, so it
		// is handed to body() and closed by that stream; on any other outcome it is closed here.
		CloseableHttpClient proxyClient = null;
		try {
			// The proxy is used only if user name, password and host are all non-empty and the
			// port is positive. Otherwise the client from HttpClientUtil is used and never closed
			// here.
			if (!StringUtils.isEmpty(proxyUserName)
					&& !StringUtils.isEmpty(password)
					&& !StringUtils.isEmpty(host) && port > 0) {
				logger.debug(" using proxy ...");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
				proxyClient = HttpClients.custom()
						.setDefaultCredentialsProvider(credsProvider).build();
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy)
						.build();
				httpGet.setConfig(config);
				result = proxyClient.execute(httpGet);
			} else {
				logger.debug(" without proxy ...");
				HttpClient httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}
			
			int responseCode = result.getStatusLine().getStatusCode();
			InputStream inputStream = result.getEntity().getContent();
			// Only a 200 answer carries the file; the body of any other answer is released.
			if (responseCode == 200) {
				bufferedInputStream = body(inputStream, proxyClient);
			} else {
				inputStream.close();
				IOUtils.closeQuietly(proxyClient);
			}
			logger.debug("Response status code: " + responseCode);
			String userName = authorizationTokenElementTemp.getUserName();
			logger.debug(userName + "download url : " + downloadurl);

			// The retry is given encodedFileName, which is already hashed, so it builds the URL
			// from that name without encoding it again.
			if (responseCode == 401) {

				authorizationTokenElementTemp = office365Dao.getAccessToken(
						authorizationTokenElementTemp);

				if (authorizationTokenElementTemp != null) {
					utilService.updatePciAuthorizationToken(
							authorizationTokenElementTemp, userName);
					bufferedInputStream = retryDownloadFileFromOneDrive(
							authorizationTokenElementTemp, encodedFileName,
							chunkFile);

				}
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :"
					+ e.getMessage());
			// closeQuietly ignores a null client, so the non-proxy path reaches this line
			// harmlessly.
			IOUtils.closeQuietly(proxyClient);
		}
		return bufferedInputStream;
	}

	/** The body of a download; closing it also closes the proxy client, if any, that fetched it. */
	private static BufferedInputStream body(InputStream inputStream, final Closeable client) {
		// super.close() runs first so the body is released before the client whose connection
		// delivered it; a null client from the non-proxy path means only the stream is closed.
		return new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE) {
			@Override
			public void close() throws IOException {
				super.close();
				IOUtils.closeQuietly(client);
			}
		};
	}

	/**
	 * Returns the stream only for a 200 response, and any other status gives null. It goes through
	 * the proxy when one is configured, as the first attempt does.
	 */
	public BufferedInputStream retryDownloadFileFromOneDrive(
			PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile) {

		logger.debug("Retrying file download form ODB");
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String downloadurl = PCHelperConstant.getLibraryDownloadUrl(
				authorizationTokenElement.getSharePointUrl(),
				fileName,
				authorizationTokenElement.getAccountId(), "",
				chunkFile.getCloudStoragePath(), pbFolderName);

		BufferedInputStream bufferedInputStream = null;
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader(HttpHeaders.AUTHORIZATION,
				BEARER + authorizationTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");
		// Unlike the first attempt, the proxy comes from HttpClientUtil.getProxyConnection; a null
		// result falls back to the SSL client.
		CloseableHttpClient proxyClient = HttpClientUtil.getProxyConnection();
		HttpClient httpclient = proxyClient != null ? proxyClient : HttpClientUtil.getSSlConnection();
		try {
			HttpResponse result = httpclient.execute(httpGet);
			int responseCode = result.getStatusLine().getStatusCode();
			InputStream inputStream = result.getEntity().getContent();
			// The body is wrapped before the status check so a non-200 answer is released through
			// the wrapper, which also closes any proxy client.
			bufferedInputStream = body(inputStream, proxyClient);
			logger.debug("Retry Response status code: " + responseCode);
			logger.debug("Retry download url : " + downloadurl);
			if (responseCode == 200) {
				return bufferedInputStream;
			}
			IOUtils.closeQuietly(bufferedInputStream);
			return null;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Retying Download File From One Drive :"
					+ e.getMessage());
			// On an exception only the client is closed, and bufferedInputStream is returned as it
			// stands, null unless the failure came after wrapping.
			IOUtils.closeQuietly(proxyClient);
		}

		return bufferedInputStream;

	}
}
