/*
 * Moves encrypted backup and sync files between this server and the storage a Cloud is set up for:
 * jclouds blob stores (S3, Swift, Azure), a jclouds filesystem store under a local path, an FTP
 * server, OneDrive and Google Drive. Upload and delete walk the cloud's credential list plus any
 * credential from the user's backup policy. Download picks a single credential, and its result can
 * then be replaced by the OneDrive or Google Drive stream. Local storage files go into numbered
 * folders, and a folder is left once it holds 4000 entries; the folder is chosen from the last
 * storage path under an instance lock. Sync files inside a mini cloud use the mini cloud owner's
 * name for OneDrive and Google Drive.
 */
package com.pg.service.impl;

import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.BackupPolicy;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCredentials;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.MiniCloud;
import com.parablu.pcbd.domain.PciAuthorizationTokens;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserBackupPolicyMapping;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.odb.util.OneDriveUtil;
import com.pg.service.CloudSupportService;
import com.pg.service.Office365DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.azureblob.AzureBlobApiMetadata;
import org.jclouds.azureblob.AzureBlobClient;
import org.jclouds.azureblob.domain.AzureBlob;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.options.PutOptions;
import org.jclouds.domain.Location;
import org.jclouds.http.options.GetOptions;
import org.jclouds.io.Payload;
import org.jclouds.openstack.swift.SwiftApiMetadata;
import org.jclouds.openstack.swift.SwiftClient;
import org.jclouds.openstack.swift.domain.SwiftObject;
import org.jclouds.s3.S3ApiMetadata;
import org.jclouds.s3.S3Client;
import org.jclouds.s3.domain.S3Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds no per-call state apart from the injected DAOs, the download service and the logger; the
 * synchronized path helpers lock on this instance.
 */
public class CloudSupportServiceImpl implements CloudSupportService
{

	/**
	 * Cloud name that marks a credential as local disk storage; that credential's endpoint URL is
	 * then the storage root path, both for upload and for download.
	 */
	public static final String LOCAL_STORAGE = "localStorage";
	/**
	 * Multipart part size in bytes (1 MiB), kept as a string because it goes straight into the
	 * jclouds properties.
	 */
	private static final String MULTIPART_PART_SIZE = "1048576";
	private static final String UPLOADING_TO_CLOUD = " uploading to cloud .... ";
	private static final String CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE = " CONTAINER NAME IS EMPTY............ Remove this logic ... Testing purpose";
	private static final String FAILED = " failed.";
	private static final String AWS_S3 = "aws-s3";
	/**
	 * Fallback container name; every use lowercases it, giving "cloudvault".
	 */
	private static final String DEFAULT_CONTAINER = "CloudVault";
	private static final String IN_CONTAINER = " in container ...";
	private static final String EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER= "Exception While Download File From Local Server :";
	/**
	 * Set only through its setter, unlike the two autowired fields below; sync uploads and
	 * downloads need it to look up mini clouds and the last sync file.
	 */
	private SyncFileDao syncFileDao;
	@Autowired
	private Office365DownloadService office365DownloadService;
	@Autowired
	private UtilDao utilDao ;
	
	public void setSyncFileDao(SyncFileDao syncFileDao)
	{
		this.syncFileDao=syncFileDao;
	}
	
