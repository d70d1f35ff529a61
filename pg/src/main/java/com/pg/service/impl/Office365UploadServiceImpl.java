/*
 * Uploads encrypted files to a SharePoint or OneDrive for Business document library over HTTPS
 * with a bearer access token, counts the items in that library, and asks the paracloud server to
 * delete a backup entry. uploadFileToODB and uploadFile first have office365Dao make sure the
 * target library or folder exists. If that fails, they refresh the token once through
 * office365Dao.getAccessToken, save it through utilService and try again. Then write POSTs the
 * file under a digest of its name, and on a 401 it refreshes the token and calls retryWrite
 * exactly once. fileDao and office365Dao are not autowired, so setFileDao and setOffice365Dao must
 * run before any method that uses them.
 */
package com.pg.service.impl;

import com.pg.dao.FileDao;
import com.pg.dao.Office365Dao;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.encryption.service.FileEncryptionService;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.LocalFileSystemService;
import com.pg.service.Office365UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class Office365UploadServiceImpl implements Office365UploadService {
	private static Logger logger = LoggerFactory.getLogger(Office365UploadServiceImpl.class);
	/**
	 * Used only by getThreadSize, and it stays null until setFileDao is called.
	 */
	private FileDao fileDao;
	/**
	 * Every upload, refresh and count path in this class goes through this DAO, so it must be set
	 * first.
	 */
	private Office365Dao office365Dao;

	@Autowired
	private FileEncryptionService fileEncryptionService;

	@Autowired
	private LocalFileSystemService localFileSystemService;

	@Autowired
	private UtilService utilService;

	/**
	 * Logged when creating the library or folder fails, just before the token is refreshed.
	 */
	private static final String FOLDER_CREATION_FALSE_REFRESH_TOKEN = "Sucess for creating folder is false so refreshh the token";
	/**
	 * The trailing space matters because the token is appended directly to form the Authorization
	 * header value.
	 */
	private static final String BEARER = "Bearer ";
	/**
	 * Only deleteEntryForBackup uses this path segment, placed between the paracloud base URL and
	 * the cloud name.
	 */
	private static final String PARACLOUD_CLOUD_PATH = "/paracloud/cloud/";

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

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Decodes the Base64 text and reads the bytes as UTF-8. If the charset lookup throws, the
	 * input string is returned unchanged.
	 */
	protected String decodeBase64UTFString(String encodedString) {
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * File Upload to OneDrive Business/OneDrive for Business
	 */
	@Override
	public String uploadFileToODB(String accessToken,
			PciAuthorizationTokenElement pciTokenElement, File encryptedFile,
			String cloudStoragePath) {
		// Stays "" unless write reports success, so callers get either the stored file name or an
		// empty string.
		String encodedFileName = "";
		// Read before any refresh, so the refreshed token is saved under the original user and
		// write gets the original account id.
		String userName = pciTokenElement.getUserName();
		String accountId = pciTokenElement.getAccountId();
		// Both the configured upload value and the token must be non-empty; otherwise no request
		// is made and "" is returned.
		if(!StringUtils.isEmpty(PCHelperConstant.getPropertyFileValueUploadToOneDrive()) && !StringUtils.isEmpty(accessToken)){
			String pbFolderName=office365Dao.getOdbFolderName(1);
			// StringUtils.isEmpty covers both null and "", so either one falls back to "PB".
			if(StringUtils.isEmpty(pbFolderName)){
				pbFolderName="PB";
			}
			// A false result here is treated as a possibly expired token and leads to exactly one
			// refresh and retry.
			boolean success = office365Dao.createLibraryIfNotExists(pciTokenElement.getSharePointUrl(),accessToken,pciTokenElement.getAccountId(),pbFolderName,cloudStoragePath);
			logger.debug(" **createLibrary created *** "+success);
			if(!success){
				logger.debug(FOLDER_CREATION_FALSE_REFRESH_TOKEN);
				// A null result means the refresh failed; the null check below then skips the
				// upload.
				pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
				if(pciTokenElement!=null){
					utilService.updatePciAuthorizationToken(
							pciTokenElement, userName);
					// Replaces the token that the later write call will send.
					accessToken = pciTokenElement.getAccessToken();
					success = office365Dao.createLibraryIfNotExists(pciTokenElement.getSharePointUrl(),accessToken,pciTokenElement.getAccountId(),pbFolderName,cloudStoragePath);
				}
			}

			// If the refresh returned null, no upload is attempted and "" is returned, as it is when
			// the write fails.
			if (pciTokenElement != null && success) {

				// An MD5 digest is 16 bytes, which gives 22 Base64 characters once the padding is
				// cut off.
				encodedFileName = convertStringToMd5Base64(encryptedFile.getName());
				// Base64 output can contain '/', which would add a path separator inside the
				// url='...' argument, so it becomes '_'.
				encodedFileName = encodedFileName.replaceAll("/", "_");
				// Passing false for uploadAdminAcc builds the library URL without a user name.
				if (!write(pciTokenElement.getSharePointUrl(), accessToken,
						encryptedFile, accountId, userName, pciTokenElement,
						cloudStoragePath, encodedFileName, false,pbFolderName)) {
					encodedFileName = "";
				}

			}
		}
		return encodedFileName;
	}

	/**
	 * Write the file in OneDrive Business/OneDrive for Business; true when the server took it
	 */
	private boolean write(String sharePointURL, String token, File file,
			String accountId, String userName,
			PciAuthorizationTokenElement pciTokenElement,
			String cloudStoragePath, String encodedFileName,
			boolean uploadAdminAcc,String pbFolderName) {

		// The user name goes into the library URL only for admin uploads; both callers in this
		// class pass false, so it is blank here.
		String userNameToGetUrl = userName;
		if (!uploadAdminAcc) {
			userNameToGetUrl = "";
		}

		String uploadurl = PCHelperConstant.getParabluLibraryUrl(sharePointURL,
				accountId, userNameToGetUrl, cloudStoragePath,pbFolderName);

		// overwrite=true replaces any file with the same digest name. For example, the name abc
		// gives uploadurl + "/Files/add(overwrite=true,url='abc')".
		String fileUrl = uploadurl + "/Files/add(overwrite=true,url='"
				+ encodedFileName + "')";

		logger.debug("url>>>>>>>>>>>" + fileUrl);
		HttpPost httpPost = new HttpPost(fileUrl);
		FileEntity entity = new FileEntity(file, "*/*");
		httpPost.setEntity(entity);
		httpPost.addHeader("Authorization", BEARER + token);
		httpPost.addHeader("Accept", "application/json;odata=verbose");
		HttpResponse result = null;
		boolean written = false;
		CloseableHttpClient proxyClient = null;
		// Proxy settings are read on every call. The proxy is used only when user, password and
		// host are all non-empty and the port is positive.
		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		try {
			if (!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0) {

				// The credentials are scoped to the proxy host and port, so they are offered only
				// there.
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));

				// A new client is built for each call and closed in the finally block.
				proxyClient = HttpClients.custom()
						.setDefaultCredentialsProvider(credsProvider).build();
		
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy)
						.build();
				httpPost.setConfig(config);
				result = proxyClient.execute(httpPost);
			} else {
				// Without a proxy, the client comes from HttpClientUtil and is not closed here.
				HttpClient httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpPost);
			}

			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug("Response status code: " + responseCode);
			// Only status 200 counts as written; any other code, such as 201 or 500, leaves this
			// false.
			written = responseCode == 200;
			// Only 401 triggers a refresh. The retry is made once, with the same URL parts, and
			// the new token is persisted afterwards. Other status codes count as a failed write.
			if (responseCode == 401) {

				// Replaces only the local reference; the caller's element is not changed, but the
				// new token is saved below.
				pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
				if (pciTokenElement != null) {
					token = pciTokenElement.getAccessToken();
					// Passes the already blanked or real user name, so the retry rebuilds the same
					// URL as the first attempt.
					written = retryWrite(sharePointURL, token, file, accountId,
							userNameToGetUrl, pciTokenElement, cloudStoragePath,
							encodedFileName,pbFolderName);
					// Saved under the original user name whether or not the retry succeeded.
					utilService.updatePciAuthorizationToken(pciTokenElement,
							userName);

				}
			}

		} catch (Exception e) {
			// Any exception, such as a network failure, is logged and swallowed, so the method
			// returns the last value of written.
			logger.trace("" + e);
			logger.error("Exception While Writting :" + e.getMessage());

		} finally {
			// Runs on every path so the request's connection is released even after an exception.
			httpPost.releaseConnection();
			IOUtils.closeQuietly(proxyClient);
		}
		return written;
	}

	/**
	 * Retry Write the file in OneDrive Business/OneDrive for Business; true when the server took it
	 */
	private boolean retryWrite(String sharePointURL, final String token,
			File file, final String accountId, final String userName,
			final PciAuthorizationTokenElement pciTokenElement,
			final String cloudStoragePath, String encodedFileName,String pbFolderName) {
		// userName here is the value write already chose, either blank or the real name.
		String uploadurl = PCHelperConstant.getParabluLibraryUrl(sharePointURL,
				accountId, userName, cloudStoragePath,pbFolderName);

		String fileUrl = uploadurl + "/Files/add(overwrite=true,url='"
				+ encodedFileName + "')";

		HttpPost httpPost = new HttpPost(fileUrl);
		FileEntity entity = new FileEntity(file, "*/*");
		httpPost.setEntity(entity);
		httpPost.addHeader("Authorization", BEARER + token);
		httpPost.addHeader("Accept", "application/json;odata=verbose");
		// The retry goes through the proxy when one is configured, as write does.
		CloseableHttpClient proxyClient = HttpClientUtil.getProxyConnection();
		// Falls back to the SSL client when HttpClientUtil returns no proxy client.
		HttpClient httpclient = proxyClient != null ? proxyClient : HttpClientUtil.getSSlConnection();
		boolean written = false;
		try {

			HttpResponse result = httpclient.execute(httpPost);
			int responseCode = result.getStatusLine().getStatusCode();
			logger.debug("Response status code: " + responseCode
					+ "result message" + result.getStatusLine().getReasonPhrase());
			// A single attempt. A second 401 just returns false, with no further refresh, so
			// write's retry cannot loop.
			written = responseCode == 200;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Retrying Writting :" + e.getMessage());
		} finally {
			httpPost.releaseConnection();
			// closeQuietly ignores null, so nothing happens when the SSL client was used instead
			// of a proxy client.
			IOUtils.closeQuietly(proxyClient);
		}
		return written;
	}

	@Override
	public PciAuthorizationTokenElement getAccessToken(
			PciAuthorizationTokenElement pciAuthorizationTokenElement) {
		// Delegates directly; the result may be null, which callers in this class treat as a
		// failed refresh.
		return office365Dao.getAccessToken(pciAuthorizationTokenElement);
	}

	@Override
	public long getThreadSize(String cloudName) {
		// Delegates to fileDao, which must already be set through setFileDao.
		return fileDao.getThreadSize(cloudName);
	}

	public void setLocalFileSystemService(
			LocalFileSystemService localFileSystemService) {
		this.localFileSystemService = localFileSystemService;
	}

	/**
	 * Delete the backup entry on the paracloud server
	 */
	protected String deleteEntryForBackup(String backupId, String cloudName,
			String userName, String dedupedBkId) {
		logger.debug("Delete entry for backup ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		// For example, cloudName c1 and userName u1 give base +
		// "/paracloud/cloud/c1/externalbackup/u1/delete/".
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl()
				+ PARACLOUD_CLOUD_PATH + cloudName + "/externalbackup/"
				+ userName + "/delete/";

		HttpPost httpPost = new HttpPost(url);
		try {
			// Sends backupId and dedupedBkId as two text parts of a multipart form.
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("backupId", new StringBody(backupId));
			entity.addPart("dedupedBkId", new StringBody(dedupedBkId));
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			// The headers are scanned only for logging; an isFileDeleted header does not change
			// the return value.
			Header[] headerarr = response.getAllHeaders();
			for (Header header : headerarr) {
				if ("isFileDeleted".equals(header.getName())) {
					logger.debug("Deleted backup Id for file ..... "
							+ header.getName());
				}
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Deleting Entry For Backup :"
					+ e.getMessage());
		} finally {

			httpPost.releaseConnection();
			// Closes idle connections and shuts down the connection manager of the client taken at
			// the start of this call.
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		// The input backupId is returned unchanged, whether the request succeeded or threw.
		return backupId;
	}

	/**
	 * Files Upload to Office 365 Cloud 
	 */
	@Override
	public boolean uploadFile(File encryptedFile,
			PciAuthorizationTokenElement ppciTokenElement) {
		// A local copy, so a refresh can replace it without touching the caller's reference.
		PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;
		

		boolean fileUploaded = false;

		// The element must not be null, because it is dereferenced here before any check.
		String accessToken = pciTokenElement.getAccessToken();

		String accountId = pciTokenElement.getAccountId();
		String userName = pciTokenElement.getUserName();

		if (!StringUtils.isEmpty(accessToken)) {
			// Unlike uploadFileToODB and getCountOfFilesInFolder, this method has no "PB"
			// fallback; the folder name is used exactly as returned.
			String pbFolderName=office365Dao.getOdbFolderName(1);
			// The folder URL is built with the user name and an empty storage path.
			boolean success = office365Dao.createParaBluFolderIfNotExists(
					pciTokenElement.getSharePointUrl(),
					accessToken,
					PCHelperConstant.getParabluFolderUrl(pciTokenElement.getSharePointUrl(),
							accountId, userName,"",pbFolderName),
					accountId, userName,"",pbFolderName);
			// Same refresh-and-retry-once rule as uploadFileToODB, and nothing is written when the
			// second creation attempt fails too.
			if (!success) {
				logger.debug(FOLDER_CREATION_FALSE_REFRESH_TOKEN);
				pciTokenElement = office365Dao
						.getAccessToken(pciTokenElement);
				if (pciTokenElement != null) {

					utilService.updatePciAuthorizationToken(
							pciTokenElement, userName);
					accessToken = pciTokenElement.getAccessToken();
					// The second attempt takes the account id and user name from the refreshed
					// element.
					success = office365Dao.createParaBluFolderIfNotExists(
							pciTokenElement.getSharePointUrl(),
							accessToken,
							PCHelperConstant.getParabluFolderUrl(pciTokenElement.getSharePointUrl(),
									pciTokenElement.getAccountId(), pciTokenElement.getUserName(),"",pbFolderName),
							pciTokenElement.getAccountId(), pciTokenElement.getUserName(),"",pbFolderName);
				}
			}
			if (pciTokenElement != null && success) {
				// An empty storage path, matching the empty path used for the folder URL above.
				String cloudStoragePath = "";
				// Stored under the digest of the local name, as uploadFileToODB stores it.
				fileUploaded = write(pciTokenElement.getSharePointUrl(), accessToken,
						encryptedFile, accountId, userName, pciTokenElement,
						cloudStoragePath, convertStringToMd5Base64(encryptedFile.getName()).replaceAll("/", "_"), false,pbFolderName);
			}
		
		}
		// True only when write got a 200 response, either directly or after its single 401 retry.
		return fileUploaded;
	}

	/**
	 * Generate the encoded value for a given string by using md5
	 */
	private String convertStringToMd5Base64(String name) {
		// A null name gives null. Both callers pass File.getName(), which does not return null.
		String base64EncodeString = null;
		if (name != null) {
		byte[] bytes = DigestUtils.md5(name);
		byte[] bytesEncoded = Base64.encodeBase64(bytes);
		base64EncodeString = new String(bytesEncoded);
		// Base64 of 16 bytes is 24 characters: 15 bytes make 20 characters, and the last byte
		// makes 4 ending in "==". Cutting 2 characters removes exactly that padding.
		base64EncodeString = base64EncodeString.substring(0,
				base64EncodeString.length() - 2);
		logger.debug("ecncoded value for given string is "+base64EncodeString);
		}
		return base64EncodeString;
	}

	@Override
	public int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement,String cloudStoragePath) {
		// The public entry point allows one token refresh on a 401.
		return getCountOfFilesInFolder(ppciTokenElement, cloudStoragePath, true);
	}

	/**
	 * refreshOnUnauthorized limits the recursion to one level, because the recursive call passes
	 * false.
	 */
	private int getCountOfFilesInFolder(PciAuthorizationTokenElement ppciTokenElement,String cloudStoragePath, boolean refreshOnUnauthorized) {
		PciAuthorizationTokenElement pciTokenElement = ppciTokenElement;
		// The library URL is built without a user name, matching the URL write uses for non-admin
		// uploads, and with their folder name.
		String pbFolderName=office365Dao.getOdbFolderName(1);
		// Same null-or-empty fallback to "PB" as in uploadFileToODB.
		if(StringUtils.isEmpty(pbFolderName)){
			pbFolderName="PB";
		}
		
		// Built with a blank user name, matching the library URL write uses for non-admin uploads.
		String paraBluFolderPath = PCHelperConstant.getParabluLibraryUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), "",cloudStoragePath,pbFolderName);
		logger.debug(" latest PATH from onedrive ............ "+paraBluFolderPath);
		
		int count=0;
		// The /itemcount suffix is appended to the library URL.
		String fileUrl = paraBluFolderPath + "/itemcount";
		
		
		HttpGet httpGet = new HttpGet(fileUrl);
		
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		HttpResponse result = null;
		CloseableHttpClient proxyClient = null;
		try {       
               String proxyUserName=PCHelperConstant.getProxyUserName();
		       String password=PCHelperConstant.getProxyPassword();
		       String host=PCHelperConstant.getProxyHost();
		       int port=PCHelperConstant.getProxyPort();
               // Same proxy rule as write: all four settings must be present and the port must be
               // positive.
               if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0) {
           logger.debug(" #$##$@$ using proxy .getCountOfFilesInFolder.."+fileUrl);
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName, password));
			
				proxyClient = HttpClients.custom()
						.setDefaultCredentialsProvider(credsProvider).build();
			
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy).build();
				httpGet.setConfig(config);
				result = proxyClient.execute(httpGet);
               }else{
        	   logger.debug(" #$##$@$ without proxy .getCountOfFilesInFolder.."+fileUrl);
        	   HttpClient httpclient = HttpClientUtil.getSSlConnection();
        	   result = httpclient.execute(httpGet);
               }
               
               int statusCode = result.getStatusLine().getStatusCode();
               // On 401 the token is refreshed, stored, and the whole call repeats once.
               if (statusCode == 401 && refreshOnUnauthorized) {
            	   logger.debug(" token expired ........... retry count .....");
            	   // A null result skips the retry, and the 401 then falls through to the non-200
            	   // branch, which returns 0.
            	   pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
   				if (pciTokenElement != null) {

   					utilService.updatePciAuthorizationToken(
   							pciTokenElement, pciTokenElement.getUserName());
   					
   					// The retried call's result is returned as is; its own 401 cannot trigger
   					// another refresh.
   					return getCountOfFilesInFolder(pciTokenElement,cloudStoragePath,false);
   				}
               }
               // Any non-200 status, including a second 401, returns 0, which looks the same as an
               // empty library.
               if (statusCode != 200) {
            	   logger.error(" path doesnot exists ......... "+statusCode);
            	   return count;
               }
               logger.debug(" status code ................ "+statusCode);
               // Expects verbose OData JSON shaped like {"d":{"ItemCount":5}}.
               String json = EntityUtils.toString(result.getEntity());           
               JSONObject jsonObject = new JSONObject(json);
               // optString returns "" rather than null when "d" is missing, and new JSONObject("")
               // then throws, which ends in 0.
               String itemCount= jsonObject.optString("d");
               if (itemCount != null) {
				jsonObject = new JSONObject(itemCount); 
				itemCount= jsonObject.optString("ItemCount");
			    // For the example above, the inner object gives "5", which parses to 5. A
			    // non-numeric value throws and leaves count at 0.
			    count=Integer.parseInt(itemCount);
               }
   	        logger.debug(" item count ................ "+itemCount);
	        	
		} catch (Exception e) {
			// Every exception is swallowed and yields 0, so callers cannot tell a failure from an
			// empty library.
			logger.trace("" + e);
			logger.error("Exception While Getting Count of Files In Folder :"
					+ e.getMessage());

		} finally {
			httpGet.releaseConnection();
			// The proxy client, if one was built, is closed here; a null client is ignored.
			IOUtils.closeQuietly(proxyClient);
		}
		return count;
	}

}
