/*
 * Gateway download endpoints. One restores a single file for external storage after fetching a PCI
 * authorization token and a salt key from the paracloud service over HTTP. Another streams a whole
 * device restore as a multipart-style body, calling DownloadService page by page until it signals
 * the end, then deletes the restore staging folder. Others return a raw file under the mount point
 * or backup file metadata. Every outbound HTTP client is built per call and torn down before the
 * method returns. Failures are logged and mostly turned into a 500 status.
 */
package com.pg.controller;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.element.SharedFileImageElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.RestTemplate;

@Controller
public class DownloadController {

	private static Logger logger = LoggerFactory.getLogger(DownloadController.class);

	/**
	 * Shared log text for the not-found paths of downloadFromPG, getFileInfo and getUserFileInfo.
	 */
	private static final String FILE_NOT_FOUND = " file not found  ...........";

	@Autowired
	private DownloadService downloadService;

	@Autowired
	private UploadService uploadService;

	@Autowired
	private UtilService utilService;

	/**
	 * Every input comes from request headers. The restore is done by restoreFileForExternalStorage
	 * with its last flag set to true, and its size and MD5 are returned as the file-size and
	 * fileMD5 headers. The body is a SharedFileImageElement describing the share. On any exception
	 * the element built so far is returned with 500.
	 */
	@SuppressWarnings("rawtypes")
	@RequestMapping(value = "/download/externalFile/", method = RequestMethod.GET)
	public ResponseEntity<SharedFileImageElement> downloadExternalFile(HttpServletRequest request,
			HttpServletResponse response) {

		logger.debug("  DOWNLOAD ExternalFile  STARTED ....");
		
		SharedFileImageElement element = new SharedFileImageElement();
		try {
			String fileName = request.getHeader("file-name");
			String folderPath = request.getHeader("file-path");
			String deviceUUID = request.getHeader("deviceUUID");
			String cloudName = request.getHeader("cloudName");
			String userName = request.getHeader("userName");
			String backupId = request.getHeader("backupId");

			String gatewayName = "db-001.gateway.example";

			// Two remote calls to the paracloud service happen before the restore: the token
			// request and the salt-key request. The salt key may be null if its call failed, since
			// getEncryptedKey swallows errors.
			PciAuthorizationTokenElement pciAuthorizationTokenElement = getPciAuthorizationTokenElement(cloudName, userName);

			String saltKey = getEncryptedKey(cloudName);
         
			logger.debug("  SALT KEY ..................... " + (saltKey != null ? "received" : "null"));
			
			
			DownloadTO downloadTO = downloadService.restoreFileForExternalStorage(pciAuthorizationTokenElement, fileName,folderPath,
					saltKey,deviceUUID,backupId,gatewayName,true);
			response.addHeader("file-size", String.valueOf(downloadTO.getSize()));
			response.setStatus(HttpStatus.OK.value());
			response.addHeader("fileMD5", downloadTO.getMd5());
			element.setFileName(fileName);
			element.setCloudName(cloudName);
			element.setUserName(userName);
			element.setSharedForDownload(true);
			element.setSharedTimeStamp(System.currentTimeMillis());
			element.setDevicePath("download/filename");
			
			
			logger.debug(fileName+"  DOWNLOAD ExternalFile  Completed ...."+userName);
			response.setStatus(HttpStatus.OK.value());
		}catch (Exception e) {
			logger.trace(""+e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			return new ResponseEntity<SharedFileImageElement>(element, HttpStatus.INTERNAL_SERVER_ERROR);
		}

	
		
		logger.debug("  DOWNLOAD ExternalFile  Completed ....");
		return new ResponseEntity<SharedFileImageElement>(element, HttpStatus.OK);
	}
	
	
	/**
	 * Fetches the PCI token with a GET to the paracloud pcitoken URL, passing the user in a
	 * userName header. The RestTemplate is limited to a Jackson converter so the JSON body maps
	 * onto PciAuthorizationTokenElement.
	 */
	private PciAuthorizationTokenElement getPciAuthorizationTokenElement(String cloudName, String userName){
		// create rest template
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		// create json message converter
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		// add message converter to rest template
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", userName);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);

		// RestTemplate return response.
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName + "/pcitoken";
		PciAuthorizationTokenElement pciAuthorizationTokenElement;
		try {
			ResponseEntity<PciAuthorizationTokenElement> result = restTemplate.exchange(url, HttpMethod.GET, entity,PciAuthorizationTokenElement.class);
			pciAuthorizationTokenElement = result.getBody();
			// userName and cloudName are filled in locally after the response is read, so the
			// returned element always carries the values the caller passed.
			pciAuthorizationTokenElement.setUserName(userName);
			pciAuthorizationTokenElement.setCloudName(cloudName);
		} finally {
		try {
			reqFactory.destroy();
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Getting PCI Authorization Token Element :" + e.getMessage());
		}
		}
		return pciAuthorizationTokenElement;
	}


	/**
	 * Liveness check that returns an empty element with 200 and touches no service.
	 */
	@SuppressWarnings("rawtypes")
	@RequestMapping(value = "/ping1", method = RequestMethod.GET)
	public ResponseEntity<SharedFileImageElement> testping() {
		logger.debug(" Inside privacy gateway ....");
		SharedFileImageElement element = new SharedFileImageElement();
		logger.debug(" end of privacy gateway ....");
		return new ResponseEntity<SharedFileImageElement>(element, HttpStatus.OK);
	}
	
	/**
	 * Asks the paracloud service for the cloud's salt key by POSTing an empty multipart body. The
	 * key comes back in a response header named saltKey. Any failure is logged and null is
	 * returned instead of an exception.
	 */
	private String getEncryptedKey(String cloudName){
		logger.debug(" getEncryptedKey ..... ");
		HttpClient httpclient = HttpClientUtil.getSSlConnection();
		HttpPost httpPost = null;
		String saltKey = null;
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/cloud/" + cloudName+"/load/encryptionKey/";
		httpPost = new HttpPost(url);
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpPost.setEntity(entity);
			HttpResponse response = httpclient.execute(httpPost);
			Header[] headerarr=response.getAllHeaders();
			for (Header header : headerarr) {
				// If several saltKey headers arrive, the last one wins; if none arrive, the result
				// stays null.
				if("saltKey".equals(header.getName())){
					saltKey = header.getValue();	
					logger.debug("Recieved backup Id for file ..... ");
				}	
			}
		}catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception While Getting Encyption Key :" + e.getMessage());
		} finally {
			httpPost.releaseConnection();
			httpclient.getConnectionManager().closeIdleConnections(1, TimeUnit.MICROSECONDS);
			httpclient.getConnectionManager().shutdown();
		}
		return saltKey;
	}


	/**
	 * Streams a full device restore. It opens with a boundary preamble line and then repeatedly
	 * calls the restore service, which writes the files into the response. It closes with the
	 * boundary terminator. The staging folder under the device's upload path is removed in the
	 * finally block whether the restore succeeded or not.
	 */
	@RequestMapping(value = "/download/files/", method = RequestMethod.GET)
	public void downloadAllFilesForDevicePath(HttpServletRequest request, HttpServletResponse response) {

		String restorePath = "";
		String deviceMntPath = "";
		try {

			RestoreElement restoreElement = getRestoreElementFromRequest(request);
			
			// Only the presence of a non-empty restore-by-chunks header matters; any value
			// switches to the chunk-based service method.
			String isChunkLevelRestore = request.getHeader("restore-by-chunks");

			// The three names become folders of the staging path that is deleted afterwards.
			if (!UploadController.isPathComponent(restoreElement.getCloudName()) || !UploadController.isPathComponent(restoreElement.getDeviceUUID())
					|| !UploadController.isPathComponent(restoreElement.getRestoreBatchId())) {
				throw new IOException("Invalid path component: " + restoreElement.getDeviceUUID() + " / " + restoreElement.getRestoreBatchId());
			}

			// Staging path layout: upload path of the cloud, then device UUID, then separator. For
			// deviceUUID "d1" and batch "b7" the restore folder becomes <upload
			// path>d1<separator>b7/.
			String path = PCHelperConstant.getPropertyFileValueDefaultUploadPath(restoreElement.getCloudName()) + restoreElement.getDeviceUUID()
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

			restorePath = path + restoreElement.getRestoreBatchId() + "/";
			deviceMntPath = path;

			// Cloud id is fixed at 1 for both the cloud record and the device-to-user lookup.
			int cloudId = 1;
			Cloud cloud = utilService.getCloud(cloudId);
			String userName = utilService.getUserNameFromDevice(cloudId, restoreElement.getDeviceUUID());

			logger.debug("##Start of full restore of device .... " + userName + " ... device .... " + restoreElement.getDeviceUUID());

			long count = 0;

			logger.error(count + " RESTORE-total count new ........ " + restoreElement.getDevicePath());

			try {
				response.setContentType("text/html; charset=UTF-8");
				// This preamble line is written before any file so the client can find the
				// boundary that the terminator below repeats.
				response.getOutputStream().println("Content-Type: multipart/form-data;boundary=--PARABLUEOF");
			} catch (IOException e) {
				logger.trace(""+e);
				logger.error("Exception While Downloading All Files For Device Path :" + e.getMessage());
			}

			int skipValue = 0;
			long downloadedCount = 0;
			boolean downloadCompleted = false;
			// The map is created once and passed to every page, so version bookkeeping carries
			// across pages. skipValue is the page index, starting at 0.
			Map<String, Long> fileVersionMap = new HashMap<>();
			// restore page by page until the service reports -1
			while (!downloadCompleted) {
				
				// Each page returns the running downloaded count, or -1 when the service has
				// nothing more to send.
				if(StringUtils.isEmpty(isChunkLevelRestore)){
					downloadedCount = downloadService.restoreFilesFromCloud(cloud, restoreElement, userName, response, skipValue, count,
						downloadedCount, fileVersionMap);	
				}else{
				downloadedCount = downloadService.restoreFilesFromCloudByChunks(cloud, restoreElement, userName, response, skipValue, count,
						downloadedCount, fileVersionMap);
				}
	
				skipValue++;
	
				// A request for one backupId or for all versions is served by a single page: the
				// count is forced to -1 after the first call.
				if (!StringUtils.isEmpty(restoreElement.getBackupId()) || restoreElement.isDownloadAllVersions()) {
					downloadedCount = -1;
				}
	
				if (downloadedCount == -1) {
					response.setHeader("isDownloadComplete", Boolean.TRUE.toString());
					downloadCompleted = true;
					logger.error("Download completed .... ");
				} else {
					response.setHeader("isDownloadComplete", Boolean.FALSE.toString());
					logger.error(downloadedCount + " ... Download not completed .... " + skipValue);
				}
			}

			// Closing boundary; the client relies on the "--" suffix to know the stream ended.
			response.getOutputStream().println();
			response.getOutputStream().write("----PARABLUEOF--\r\n".getBytes());
			response.getOutputStream().close();

		} catch (BlukryptClientAbortException e) {
			logger.trace(""+e);
			logger.error("Client aborted ........" + e.getErrMsg());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		} finally {
			// restorePath is still empty if the request failed before it was built, and deleteDirs
			// then deletes nothing.
			try {
				logger.debug(restorePath + " inside finally block ..... " + deviceMntPath);
				deleteDirs(restorePath, deviceMntPath);
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace(""+e);
				logger.error("Client abort exception ......" + e.getMessage());
			}
		}

		logger.debug(" download completed .... ");

	}

	/**
	 * Only restorePath is removed, recursively via forceDelete; deviceMntPath is logged by the
	 * caller but not deleted here. A deletion failure is logged and not rethrown, so cleanup never
	 * masks the download result.
	 */
	private void deleteDirs(String restorePath, String deviceMntPath) {
		// deletion of directories.

		if (!StringUtils.isEmpty(restorePath)) {
			File restoreDir = new File(restorePath);
			if (restoreDir.exists()) {
				try {
					FileUtils.forceDelete(restoreDir);
				} catch (IOException e) {
					logger.debug(" Unable to delete ... " + e);
					logger.error(" Unable to delete ... " + e.getMessage());
					logger.error(" unable to delete ... " + restoreDir);
				}
			}
		}

	}

	/**
	 * Copies restore headers into a RestoreElement. Missing headers stay null. downloadAllVersions
	 * is true only for a value parsing as "true", ignoring case, and false when absent.
	 */
	private RestoreElement getRestoreElementFromRequest(HttpServletRequest request) {

		RestoreElement restoreElement = new RestoreElement();
		String deviceUUID = request.getHeader("deviceUUID");
		String cloudName = request.getHeader("cloudName");
		String restoreId = request.getHeader("restoreBatchId");
		String devicePath = request.getHeader("devicePath");
		String fileName = request.getHeader("fileName");
		String downloadAllVersions = request.getHeader("downloadAllVersions");
		String backupId = request.getHeader("backupId");

		boolean isDownloadAllVersions = false;
		if (!StringUtils.isEmpty(downloadAllVersions)) {
			isDownloadAllVersions = Boolean.parseBoolean(request.getHeader("downloadAllVersions"));
		}
		restoreElement.setDeviceUUID(deviceUUID);
		restoreElement.setCloudName(cloudName);
		restoreElement.setRestoreBatchId(restoreId);
		restoreElement.setDevicePath(devicePath);
		restoreElement.setFileName(fileName);
		restoreElement.setDownloadAllVersions(isDownloadAllVersions);
		restoreElement.setBackupId(backupId);
		return restoreElement;
	}

	/**
	 * Returns the raw bytes of the file named by the filePath header. A file that does not exist
	 * yields 204 with no body.
	 */
	@RequestMapping(value = "download/frompg/", method = RequestMethod.GET)
	public ResponseEntity<byte[]> downloadFromPG(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String filePath = request.getHeader("filePath");
		logger.error("start download/frompg/ path .........." + filePath);
		File file = new File(filePath);
		// Only files under the gateway's mount point are handed out.
		SyncUploadController.ensureWithinFolder(new File(PCHelperConstant.getPropertyFileValueParacloudMountPoint()), file);

		if (!file.exists()) {
			logger.debug(FILE_NOT_FOUND + filePath);
			return new ResponseEntity<byte[]>(HttpStatus.NO_CONTENT);
		}

		// The whole file is loaded into memory before the response is built, so memory use grows
		// with file size.
		byte[] array = Files.readAllBytes(file.toPath());
		ResponseEntity<byte[]> entity = new ResponseEntity<byte[]>(array, HttpStatus.OK);

		logger.error("end of  download/frompg/ ... ...........");

		return entity;

	}

	/**
	 * Looks up backup metadata by cloud name and backup id alone, passing empty strings for the
	 * other two lookup arguments. A null result becomes 204.
	 */
	@RequestMapping(value = "get/fileInfo/", method = RequestMethod.GET)
	public ResponseEntity<FileInfo> getFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String cloudName = request.getHeader("cloudName");
		String backupId = request.getHeader("backupId");

		logger.error(backupId + " get/fileInfo/  ..........." + cloudName);
		FileInfo fileInfo = uploadService.getBackupFileInfo(cloudName, "","", backupId);

		if (fileInfo == null) {
			logger.debug(cloudName + FILE_NOT_FOUND + backupId);
			return new ResponseEntity<FileInfo>(HttpStatus.NO_CONTENT);
		}

		ResponseEntity<FileInfo> entity = new ResponseEntity<FileInfo>(fileInfo, HttpStatus.OK);

		logger.error(" end of get/fileInfo/  ... ...........");

		return entity;

	}

	@RequestMapping(value = "get/user/fileInfo/", method = RequestMethod.GET)
	public ResponseEntity<FileInfo> getUserFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String cloudName = request.getHeader("cloudName");
		String userName = request.getHeader("userName");
		String backupId = request.getHeader("backupId");

		logger.error(backupId + " get/fileInfo/  ..........." + cloudName + "...userName.." + userName);

		logger.debug(cloudName + FILE_NOT_FOUND + backupId);
		return new ResponseEntity<FileInfo>(HttpStatus.NO_CONTENT);
	}

}
