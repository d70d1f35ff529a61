package com.pg.odb.util;

import com.parablu.pcbd.domain.User;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.UtilService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores encrypted files in Google Drive through the Drive v3 REST API, in the folder tree
 * {@code <folderName>/<accountId>/<storage path>}. Like OneDriveUtil it fills numbered folders of at
 * most MAX_FILE_COUNT files each, a storage path being "N" or "A/B" with numbers from 1 to 900. The
 * instance is created here, not by a container: its services and URLs are set through the setters.
 */
public final class GoogleDriveUtil {

	private static final int MAX_FILE_COUNT = 4000;
	private static final int MAX_FOLDER = 900;
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

	private static final GoogleDriveUtil SINGLETON = new GoogleDriveUtil();
	private static Logger logger = Logger.getLogger(GoogleDriveUtil.class);

	private UtilService utilService;
	private String baseUrl;
	private String tokenUrl;
	private String folderName = "PB";

	private GoogleDriveUtil() {
	}

	public static GoogleDriveUtil getInstance() {
		return SINGLETON;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = StringUtils.removeEnd(StringUtils.trimToEmpty(baseUrl), "/");
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = StringUtils.trimToEmpty(tokenUrl);
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * Starts at lastStoragePathForSameFile, or else at the user's stored sync or backup path ("1" when
	 * empty), moves on while the folder is full, saves the user's path when it moved, then uploads.
	 * The chosen path is recorded even when the upload fails. Synchronized so that two uploads do not
	 * both take the last place in a folder.
	 */
	public synchronized FileStatusElement uploadToGD(PciAuthorizationTokenElement pciTokenElement, boolean isSync,
			FileStatusElement fileStatusElement, File encryptedFile, String lastStoragePathForSameFile) {
		fileStatusElement.setUploadStatus(false);
		String userName = pciTokenElement.getUserName();
		try {
			Drive drive = new Drive(pciTokenElement);
			String path = lastStoragePathForSameFile;
			if (StringUtils.isEmpty(path)) {
				User user = utilService.getUserInfoByName(1, userName);
				path = user == null ? null : isSync ? user.getCloudSyncStoragePath() : user.getCloudBkpStoragePath();
			}
			path = StringUtils.defaultIfEmpty(path, "1");
			String folderId = drive.folderId(path);
			boolean moved = false;
			while (drive.countFiles(folderId) >= MAX_FILE_COUNT) {
				path = nextPath(path);
				folderId = drive.folderId(path);
				moved = true;
			}
			if (moved) {
				logger.debug("updating cloud path for user " + userName + " to " + path);
				utilService.updateUserStoragePath(1, userName, path, isSync);
			}
			fileStatusElement.setCloudStoragePath(path);
			String fileId = drive.upload(folderId, encryptedFile);
			fileStatusElement.setFileId(fileId);
			fileStatusElement.setUploadStatus(StringUtils.isNotEmpty(fileId));
			logger.debug(encryptedFile.getName() + " uploaded to Google Drive folder " + path + " as " + fileId);
		} catch (Exception e) {
			logger.error("Upload of " + encryptedFile.getName() + " to Google Drive failed for " + userName + " : "
					+ e.getMessage());
		}
		return fileStatusElement;
	}

	/**
	 * Finds the file by name anywhere in the drive and returns its bytes, null when it is missing or
	 * cannot be fetched. The connection is released when the caller closes the stream or reads it to
	 * its end.
	 */
	public BufferedInputStream downloadFileFromGD(PciAuthorizationTokenElement pciTokenElement, String fileName) {
		try {
			Drive drive = new Drive(pciTokenElement);
			JSONArray files = drive.list("name='" + quote(fileName) + "' and trashed=false", "files(id)", null)
					.getJSONArray("files");
			if (files.length() == 0) {
				logger.error(fileName + " is not in Google Drive");
				return null;
			}
			HttpGet get = new HttpGet(baseUrl + "/drive/v3/files/" + files.getJSONObject(0).getString("id") + "?alt=media");
			HttpResponse response = drive.send(HttpClientUtil.getSSlConnection(), get);
			if (response.getStatusLine().getStatusCode() == 200) {
				return new BufferedInputStream(response.getEntity().getContent());
			}
			EntityUtils.consumeQuietly(response.getEntity());
			logger.error("Download of " + fileName + " from Google Drive answered " + response.getStatusLine());
		} catch (Exception e) {
			logger.error("Download of " + fileName + " from Google Drive failed : " + e.getMessage());
		}
		return null;
	}

	/**
	 * The folder after a full one: "N" to "N+1", "900" to "1/1", "A/B" to "A/B+1", "A/900" to
	 * "(A+1)/1". Deeper paths keep their last two numbers, as OneDriveUtil does.
	 */
	private static String nextPath(String path) {
		String[] parts = StringUtils.split(path, '/');
		int last = Integer.parseInt(parts[parts.length - 1].trim());
		if (parts.length == 1) {
			return last < MAX_FOLDER ? String.valueOf(last + 1) : "1/1";
		}
		int previous = Integer.parseInt(parts[parts.length - 2].trim());
		return last < MAX_FOLDER ? previous + "/" + (last + 1) : (previous + 1) + "/1";
	}