	public void setOffice365DownloadService(Office365DownloadService office365DownloadService) {
		this.office365DownloadService = office365DownloadService;
	}
	
	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}
	

	private Logger logger = LoggerFactory.getLogger(CloudSupportServiceImpl.class);

	/**
	 * Size in bytes of the buffer behind returned streams and of the block used when copying
	 * payloads to disk.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	/**
	 * Builds a jclouds context whose identity and credential are passed as provider-prefixed
	 * properties, together with the multipart part size and parallel degree. Only Swift gets the
	 * endpoint URL; other providers use their default endpoints. The caller owns the context and
	 * must close it.
	 */
	private BlobStoreContext getBlobStoreContext(String providerId, String identity, String passKey, String endpointUrl, String partSize, int numThreads)
	{

		Properties properties = new Properties();

		properties.setProperty(providerId + ".identity", identity);
		properties.setProperty(providerId + ".credential", passKey);

		properties.setProperty("jclouds.mpu.parts.size", partSize);
		properties.setProperty("jclouds.mpu.parallel.degree", Integer.toString(numThreads));

		ContextBuilder contextBuilder = ContextBuilder.newBuilder(providerId).overrides(properties);

		if ("swift".equalsIgnoreCase(providerId))
		{
			contextBuilder.endpoint(endpointUrl);
		}
		return contextBuilder.buildView(BlobStoreContext.class);
	}

	/**
	 * Uploads one file to one blob store with a fresh context, creating the container when it is
	 * missing, and reports success as a boolean. Every exception is logged and yields false, and
	 * the context is closed in all cases, including the early return when the container cannot be
	 * made.
	 */
	@Override
	public boolean uploadToCloud(String provider, String identity, String passKey, String endpointUrl, String containerName, File file, String directoryName,
			boolean isSync)
	{
		boolean uploadSuccess = false;
		String containerNameTemp = containerName;
		String fileName = file.getName();
		logger.error(" inside uploadtocloud...........");

		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl, MULTIPART_PART_SIZE, 2);
		// The container name is normalised before use, so for example "ab" becomes
		// "ab-cloudvault".
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);

		try
		{
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();

			// Swift needs an explicit location to create a container, so the first assignable one
			// is used; other providers pass null and get the default location.
			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata)
			{
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}

			boolean containerAvailable = createContainerIfNotExists(containerNameTemp, blobStore, location);
			logger.debug(provider + " blob exists vals......... " + containerAvailable);
			if (!containerAvailable)
			{
				return false;
			}

			// S3 backup uploads are keyed under the directory, so "alice" and "x.enc" give
			// "alice/x.enc". Sync uploads and other providers keep the bare file name, matching
			// the key downloadFromCloud asks for.
			if (AWS_S3.equalsIgnoreCase(provider) && !StringUtils.isEmpty(directoryName) && !isSync)
			{
				fileName = directoryName + "/" + fileName;
			}
			logger.debug(provider + " upload to dir ...." + directoryName + ". flag..." + isSync + "...filename..." + fileName + "..blobexists .." + containerAvailable);
			Blob blob = blobStore.blobBuilder(fileName).payload(file).contentLength(file.length()).build();

			// The multipart option lets jclouds split the upload into parts of the configured 1
			// MiB size, sent on two parallel threads.
			blobStore.putBlob(containerNameTemp, blob, PutOptions.Builder.multipart());
			logger.debug("upload @@SUCCESSFUL......." + fileName);
			uploadSuccess = true;

		}
		catch (Exception e)
		{
			logger.trace("" + e);
			logger.error(fileName + " ....upload failed .... " + e.getMessage());
			uploadSuccess = false;
		}
		finally
		{
			context.close();
		}
		return uploadSuccess;
	}

	/**
	 * Returns true when the container already exists or was created now. A false result from
	 * creation, or any exception, gives false, and the caller then skips the upload.
	 */
	private boolean createContainerIfNotExists(String containerNameTemp, BlobStore blobStore, Location location)
	{
		boolean isContainerCreated;
		boolean containerAvailable = false;

		try
		{
			boolean containerExists = blobStore.containerExists(containerNameTemp);
			if (containerExists)
			{
				containerAvailable = true;
			}
			else
			{
				isContainerCreated = blobStore.createContainerInLocation(location, containerNameTemp);
				if (isContainerCreated)
				{
					containerAvailable = true;
				}
			}
		}
		catch (Exception ee)
		{
			logger.debug(" unable to connect to ccloud ... " + ee);
			logger.error("Exception while conecting cloud "+ee.getMessage());
			containerAvailable = false;
		}
		return containerAvailable;
	}

	/**
	 * Lowercases the name and pads names under three characters with "-cloudvault". It then turns
	 * every character other than a-z, 0-9 and comma into a hyphen, so "My Bucket_1" becomes
	 * "my-bucket-1". An empty name is returned unchanged, so callers apply their own default.
	 */
	private String checkPreConditionForCreateContainer(String containerName)
	{
		String containerNameTemp = containerName.toLowerCase();
		if (!StringUtils.isEmpty(containerNameTemp))
		{
			// Container name must be at least 3 characters long
			if (containerNameTemp.length() < 3)
			{
				containerNameTemp = containerNameTemp + "-cloudvault";
			}
			containerNameTemp = containerNameTemp.replaceAll("[^A-Za-z0-9,]", "-");

			containerNameTemp = containerNameTemp.replaceAll(" ", "-");
			return containerNameTemp;
		}
		return containerNameTemp;
	}

	/**
	 * Sends one encrypted file to every place the cloud is set up for and returns a status
	 * element. The local, OneDrive and Google Drive helpers may replace that element. Targets run
	 * in order: blob stores, FTP, local storage, OneDrive, then Google Drive. Each later one
	 * overwrites the flag and status of the earlier ones, so the result reflects the last target
	 * tried. Any exception reaching the outer catch gives a failed status.
	 */
	@Override
	public FileStatusElement uploadToCloud(Cloud cloud, String containerName, File encryptedFile, String userName, boolean isSync, String lastStoragePathForSameFile,RateLimiter rateLimiter,BackupFile backupFile)
	{
		String containerNameTemp = containerName;
		String userNameTemp = userName;
		boolean allCloudUploadSuccess = false;
		FileStatusElement fileStatusElement = new FileStatusElement();
		String cloudName = "";
		try
		{

			// Backup uploads are throttled at one permit per KiB, with at least one: a 10,240-byte
			// file takes 10 permits and a 500-byte file takes 1. Sync uploads are not throttled.
			if (rateLimiter != null && !isSync) {
				logger.debug("Inside rateLimiter not nulll>>>>>");
                rateLimiter.acquire(Math.max(1, (int) (encryptedFile.length() / 1024)));
            }
			if (StringUtils.isEmpty(containerNameTemp))
			{
				containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
			}

			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			// A credential from the user's backup policy is appended to the list returned by the
			// cloud, so it is tried after the cloud's own credentials.
			UserBackupPolicyMapping userBackupPolicyMapping = utilDao.getUserBackupPolicyMapping(
					cloud.getCloudId(), userNameTemp);
			if (userBackupPolicyMapping != null) {
				BackupPolicy backupPolicy = userBackupPolicyMapping.getBackupPolicy();
				if (backupPolicy != null) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (cloudCredentials != null) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}
			if (CollectionUtils.isEmpty(cloudCredentialsList)) {
				cloudCredentialsList = cloud.getCloudCredentials();
			}
			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
			boolean isODBEnabled = isODBEnabled(licenseDetails);
			boolean isGDEnabled = isGDEnabled(licenseDetails);
			// With no credentials, no OneDrive or Google Drive licence and local storage switched
			// off in properties, there is nowhere to upload, so the status is failed at once.
			if (CollectionUtils.isEmpty(cloudCredentialsList) && !isODBEnabled && !isGDEnabled && !PCHelperConstant.getPropertyFileValueLocalStorageEnabled())
			{
				fileStatusElement.setUploadStatus(false);
				return fileStatusElement;
			}
			boolean isLocalStorageEnabled = false;
			if (!CollectionUtils.isEmpty(cloudCredentialsList))
			{
				for (CloudCredentials cc : cloudCredentialsList)
				{
					if (cc == null)
					{
						continue;
					}
					logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
					// The first credential named localStorage ends the loop. Local storage is
					// written later, once, and credentials after it in the list are not tried.
					if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName()))
					{
						isLocalStorageEnabled = true;
						break;
					}
					try
					{
						cloudName= cc.getCloudName();
						String directoryName = "";
						// For S3, files are keyed under the lowercased user name as a folder, the key
						// the download asks for. The container comes from the credential and falls
						// back to its identity when empty.
						if (AWS_S3.equalsIgnoreCase(cc.getProvider()))
						{
							directoryName = userNameTemp.toLowerCase();
							containerNameTemp = cc.getContainerName();
							if (StringUtils.isEmpty(cc.getContainerName()))
							{
								containerNameTemp = cc.getIdentity();
								logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE + containerNameTemp);
							}
						}
						boolean uploaded = uploadToCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(), containerNameTemp, encryptedFile,
								directoryName, isSync);

						// Each credential overwrites the status, so with several blob stores only
						// the last one's outcome counts.
						fileStatusElement.setUploadStatus(uploaded);
						allCloudUploadSuccess = uploaded;
						if (uploaded)
						{
							logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed ..");
						}
						else
						{
							logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " failed ..");
						}
					}
					catch (Exception e)
					{
						logger.trace("" + e);
						logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED + e.getMessage());
						fileStatusElement.setUploadStatus(false);
					}
				}
			}
			// The FTP upload, when enabled in properties, replaces whatever result the blob stores
			// gave.
			if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled())
			{
				cloudName = "Ftp-Server";
				allCloudUploadSuccess = uploadFileToFTPPath(encryptedFile);
				fileStatusElement.setUploadStatus(allCloudUploadSuccess);

			}
			logger.debug(" local storage flag ..... " + isLocalStorageEnabled);
			if (isLocalStorageEnabled)
			{
				cloudName = "Local";
				boolean uploadSuccess = false;
						// The root is the endpoint URL of the last localStorage credential in the
						// list, defaulting to "/mnt/".
						String cloudStoragePath =  getLocalStoragePath(cloudCredentialsList);
				// The local upload returns a new status element, dropping any status set by the
				// blob stores or FTP, and its exceptions propagate to the outer catch. Success is
				// set to true because the helper either completes with a true status or throws.
				fileStatusElement = uploadFileToLocalStorage(encryptedFile, uploadSuccess, userNameTemp, isSync, lastStoragePathForSameFile,cloud.getCloudName(),cloudStoragePath);
				allCloudUploadSuccess = true;
			}
			// The policy mapping's user supplies the OneDrive or Google Drive account; without a
			// mapping, the token's own account id is kept.
			User user = userBackupPolicyMapping != null ? userBackupPolicyMapping.getUser() : null;
			if (isODBEnabled)
			{
				logger.error(userNameTemp + " ISODB ENABLED ........ " + isODBEnabled+"......"+(user == null ? null : user.getOdbLoginId()));
				// For sync files, a path whose second segment names a mini cloud is uploaded as
				// that mini cloud's owner.
				if(isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				// OneDrive uses the cloud-wide token; a missing token fails the whole upload even
				// if earlier targets succeeded.
				PciAuthorizationTokens pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
				if (pciAuthorizationTokens != null)
				{
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					// The user name that getTokenElement copied from the token's user is replaced
					// here by the uploading user or mini cloud owner.
					pciTokenElement.setUserName(userNameTemp);
					
					OneDriveUtil odbUtil = OneDriveUtil.getInstance();
					// Prefer the ODB login id as the account, and fall back to the email when it
					// is empty. A user without a policy mapping keeps the token's account, as on
					// download.
					if (user != null) {
					if(StringUtils.isEmpty(user.getOdbLoginId())){
						pciTokenElement.setAccountId(user.getEmailId());
					}else{
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
					}
					logger.debug(pciTokenElement.getAccountId()+" ....uploading using odbutil for account....... ");
					fileStatusElement = odbUtil.uploadToODB(pciTokenElement, isSync, fileStatusElement, encryptedFile, lastStoragePathForSameFile);
					allCloudUploadSuccess = true;
				}
				else
				{
					allCloudUploadSuccess = false;
					logger.error(" Onedrive account has expired or not configured for user ... " + userNameTemp);
				}
			}
			if (isGDEnabled)
			{
				logger.error(userNameTemp + " Google drive ENABLED ........ " + isODBEnabled+"......"+(user == null ? null : user.getOdbLoginId()));
				if(isSync) {
					userNameTemp = getUserNameForSync(backupFile, userNameTemp);
				}
				PciAuthorizationTokens pciAuthorizationTokens;
				// With the service-account licence, the cloud-wide token is used; otherwise the
				// token is looked up by user name, so each user needs their own authorisation.
				boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
				if(isGDServiceAcctEnabled) {
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
				}else{
					pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);	
				}
				if (pciAuthorizationTokens != null)
				{
					PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
					pciTokenElement.setUserName(userNameTemp);
					
					GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
					if (user != null) {
					if(StringUtils.isEmpty(user.getOdbLoginId())){
						pciTokenElement.setAccountId(user.getEmailId());
					}else{
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
					}
					// Google Drive also gets the cloud's name, overriding the name copied from the
					// token.
					pciTokenElement.setCloudName(cloud.getCloudName());
					logger.debug(pciTokenElement.getAccountId()+" ....uploading using googleDriveUtil for account....... ");
					fileStatusElement = googleDriveUtil.uploadToGD(pciTokenElement, isSync, fileStatusElement, encryptedFile, lastStoragePathForSameFile);
					allCloudUploadSuccess = true;
				}
				else
				{
					allCloudUploadSuccess = false;
					logger.error(" Onedrive account has expired or not configured for user ... " + userNameTemp);
				}
			}
		}
		catch (Exception e)
		{
			logger.trace("" + e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED + e.getMessage());
			allCloudUploadSuccess = false;
				
		}
		logger.debug(allCloudUploadSuccess+" upload variable ");
		// Any path that left the flag false (the last blob store, FTP, a missing token or an
		// exception) forces the returned status to failed, even if a helper had set it to true.
		if(!allCloudUploadSuccess){
			fileStatusElement.setUploadStatus(false);
		}
		return fileStatusElement;
	}

	/**
	 * Returns the owner of the mini cloud named by the file path's second segment, so
	 * "/Team/a.doc" gives the owner of mini cloud "Team". Paths outside any mini cloud keep the
	 * given user name.
	 */
	private String getUserNameForSync(BackupFile backupFile,String userName) {
		List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
		String mcNameForPath = getMCName(backupFile.getFilePath());
		boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
		if (isPathIsideMiniCloud) {
			return getMiniCloudOwner(miniCloudElementList, mcNameForPath);
		}
		return userName;
	}
	
	
	/**
	 * True when any non-null licence entry is named "ODB Enabled", ignoring case; the two methods
	 * below do the same for their own entry names.
	 */
	private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails)
	{
		boolean isODBEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails)
		{
			if (license == null)
			{
				continue;
			}
			if ("ODB Enabled".equalsIgnoreCase(license.getName()))
			{
				isODBEnabled = true;
				break;
			}
		}
		return isODBEnabled;
	}
	private boolean isGDEnabled(List<CloudCustomisableDetails> licenseDetails)
	{
		boolean isGDEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails)
		{
			if (license == null)
			{
				continue;
			}
			if ("Google Drive Enabled".equalsIgnoreCase(license.getName()))
			{
				isGDEnabled = true;
				break;
			}
		}
		return isGDEnabled;
	}

	/**
	 * Picks between the cloud-wide token and a per-user token for Google Drive, on upload and on
	 * download alike.
	 */
	private boolean isGDServiceAcctEnabled(List<CloudCustomisableDetails> licenseDetails)
	{
		boolean isGDServiceAcctEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails)
		{
			if (license == null)
			{
				continue;
			}
			if ("GD Service Account Enabled".equalsIgnoreCase(license.getName()))
			{
				isGDServiceAcctEnabled = true;
				break;
			}
		}
		return isGDServiceAcctEnabled;
	}
	
	/**
	 * Copies every token field into a new element and resolves the token's user id to a user name
	 * through utilDao; a null token gives an empty element. Callers then set their own user name,
	 * so the looked-up name is overwritten.
	 */
	private PciAuthorizationTokenElement getTokenElement(PciAuthorizationTokens pciAuthorizationTokens)
	{
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (pciAuthorizationTokens == null)
		{
			return tokenElement;
		}
		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		// The token's storage type must be non-null, since its name is read directly.
		tokenElement.setCloudStorageType(pciAuthorizationTokens.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());

		// The token's user id must be non-null, since toString is called on it.
		User user = utilDao.getUserInfo(1, "", pciAuthorizationTokens.getUserId().toString());
		if (user != null)
		{
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}

	/**
	 * Writes the file with the jclouds filesystem provider into a numbered folder under the local
	 * storage root. The starting folder is the given last path or, when that is empty, the storage
	 * path of the user's latest backup or sync file. The path helper then picks that folder or its
	 * successor and sets the blob store's basedir. The returned element carries the chosen folder
	 * name and a true status. Failure to create a folder or pick the path throws
	 * ParacloudBackupException with code 500.
	 */
	private FileStatusElement uploadFileToLocalStorage(File encryptedFile, boolean uploadSuccess, String userName, boolean isSync, String lastStoragePathForSameFile,String cloudName,String localStoragePath)
	{
		FileStatusElement fileStatusElement = new FileStatusElement();
		String lastCloudStoragePath;
		if (!StringUtils.isEmpty(lastStoragePathForSameFile))
		{
			logger.error(" lastStoragePathForSameFile exists >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> " + lastStoragePathForSameFile);
			lastCloudStoragePath = lastStoragePathForSameFile;
		}
		else
		{
			lastCloudStoragePath = checkDriveStoragePath(cloudName, userName, isSync);
		}
		ArrayList<Integer> folderNameList = splitPathAndGetFolderDepth(lastCloudStoragePath);

		// Both defaults are replaced below: the container becomes the last folder name returned by
		// the path helper.
		String containerName = "backup";
		String provider = "filesystem";
		Properties properties = new Properties();
		// The intermediate upload folder from properties must exist or be creatable; if mkdirs
		// fails, the upload stops with code 500 before anything is written.
		String intermediateUploadFolder = PCHelperConstant.getPropertyFileValueSyncUploadPath();
		logger.debug(isSync + " local upload path for file@@@ .... " + intermediateUploadFolder + " ... storage path ...." + lastCloudStoragePath);
		File intermediateFolder = new File(intermediateUploadFolder);
		if (!intermediateFolder.exists())
		{
			if (!intermediateFolder.mkdirs())
			{
				throw new ParacloudBackupException("Folder Cannot be created", 500);
			}
		}
		if (isSync)
		{

			containerName = "sync";
			logger.debug(" ### inside sync path .......... " + containerName);
			// If path selection throws, the error is logged and the upload fails with 500: without
			// a basedir the blob store would write elsewhere.
			try
			{
				containerName = getSyncStoragePath(userName, fileStatusElement, lastCloudStoragePath, folderNameList, containerName, properties,localStoragePath);
			}
			catch (Exception e)
			{
				logger.trace("" + e);
				logger.error("Exception While Uploading File to Local Storage :" + e.getMessage());
				throw new ParacloudBackupException("Exception While Uploading File to Local Storage :" + e.getMessage(), 500);
			}
		}
		else
		{
			logger.debug(" ### inside backup path .......... " + containerName);
			// Backup files go under <root>/backup/<user>/, while sync files go under <root>/sync/
			// with no user folder.
			String bkpPath = localStoragePath + "/backup";
			try
			{
				containerName = getBkpCurrentStoragePath(userName, fileStatusElement, lastCloudStoragePath, folderNameList, properties, bkpPath);
			}
			catch (Exception e)
			{
				logger.trace("" + e);
				logger.error("Exception While Uploading File Local Storage :" + e.getMessage());
				throw new ParacloudBackupException("Exception While Uploading File Local Storage :" + e.getMessage(), 500);
			}

		}

		BlobStoreContext context = ContextBuilder.newBuilder(provider).overrides(properties).buildView(BlobStoreContext.class);
		try
		{
			BlobStore blobStore = context.getBlobStore();
			// The helper has already created basedir/container, so creation here only runs if its
			// mkdirs did not succeed.
			boolean containerExists = blobStore.containerExists(containerName);
			if (!containerExists)
			{
				blobStore.createContainerInLocation(null, containerName);
			}

			Blob blob = blobStore.blobBuilder(encryptedFile.getName()).payload(encryptedFile).contentLength(encryptedFile.length()).build();

			blobStore.putBlob(containerName, blob);
		}
		finally
		{
			context.close();
		}
		// Reached only when every step above succeeded, since failures throw out of this method.
		fileStatusElement.setUploadStatus(true);
		return fileStatusElement;
	}

	/**
	 * Counts the entries in <root>/sync/<last path>, creating that folder if missing, and asks
	 * checkDriveStoragePathAndCount whether to stay there or move on. The chosen folder is
	 * created; its parent becomes the jclouds basedir and its own name becomes the container and
	 * the recorded storage path. The lock keeps concurrent uploads on this instance from counting
	 * and choosing at the same moment, though the write itself happens after the lock is released.
	 */
	private synchronized String getSyncStoragePath(String userName, FileStatusElement fileStatusElement, String lastCloudStoragePath, ArrayList<Integer> folderNameList, String containerName,
			Properties properties,String localStoragePath) throws IOException
	{
		String containerNameTemp = containerName;
		String syncPath = localStoragePath+"/"+containerNameTemp; 
		File file = new File(syncPath +"/"+ lastCloudStoragePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		// Files.list counts files and subfolders alike; the stream is closed at once because it
		// holds an open directory handle.
		Stream<Path> entries = Files.list(Paths.get(syncPath +"/"+ lastCloudStoragePath));
		long count = entries.count();
		entries.close();
		
		String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int)count);
		String syncNewPath = syncPath +"/"+ cloudStoragePath;
		File newfile = new File(syncNewPath);
		if (!newfile.exists())
		{
			newfile.mkdirs();
		}
		containerNameTemp = newfile.getName();
		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		fileStatusElement.setCloudStoragePath(containerNameTemp);
		logger.debug(cloudStoragePath + " .................sync................... " + count + "  .... containername .... " + containerNameTemp);
		
		return containerNameTemp;
	}

	/**
	 * Same procedure as the sync variant, but under <bkpPath>/<user>/. Example: last path "2/7"
	 * with 4000 entries in /data/backup/bob/2/7 yields "2/8". Then /data/backup/bob/2/8 is
	 * created, the basedir is /data/backup/bob/2, and the container and recorded path are "8".
	 */
	private synchronized String getBkpCurrentStoragePath(String userName, FileStatusElement fileStatusElement, String lastCloudStoragePath, ArrayList<Integer> folderNameList, Properties properties,String bkpPath)
			throws IOException
	{
		String bkpCompletePath = bkpPath + "/" + userName + "/" + lastCloudStoragePath;

		File file = new File(bkpCompletePath);
		if (!file.exists())
		{
			file.mkdirs();
		}
		Stream<Path> entries = Files.list(Paths.get(bkpCompletePath));
		long count = entries.count();
		entries.close();
		
		String cloudStoragePath = checkDriveStoragePathAndCount(folderNameList, (int)count);
		String bkpNewPath =bkpPath + "/" + userName + "/" + cloudStoragePath;
		File newfile = new File(bkpNewPath);
		if (!newfile.exists())
		{
			newfile.mkdirs();
		}
		String containerName = newfile.getName();

		properties.setProperty("jclouds.filesystem.basedir", newfile.getParent());
		fileStatusElement.setCloudStoragePath(containerName);
		logger.debug(cloudStoragePath + " ............backup..........getBkpCurrentStoragePath.............. " + count + "  .... containername .... " + containerName);
		return containerName;
	}

	/**
	 * Stores the file on the FTP server under the sync upload path, using the host, user and
	 * password from properties. Returns false when login fails, the store reply is negative or an
	 * exception is thrown; the connection is disconnected in every case.
	 */
	private boolean uploadFileToFTPPath(File file)
	{
		boolean success = true;
		FTPClient ftpClient = new FTPClient();
		try
		{

			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());
			boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(), PCHelperConstant.getSyncFtpPwdProperty());
			// Binary type is set before storing so the encrypted bytes are not changed by ASCII
			// line-ending conversion.
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			if (login)
			{
				logger.debug("Connection established...");
				boolean uploaded;
				try (InputStream inputStream = new FileInputStream(file))
				{
					uploaded = ftpClient.storeFile(PCHelperConstant.getPropertyFileValueSyncUploadPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + file.getName(), inputStream);
				}
				logger.debug(file.getPath() + " .....File path and file name....   " + file.getName());
				if (uploaded)
				{
					logger.debug("File uploaded successfully !");
				}
				else
				{
					success = false;
					logger.debug("Error in uploading file !!!!! " + ftpClient.getReplyCode());
				}
				
				// logout the user, returned true if logout successfully
				boolean logout = ftpClient.logout();
				if (logout)
				{
					logger.debug("Connection close...");
				}
			}
			else
			{
				success = false;
				logger.debug("Connection fail...");
			}
		}
		catch (Exception e)
		{
			success = false;
			logger.trace(""+e);
			logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
		}
		finally
		{
			try
			{
				ftpClient.disconnect();
			}
			catch (IOException e)
			{
				logger.trace(""+e);
				logger.error("Exception While Uploading File to FTP Path :" + e.getMessage());
			}
		}
		return success;
	}

	/**
	 * Fetches a file from the FTP server into the download folder the caller reads, in binary,
	 * passive mode, and tells whether it arrived. IO errors are logged; any other error is
	 * rethrown as ParacloudBackupException with code 507.
	 */
	private boolean downloadFileFromLocalServer(String fileName,String downloadPath)
	{
		boolean downloaded = false;
		try
		{
			
			String downloadFileName = downloadPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
			FTPClient ftpClient =new FTPClient();
			FileOutputStream outputStream = null;
			try
			{
				ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());
				boolean login = ftpClient.login(PCHelperConstant.getSyncFtpUserProperty(), PCHelperConstant.getSyncFtpPwdProperty());
				
				if (login)
				{
					logger.debug("Connection established...");
					// The local file is opened only after a successful login, so a failed login
					// leaves no empty file behind.
					outputStream = new FileOutputStream(downloadFileName);
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					// Passive mode makes the client open the data connection to the server, which
					// works for clients behind firewalls or NAT.
					ftpClient.enterLocalPassiveMode();
			        ftpClient.setAutodetectUTF8(true);
			        downloaded = ftpClient.retrieveFile(PCHelperConstant.getPropertyFileValueSyncUploadPath() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName, outputStream);
					if(downloaded){
						logger.debug("File downloaded successfully !");
					}else{
						logger.debug("Error in downloaded file !");
					}
					
					// logout the user, returned true if logout successfully
					boolean logout = ftpClient.logout();
					if (logout)
					{
						logger.debug("Connection close...");
					}
				}
				else
				{
					logger.debug("Connection fail...");
				}
			}
			catch (IOException e)
			{
				logger.trace(""+e);
				logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
			}
			finally
			{
				// Exceptions from closing or disconnecting fall to the outer catch and are
				// rethrown with code 507, while IO errors during the transfer were already logged
				// above.
				if (outputStream != null)
				{
					outputStream.close();
				}
				ftpClient.disconnect();
				
			}
		}
		
		catch (Exception e)
		{
			logger.trace(""+e);
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER + e.getMessage());
			throw new ParacloudBackupException("Azure download error", 507);

		}
		return downloaded;
	}

	/**
	 * Returns null instead of throwing when the file is missing; getStream then keeps the stream
	 * it was given.
	 */
	private InputStream convertFileToInputStream(String downloadFileName)
	{
		InputStream is = null;
		logger.debug("inside converting to file stream!!!!!!!!!!!!!!!!!1");
		try
		{
			is = new FileInputStream(downloadFileName);
		}
		catch (FileNotFoundException e)
		{
			logger.trace(""+e);
			logger.error("File does not exist in path ..... " + downloadFileName+e.getMessage());
		}
		return is;
	}

	/**
	 * Returns a stream over one stored file, or null with status code 507 on failure. One
	 * credential is chosen: the user's policy credential, else the first in the cloud's list.
	 * Local storage is read in place; blob store files are fetched into a temporary folder, opened
	 * and then deleted. OneDrive and Google Drive replace the result when their licences are on,
	 * so the last enabled source decides.
	 */
	@Override
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload, String userName, String deviceUUID, String containerName, ChunkFile chunkFile,
			boolean isSync, BackupFile backupFile, FileStatusElement fileStatusElement)
	{
		String containerNameTemp = containerName;
		String userNameTemp = userName;
		BufferedInputStream bufferedInputStream = null;
		String cloudName = cloud.getCloudName();
		// For sync the download folder is the restore path itself, for backup a tempdownloadbackup
		// subfolder of it; both this code and downloadPathDir create it when missing.
		File tempdownloadDir = downloadPathDir(deviceUUID, cloudName, isSync, restorePathDir);
		if (!tempdownloadDir.exists())
		{
			tempdownloadDir.mkdirs();
		}
		String downloadFileName = tempdownloadDir + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameToDownload;
		logger.debug(" Before download .... " + downloadFileName);
		CloudCredentials cc =null;
		UserBackupPolicyMapping userBackupPolicyMapping = utilDao.getUserBackupPolicyMapping(
				cloud.getCloudId(), userNameTemp);
		if (userBackupPolicyMapping != null) {
			BackupPolicy backupPolicy = userBackupPolicyMapping.getBackupPolicy();
			if (backupPolicy != null) {
				cc = backupPolicy.getCloudCredentials();
			}
		}
		if(cc==null){
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			if (!CollectionUtils.isEmpty(cloudCredentialsList))
			{
				cc = cloudCredentialsList.get(0);
			}
		}
		
		if (cc != null)
		{
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName()))
			{
				// The credential's endpoint URL is the storage root. Example: root "/data",
				// backup, user "bob", stored path "2/8" and file "x" give /data/backup/bob/2/8/x,
				// while sync reads /data/sync/2/8/x.
				String localStoragePath = cc.getEndPointUrl();
				String completeDownloadpath = localStoragePath + "/sync";
				if(!isSync) {
					completeDownloadpath = localStoragePath + "/backup"  + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +userNameTemp;
				}
				// storageBase is kept before the stored path is appended, so the checks below can
				// test that the base lies under the root and that the final file lies under the
				// base.
				String storageBase = completeDownloadpath;
				if(!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
					completeDownloadpath=completeDownloadpath +  GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+  chunkFile.getCloudStoragePath();
				}
				logger.debug(" download from local storage ....... " + completeDownloadpath);
				downloadFileName = completeDownloadpath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileNameToDownload;
				logger.debug(" @##@#@#@#@#download from local storage in path ....... " + downloadFileName);
				// Paths are compared after canonicalisation, so a user name, stored path or file
				// name with ".." segments that lands outside the storage folder is refused with
				// code 507.
				if (!isInsideFolder(localStoragePath, storageBase) || !isInsideFolder(storageBase, downloadFileName))
				{
					logger.error(" file path is outside local storage ...." + fileNameToDownload);
					fileStatusElement.setUploadStatuscode(507);
					return null;
				}
	
				try
				{
					File file = new File(downloadFileName);
					if (!file.exists())
					{
						fileStatusElement.setUploadStatuscode(507);
						return null;
					}
					// The stream reads the stored file directly; no copy is made and nothing is
					// deleted, unlike the blob store path.
					bufferedInputStream = new BufferedInputStream(new FileInputStream(file), BUFFER_CHUNK_SIZE);
	
				}
				catch (Exception e)
				{
					logger.trace(""+e);
					logger.error(" FILE DOES NOT EXISTS IN LOCAL STORAGE ...." + fileNameToDownload+e.getMessage());
				}
				// Local storage returns here, so the OneDrive and Google Drive branches never run
				// for it.
				return bufferedInputStream;
			}
	
			if (AWS_S3.equalsIgnoreCase(cc.getProvider()))
			{
				containerNameTemp = cc.getContainerName();
				if (StringUtils.isEmpty(cc.getContainerName()))
				{
					containerNameTemp = cc.getIdentity();
					logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE + containerNameTemp);
				}
	
			}
			if (StringUtils.isEmpty(containerNameTemp))
			{
				containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
			}
			// The same containment check guards the temporary file, since fileNameToDownload is
			// joined onto the folder path.
			if (!isInsideFolder(tempdownloadDir.getPath(), downloadFileName))
			{
				logger.error(" file path is outside download folder ...." + fileNameToDownload);
				fileStatusElement.setUploadStatuscode(507);
				return null;
			}
	
			// Container and user name are lowercased to match the forms used on upload: S3 keys
			// under the lowercased user name, and normalised container names.
			boolean isFileDownloaded = downloadFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(), containerNameTemp.toLowerCase(), userNameTemp.toLowerCase(),
					tempdownloadDir.getPath(), fileNameToDownload,cloudName,deviceUUID, isSync,fileStatusElement);
			
			if(!isFileDownloaded){
				fileStatusElement.setUploadStatuscode(507);
				return null;
			}
			
			// getStream opens the fetched file, deletes it and tries to remove the folder; the
			// open stream is what the caller reads.
			bufferedInputStream = getStream(bufferedInputStream, tempdownloadDir, downloadFileName);
		}
		
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		boolean isODBEnabled = isODBEnabled(licenseDetails);
		boolean isGDEnabled = isGDEnabled(licenseDetails);
		logger.error(userNameTemp + " ISODB ENABLED .for Download....... " + isODBEnabled);
		if (isODBEnabled)
		{
			if(isSync) {
				// As on upload, a sync file inside a mini cloud is read as the mini cloud's owner.
				List<MiniCloud> miniCloudElementList = syncFileDao.getAllMiniClouds(1);
				String mcNameForPath = getMCName(backupFile.getFilePath());
				boolean isPathIsideMiniCloud = isPathInsideMC(miniCloudElementList, mcNameForPath);
				if (isPathIsideMiniCloud) {
					userNameTemp=getMiniCloudOwner(miniCloudElementList, mcNameForPath);
				}
			}
			PciAuthorizationTokens pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			if (pciAuthorizationTokens != null)
			{
				
				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);
				
				// Missing chunk fields get defaults before the OneDrive lookup. fSPath becomes the
				// shortened MD5/Base64 of the file name with "/" replaced by "_", and the storage
				// path becomes "1". The chunk object itself is changed.
				if (chunkFile.getfSPath() == null) {
	                chunkFile.setfSPath(convertStringToMd5Base64(chunkFile.getFileName()).replaceAll("/", "_"));
	             }
	             if (chunkFile.getCloudStoragePath() == null) {
	                chunkFile.setCloudStoragePath("1");
	             }
				logger.error(chunkFile.getfSPath()+ " Try to download  from ODB..."+chunkFile.getCloudStoragePath());
				// With a policy mapping, the mapped user's ODB login id is the account, or the
				// email when that id is empty; the mapping's user must then be non-null.
				if(userBackupPolicyMapping!=null) {
					User user= userBackupPolicyMapping.getUser();
					if(StringUtils.isEmpty(user.getOdbLoginId())){
						pciTokenElement.setAccountId(user.getEmailId());
					}else{
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
				}
				
				// The OneDrive result replaces any earlier stream, and a null result records code
				// 507.
				bufferedInputStream = office365DownloadService.downloadFileFromOneDrive(pciTokenElement,fileNameToDownload,chunkFile);
				if(bufferedInputStream==null ){
					fileStatusElement.setUploadStatuscode(507);
				}
				logger.error(" After down load from ODB..."+bufferedInputStream);
			}
		}
		if (isGDEnabled)
		{
			if(isSync) {
				userNameTemp = getUserNameForSync(backupFile, userNameTemp);
			}
			PciAuthorizationTokens pciAuthorizationTokens;
			boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
			if(isGDServiceAcctEnabled) {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId());
			}else{
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);	
			}
			if (pciAuthorizationTokens != null)
			{
				
				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);
				
				if (chunkFile.getfSPath() == null) {
	                chunkFile.setfSPath(convertStringToMd5Base64(chunkFile.getFileName()).replaceAll("/", "_"));
	             }
	             if (chunkFile.getCloudStoragePath() == null) {
	                chunkFile.setCloudStoragePath("1");
	             }
				logger.error(chunkFile.getfSPath()+ " Try to download  from GD..."+chunkFile.getCloudStoragePath());
				if(userBackupPolicyMapping!=null) {
					User user= userBackupPolicyMapping.getUser();
					if(StringUtils.isEmpty(user.getOdbLoginId())){
						pciTokenElement.setAccountId(user.getEmailId());
					}else{
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
				}
				GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
				// Google Drive is asked by file name only; the chunk defaults set above are not
				// passed to it.
				bufferedInputStream = googleDriveUtil.downloadFileFromGD(pciTokenElement,fileNameToDownload);
				if(bufferedInputStream==null ){
					fileStatusElement.setUploadStatuscode(507);
				}
				logger.error(" After down load from GD..."+bufferedInputStream);
			}
		}
		return bufferedInputStream;

	}
	
	/**
	 * Resolves both paths to canonical form, following "..", "." and symbolic links, then tests
	 * the prefix by whole path elements, so "/data/backup2" is not inside "/data/backup". A
	 * resolution error counts as outside.
	 */
	private boolean isInsideFolder(String baseFolder, String filePath)
	{
		try
		{
			Path base = new File(baseFolder).getCanonicalFile().toPath();
			Path target = new File(filePath).getCanonicalFile().toPath();
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			logger.trace("" + e);
			logger.error("Unable to resolve path ..... " + filePath + e.getMessage());
			return false;
		}
	}

	/**
	 * MD5 yields 16 bytes, whose Base64 form is 24 characters ending in "=="; dropping the last
	 * two leaves 22 characters. A null name gives null.
	 */
	private String convertStringToMd5Base64(final String name){
		String base64EncodeString = null;
        if (name != null) {
            final byte[] bytes = DigestUtils.md5(name);
            final byte[] bytesEncoded = Base64.encodeBase64(bytes);
            base64EncodeString = new String(bytesEncoded);
            base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
           
            logger.debug("ecncoded value for given string is " + base64EncodeString);
        }
        return base64EncodeString;
	}

	/**
	 * Both branches create the folder when it is missing; the path variable only appears in the
	 * log.
	 */
	private File downloadPathDir(String deviceUUID, String cloudName, boolean isSync,String restorePath)
	{
		File tempdownloadDir;
		String path;
		if (isSync)
		{
			path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			tempdownloadDir = new File(restorePath);
			logger.debug(tempdownloadDir.getPath() + " path inside sync ........... " + path);
			if (!tempdownloadDir.exists())
			{
				tempdownloadDir.mkdirs();
			}
		}
		else
		{
			path = restorePath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			tempdownloadDir = new File(path + "tempdownloadbackup");
			if (!tempdownloadDir.exists())
			{
				tempdownloadDir.mkdirs();
			}
		}
		return tempdownloadDir;
	}

	/**
	 * Opens the downloaded file, deletes it, then calls delete on the folder, which only removes
	 * it when it is empty. When the file cannot be opened, the stream passed in is returned, which
	 * is null from downloadFile.
	 */
	private BufferedInputStream getStream(BufferedInputStream bufferedInputStream, File tempdownloadDir, String downloadFileName)
	{
		BufferedInputStream bufferedInputStreamTemp = bufferedInputStream;
		InputStream inputStream = convertFileToInputStream(downloadFileName);
		if(inputStream!=null){
			logger.debug("inside change input stream..................");
			bufferedInputStreamTemp = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);	
		}

		File file = new File(downloadFileName);
		if(file.exists())
		{
			file.delete();
		}
		tempdownloadDir.delete();
		return bufferedInputStreamTemp;
	}

	

	/**
	 * Fetches one object with a fresh context built from plain credentials, without the multipart
	 * settings of getBlobStoreContext, and writes it to filePath/fileName. Only the S3, Swift and
	 * Azure APIs are handled; any other API leaves the result false. Exceptions, including the 507
	 * error from writeFile, are logged and give false. The context is closed before the FTP
	 * fallback runs.
	 */
	private boolean downloadFromCloud(String provider, String identity, String passKey, String endpointUrl, String containerName,
			 String userName, String filePath, String fileName,String cloudName, String deviceUUID, boolean isSync,
			FileStatusElement fileStatusElement)
	{
		String containerNameTemp=containerName;
		boolean isFileDownloaded =false;
		ContextBuilder contextBuilder = ContextBuilder.newBuilder(provider).credentials(identity, passKey);

		if ("swift".equalsIgnoreCase(provider))
		{
			contextBuilder.endpoint(endpointUrl);
		}
		// Normalisation runs before the empty check, so an empty name still falls back to
		// "cloudvault".
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);
		BlobStoreContext context = contextBuilder.buildView(BlobStoreContext.class);
		
		try
		{
			if (StringUtils.isEmpty(containerNameTemp))
			{
				containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
			}
			containerNameTemp = containerNameTemp.replaceAll(" ", "-");

			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			if (apiMetadata instanceof S3ApiMetadata)
			{
				logger.debug(userName + " downloading  from Amazon S3 .... " + fileName + IN_CONTAINER + containerNameTemp);
				S3Client api = context.unwrapApi(S3Client.class);
				String as3fileName = userName + "/" + fileName;
				if(isSync){
					as3fileName=fileName;
				}
				S3Object result = api.getObject(containerNameTemp, as3fileName, new GetOptions());
				Payload payload = result.getPayload();
				writeFile(filePath, fileName, payload);
				isFileDownloaded=true;
			}

			else if (apiMetadata instanceof SwiftApiMetadata)
			{
				logger.debug(" downloading  from IBM Softlayer .... " + fileName + IN_CONTAINER + containerNameTemp);
				SwiftClient api = context.unwrapApi(SwiftClient.class);
				SwiftObject result = api.getObject(containerNameTemp, fileName, new GetOptions());
				Payload payload = result.getPayload();
				writeFile(filePath, fileName, payload);
				isFileDownloaded=true;
			}
			else if (apiMetadata instanceof AzureBlobApiMetadata)
			{
				logger.debug(" downloading  from Azure blob .... " + fileName + IN_CONTAINER + containerNameTemp);
				AzureBlobClient api = context.unwrapApi(AzureBlobClient.class);
				AzureBlob result = api.getBlob(containerNameTemp, fileName, new GetOptions());
				// A null Azure blob means the object is missing; code 507 is then recorded
				// directly rather than through an exception.
				if(result==null){
					logger.debug("Blob doesnt exist in the azure....");
					fileStatusElement.setUploadStatuscode(507);
					isFileDownloaded=false;
				}else{
					isFileDownloaded=true;
					Payload payload = result.getPayload();
					writeFile(filePath, fileName, payload);
				}
				
			}
		}
		catch (Exception e)
		{
			logger.trace(""+e);
			logger.error(" File not downloaded ..... " + e.getMessage());
		}
		finally
		{
			context.close();
		}

		// With FTP sync enabled, a file the cloud fetch above did not bring is fetched from the FTP
		// server into the folder the caller reads, and that fetch decides.
		if(PCHelperConstant.getPropertyFileValueSyncFtpEnabled() && !isFileDownloaded){
			isFileDownloaded = downloadFileFromLocalServer(fileName,filePath);
		}
		
		return isFileDownloaded;
	}

	/**
	 * Copies the payload to filePath/fileName in 1 KiB blocks. Both streams close automatically,
	 * and a failed copy fails the download.
	 */
	private void writeFile(String filePath, String fileName, Payload payload)
	{
		try (InputStream inputStream = payload.openStream(); FileOutputStream outputStream = new FileOutputStream(new File(filePath + "/" + fileName)))
		{
			int read = 0;
			byte[] bytes = new byte[BUFFER_CHUNK_SIZE];

			while ((read = inputStream.read(bytes)) != -1)
			{
				outputStream.write(bytes, 0, read);
			}
			// The explicit close comes before the length is logged; the automatic close afterwards
			// has no further effect on the already closed stream.
			outputStream.close();
			logger.debug("Done!............. " + filePath + "..File length>>>" + new File(filePath + "/" + fileName).length());
		}
		catch (Exception e)
		{
			logger.trace(""+e);
			logger.error(filePath + " Error  trying to download .... " + e.getMessage());
			throw new ParacloudBackupException(filePath + " Error  trying to download .... " + e.getMessage(), 507);
		}
	}

	/**
	 * Finds the user's most recent sync or backup file for this cloud and returns the storage path
	 * of its newest chunk. With no such file, or a chunk without a path, the start folder "1" is
	 * used.
	 */
	private synchronized String checkDriveStoragePath(String cloudName,String userName,boolean isSync) 
	{
		com.parablu.pcbd.domain.BackupFile latestFile;
		if(isSync) {
			latestFile=syncFileDao.getLastSyncFile(1,cloudName,userName);
		}else{
			latestFile = utilDao.getLastBackupFile(1,  cloudName,userName);
		}
		logger.debug(isSync+"**************************8 latest files ...... " + latestFile);
		String cloudStoragePath ="1";
		if (latestFile != null){
			logger.debug("latestfile storagepath>>>>>>>>>>>>  "+latestFile.getId().toString());
			cloudStoragePath = getLastStoragePath(latestFile);
		}
		logger.debug(userName+"Inside check storagepath>>>>>>>>>>>>"+cloudStoragePath);
		 
		return cloudStoragePath;
		
		
	}
	
	/**
	 * Turns a path such as "2/8" into [2, 8]. An empty path gives an empty list, and any
	 * non-numeric segment throws NumberFormatException.
	 */
	private ArrayList<Integer> splitPathAndGetFolderDepth(String cloudStoragePath) 
	{
		ArrayList<Integer> pathListNumbers = new ArrayList<>();
		if(!StringUtils.isEmpty(cloudStoragePath)) {
			String[] pathList = cloudStoragePath.split("/");
			for (String path : pathList) {
				pathListNumbers.add(Integer.parseInt(path));
			}
		}
		return pathListNumbers;
	}

	/**
	 * Picks the folder for the next file from the current folder numbers and how many entries that
	 * folder already holds, and updates the list to match. Below 4000 entries the current folder
	 * is kept. Otherwise a single level moves to the next number, and at 900 it switches to the
	 * two-level "1/1". With two levels, the last number increases, and at 900 it resets to 1 while
	 * the level above increases. Only the last two numbers are read, and the adjusted count is
	 * only logged.
	 */
	private synchronized String checkDriveStoragePathAndCount( ArrayList<Integer> folderNameList, int count) 
	{
		int countTemp=count;
		String cloudStoragePath="";
		int folderDepthSize = folderNameList.size();
		int lastFolder ;
		int maxFileCount = 4000;
		if (folderDepthSize == 1)
		{

			// [5] with 3999 entries stays "5", [5] with 4000 entries moves to "6", and [900] with
			// 4000 entries becomes "1/1".
			int folderValue = folderNameList.get(0);
			if (folderValue <= 900)
			{
				if (countTemp < maxFileCount)
				{
					cloudStoragePath = String.valueOf(folderValue);
				}
				else if (folderValue < 900)
				{
					countTemp = 0;
					folderNameList.set(0, folderValue + 1);

					cloudStoragePath = String.valueOf(folderValue + 1);
				}
				else if (folderValue >= 900)
				{

					folderNameList.clear();
					countTemp = 0;
					folderNameList.add(0, 1);
					folderNameList.add(1, 1);
					cloudStoragePath = "1/1";
				}
			}
			countTemp = countTemp + 1;
		}
		else
		{
			// [3, 7] with 4000 entries gives "3/8", and [3, 900] with 4000 entries gives "4/1".
			lastFolder = folderNameList.get(folderDepthSize - 1);
			int previousFolder = folderNameList.get(folderDepthSize - 2);
			if (lastFolder <= 900)
			{
				if (countTemp < maxFileCount)
				{
					cloudStoragePath = String.valueOf(previousFolder +"/" + lastFolder);

				}
				else if (lastFolder < 900)
				{
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, lastFolder + 1);
					lastFolder = lastFolder + 1;
					cloudStoragePath = String.valueOf(previousFolder +"/" + lastFolder);
				}
				else if (lastFolder >= 900)
				{
					countTemp = 0;
					folderNameList.set(folderDepthSize - 1, 1);
					folderNameList.set(folderDepthSize - 2, previousFolder + 1);
					previousFolder = previousFolder + 1;
					cloudStoragePath = previousFolder + "/" + 1;
				}
			}
			countTemp = countTemp + 1;
		}
		logger.debug(maxFileCount + " max size " + cloudStoragePath + " endo of method ........" + countTemp);
		return cloudStoragePath ;
	}
	
	/**
	 * Sorts the chunk list in place by upload time, newest first, and returns the newest chunk's
	 * storage path; an empty list or an empty path gives "1".
	 */
	private String getLastStoragePath(com.parablu.pcbd.domain.BackupFile fileInfo) {
		String lastStoragePathForSameFile="1";
		List<com.parablu.pcbd.domain.ChunkFile> files = fileInfo.getChunkFiles();
		if (!CollectionUtils.isEmpty(files)) {
			// The comparator compares explicitly instead of subtracting, so large timestamp
			// differences cannot overflow the int result.
			Collections.sort(files, new Comparator<com.parablu.pcbd.domain.ChunkFile>() {
				@Override
				public int compare(com.parablu.pcbd.domain.ChunkFile c1, com.parablu.pcbd.domain.ChunkFile c2) {
					long t1 = c1.getUploadedTimeStamp();
					long t2 = c2.getUploadedTimeStamp();
					if (t2 > t1)
						return 1;
					if (t1 > t2)
						return -1;
					return 0;
				}
			});
			com.parablu.pcbd.domain.ChunkFile chunkFile = files.get(0);
			if (!StringUtils.isEmpty(chunkFile.getCloudStoragePath())) {
				lastStoragePathForSameFile = chunkFile.getCloudStoragePath();
			}
			
		}
		return lastStoragePathForSameFile;
	}
	/**
	 * Matches names ignoring case; an empty name, from a path with no second segment, is never
	 * inside a mini cloud.
	 */
	private boolean isPathInsideMC(List<MiniCloud> clouds, String mcNameFromPath)
    {
        if (StringUtils.isEmpty(mcNameFromPath)){ 
        	return false;
        	}
        boolean isPathInsideMC=false;
        for (MiniCloud miniCloud : clouds) {
            if (mcNameFromPath.equalsIgnoreCase(miniCloud.getMiniCloudName())) {
            	isPathInsideMC= true;
            	break;
            }
        }
        return isPathInsideMC;
    }
	
    /**
     * Returns the second "/"-separated segment: "/Team/a.doc" splits into "", "Team" and "a.doc"
     * and gives "Team". A path without "/" gives "".
     */
    private static String getMCName(String path)
    {
        String[] segments = path.split("/");
        if(segments!= null && segments.length ==1){
        	return "";
        }
        return segments[1];
    }

    /**
     * Returns the owner of the first mini cloud whose name matches ignoring case, or null when
     * none matches.
     */
    private String getMiniCloudOwner(List<MiniCloud> miniCloudList, String miniCloudName) {
		 for (MiniCloud miniCloud: miniCloudList) {
			if (miniCloud.getMiniCloudName().equalsIgnoreCase(miniCloudName)) {
				return miniCloud.getOwner();
			}
		}
		return null;
	}
    
	/**
	 * Deletes one file from every configured blob-store credential. The result is that of the
	 * last credential tried.
	 */
	@Override
	public boolean deleteFromCloud(Cloud cloud, String containerName, String fileName, String userName,
			boolean isSync) {
		String containerNameTemp = containerName;
		boolean deleteSuccess = false;
		String cloudName = "";
		try
		{

			// Sync deletes start from the default container; S3 credentials replace it with their
			// own container below.
			if (!StringUtils.isEmpty(isSync) && isSync)
			{
				containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
			}

			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			// Credentials are gathered as on upload: the policy credential is appended to the list
			// returned by the cloud.
			UserBackupPolicyMapping userBackupPolicyMapping = utilDao.getUserBackupPolicyMapping(
					cloud.getCloudId(), userName);
			if (userBackupPolicyMapping != null) {
				BackupPolicy backupPolicy = userBackupPolicyMapping.getBackupPolicy();
				if (backupPolicy != null) {
					CloudCredentials cloudCredentials = backupPolicy.getCloudCredentials();
					if (cloudCredentials != null) {
						cloudCredentialsList.add(cloudCredentials);
					}
				}
			}
			if (CollectionUtils.isEmpty(cloudCredentialsList)) {
				cloudCredentialsList = cloud.getCloudCredentials();
			}
			List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
			boolean isODBEnabled = isODBEnabled(licenseDetails);
			// With nothing configured, the method returns false before any store is contacted. The
			// OneDrive flag only affects this check and the log line, since no OneDrive delete is
			// made here.
			if (CollectionUtils.isEmpty(cloudCredentialsList) && !isODBEnabled 
					&& !PCHelperConstant.getPropertyFileValueLocalStorageEnabled())
			{
				return false;
			}
			
			if (!CollectionUtils.isEmpty(cloudCredentialsList))
			{
				
				for (CloudCredentials cc : cloudCredentialsList)
				{
					if (cc == null)
					{
						continue;
					}
					logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
					try
					{
						cloudName= cc.getCloudName();
						String directoryName = "";
						if (AWS_S3.equalsIgnoreCase(cc.getProvider()))
						{
							directoryName = userName.toLowerCase();
							containerNameTemp = cc.getContainerName();
							if (StringUtils.isEmpty(cc.getContainerName()))
							{
								containerNameTemp = cc.getIdentity();
								logger.error(CONTAINER_NAME_IS_EMPTY_REMOVE_THIS_LOGIC_TESTING_PURPOSE + containerNameTemp);
							}
						}
						// Each credential's result overwrites the previous one; an exception
						// leaves the last value in place.
						deleteSuccess = deleteFromAppropriateCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(), containerNameTemp,
								fileName,directoryName,isSync);
						logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName() + " completed ..");
						
					}
					catch (Exception e)
					{
						logger.trace(""+e);
						logger.error(" $$ upload to blob storage cloud  " + cloudName + FAILED + e.getMessage());
					}
				}
			}
			if (PCHelperConstant.getPropertyFileValueSyncFtpEnabled())
			{
				
			}
			if (PCHelperConstant.getPropertyFileValueLocalStorageEnabled())
			{
				
			}
			
			logger.error(userName + " ISODB ENABLED ........ " + isODBEnabled);
		}
		catch (Exception e)
		{
			logger.trace(""+e);
			logger.error(" $$ upload to cloud  " + cloudName + FAILED + e.getMessage());
			deleteSuccess = false;
						
		}
		logger.debug(deleteSuccess+" deleteFromCloud status ");
		return deleteSuccess;
	}
	
	public boolean deleteFromAppropriateCloud(String provider, String identity, String passKey, String endpointUrl,
			String containerName,  String fileName,String directoryName, boolean isSync) {
		boolean deleteSuccess = false;
		String containerNameTemp = containerName;
		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl,
				MULTIPART_PART_SIZE, 2);
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);
		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();

			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}

			boolean containerExists = blobStore.containerExists(containerNameTemp);
			if (!containerExists) {
				blobStore.createContainerInLocation(location, containerNameTemp);
			}

			if (AWS_S3.equalsIgnoreCase(provider) && !StringUtils.isEmpty(directoryName) && !isSync) {
				fileName = directoryName + "/" + fileName;
			}
			logger.debug(provider + " upload to dir ...." + directoryName + ". flag..." + isSync);
			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");
			deleteSuccess = true;

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
			deleteSuccess = false;
		} finally {
			context.close();
		}
		return deleteSuccess;
	}

	/**
	 * Deletes every chunk of a backup file from the cloud's first credential, in the default
	 * container. Each blob name is the chunk's file name, a dot and the backup file's id, so "abc"
	 * and "42" give "abc.42". Failures are only logged and nothing is returned.
	 */
	@Override
	public void deleteFile(Cloud cloud, BackupFile backupFile) {
			List<CloudCredentials> cloudCredentialsList = cloud.getCloudCredentials();
			CloudCredentials cc = null;
			if (!CollectionUtils.isEmpty(cloudCredentialsList))
			{
				cc= cloudCredentialsList.get(0);
			} 
			List<ChunkFile> chunkFiles = backupFile.getChunkFiles();
			if (cc != null)
			{
			for (ChunkFile file : chunkFiles) {
				
				String fileNameToDelete= file.getFileName()+"."+backupFile.getId();
				logger.debug(" file to delete from cloud ........."+fileNameToDelete);
				deleteFromCloud(cc.getProvider(), cc.getIdentity(), cc.getCredential(), cc.getEndPointUrl(), fileNameToDelete);
			}
			}
	}
	
	/**
	 * Removes one blob from "cloudvault" with a fresh context, first creating the container if it
	 * is missing. Errors are logged and not rethrown, so callers cannot tell whether the blob was
	 * removed.
	 */
	private void deleteFromCloud(String provider, String identity, String passKey, String endpointUrl,
			 String fileName) {
		String containerNameTemp = DEFAULT_CONTAINER.toLowerCase();
		BlobStoreContext context = getBlobStoreContext(provider, identity, passKey, endpointUrl,
				MULTIPART_PART_SIZE, 2);
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);
		try {
			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata().getApiMetadata();
			BlobStore blobStore = context.getBlobStore();

			Location location = null;
			if (apiMetadata instanceof SwiftApiMetadata) {
				location = Iterables.getFirst(blobStore.listAssignableLocations(), null);
			}

			boolean containerExists = blobStore.containerExists(containerNameTemp);
			if (!containerExists) {
				blobStore.createContainerInLocation(location, containerNameTemp);
			}
			
			blobStore.removeBlob(containerNameTemp, fileName);
			logger.debug("delete @@SUCCESSFUL.......");
			

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" ....delete failed .... " + e.getMessage());
		} finally {
			context.close();
		}
		
	}
	
	/**
	 * Returns the endpoint URL of the last localStorage credential in the list, or "/mnt/" if the
	 * list has none; null entries are skipped.
	 */
	private String getLocalStoragePath(List<CloudCredentials> cloudCredentialsList){
		String cloudStoragePath="/mnt/";
		for (CloudCredentials cc : cloudCredentialsList)
		{
			if (cc == null)
			{
				continue;
			}
			logger.debug(UPLOADING_TO_CLOUD + cc.getCloudName());
			
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName()))
			{
				cloudStoragePath = cc.getEndPointUrl();
			}
			
		}
		return cloudStoragePath;
	}
}