	/** A string literal of the Drive query language: backslash and quote escaped. */
	private static String quote(String value) {
		return StringUtils.defaultString(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/** The Drive calls of one upload or download, made with the element's token, refreshed at most once. */
	private final class Drive {

		private final PciAuthorizationTokenElement token;
		private boolean refreshed;

		Drive(PciAuthorizationTokenElement token) {
			this.token = token;
		}

		/** Id of the folder holding the given storage path, creating missing folders on the way. */
		String folderId(String storagePath) throws Exception {
			String parentId = "root";
			for (String name : StringUtils.split(folderName + "/" + StringUtils.defaultString(token.getAccountId()) + "/"
					+ storagePath, '/')) {
				JSONArray found = list("name='" + quote(name) + "' and '" + quote(parentId) + "' in parents and mimeType='"
						+ FOLDER_MIME_TYPE + "' and trashed=false", "files(id,name)", null).getJSONArray("files");
				if (found.length() > 0) {
					parentId = found.getJSONObject(0).getString("id");
					continue;
				}
				HttpPost create = new HttpPost(baseUrl + "/drive/v3/files");
				create.setEntity(new StringEntity(new JSONObject().put("name", name).put("mimeType", FOLDER_MIME_TYPE)
						.put("parents", new JSONArray().put(parentId)).toString(), ContentType.APPLICATION_JSON));
				parentId = call(create, true).getString("id");
			}
			return parentId;
		}

		int countFiles(String folderId) throws Exception {
			int count = 0;
			String pageToken = "";
			do {
				JSONObject page = list("'" + quote(folderId) + "' in parents and trashed=false", "nextPageToken,files(id)",
						pageToken);
				count += page.getJSONArray("files").length();
				pageToken = page.optString("nextPageToken");
			} while (StringUtils.isNotEmpty(pageToken));
			return count;
		}

		/** One list call; with a pageToken ("" for the first page) a page of up to 1000. */
		JSONObject list(String query, String fields, String pageToken) throws Exception {
			URIBuilder uri = new URIBuilder(baseUrl + "/drive/v3/files").addParameter("q", query)
					.addParameter("fields", fields);
			if (pageToken != null) {
				uri.addParameter("pageSize", "1000");
			}
			if (StringUtils.isNotEmpty(pageToken)) {
				uri.addParameter("pageToken", pageToken);
			}
			return call(new HttpGet(uri.build()), true);
		}

		/** A multipart/related upload, the JSON metadata part then the bytes; returns the new file's id. */
		String upload(String folderId, File file) throws IOException {
			String metadata = new JSONObject().put("name", file.getName()).put("parents", new JSONArray().put(folderId))
					.toString();
			HttpPost post = new HttpPost(baseUrl + "/upload/drive/v3/files?uploadType=multipart");
			post.setEntity(MultipartEntityBuilder.create().setMimeSubtype("related")
					.addPart("metadata", new StringBody(metadata, ContentType.APPLICATION_JSON))
					.addPart("media", new FileBody(file, ContentType.APPLICATION_OCTET_STREAM)).build());
			return call(post, true).getString("id");
		}

		/** The JSON answer of a 2xx response; any other status throws. */
		JSONObject call(HttpRequestBase request, boolean authorized) throws IOException {
			HttpClient client = HttpClientUtil.getSSlConnection();
			try {
				HttpResponse response = authorized ? send(client, request) : client.execute(request);
				int status = response.getStatusLine().getStatusCode();
				String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				if (status / 100 != 2) {
					throw new IOException(request.getMethod() + " " + request.getURI().getPath() + " answered " + status);
				}
				return new JSONObject(body);
			} finally {
				request.releaseConnection();
				HttpClientUtils.closeQuietly(client);
			}
		}

		/** Sends with the current token; on the first 401 refreshes the token and sends again. */
		HttpResponse send(HttpClient client, HttpRequestBase request) throws IOException {
			request.setHeader("Authorization", "Bearer " + token.getAccessToken());
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != 401 || refreshed) {
				return response;
			}
			EntityUtils.consumeQuietly(response.getEntity());
			refreshed = true;
			refreshToken();
			request.setHeader("Authorization", "Bearer " + token.getAccessToken());
			return client.execute(request);
		}

		/** Sets the new tokens on the element and saves them; throws when the refresh fails. */
		private void refreshToken() throws IOException {
			HttpPost post = new HttpPost(tokenUrl);
			post.setHeader("Accept", "application/json");
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("grant_type", "refresh_token"),
					new BasicNameValuePair("client_id", StringUtils.defaultString(token.getClientId())),
					new BasicNameValuePair("client_secret", StringUtils.defaultString(token.getClientSecret())),
					new BasicNameValuePair("refresh_token", StringUtils.defaultString(token.getRefreshToken()))),
					StandardCharsets.UTF_8));
			JSONObject json = call(post, false);
			if (StringUtils.isEmpty(json.optString("access_token"))) {
				throw new IOException("the token refresh answer holds no access_token");
			}
			token.setAccessToken(json.getString("access_token"));
			if (StringUtils.isNotEmpty(json.optString("refresh_token"))) {
				token.setRefreshToken(json.getString("refresh_token"));
			}
			utilService.updatePciAuthorizationToken(token, token.getUserName());
			logger.debug("Google Drive token refreshed for " + token.getUserName());
		}
	}
}
