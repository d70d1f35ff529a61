/*
 * Receives uploaded chunk streams into per-device temporary folders on disk, checks them, and
 * records backup metadata on a remote server for subclasses to use. Each upload entry point checks
 * the device UUID (and batch ID) as a single path segment, builds a folder and file path, confirms
 * the file stays inside that folder, then calls readFileItemAndUploadToTempPath or its portal
 * variant, which create the folder and call the matching transfer method. The transfer methods
 * copy the stream to the file, close the stream, check the MD5 for non-portal uploads, and may
 * copy the file to an index path; the portal variant splits the file into chunks instead. Other
 * helpers send backup and sync file records by HTTP PUT, keep chunk reference counts through the
 * given DAO with retries on optimistic-lock conflicts, and convert times and sizes.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.ExternalStorageBackupFileDao;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.pg.domain.BackupFile;
import com.pg.element.BluKryptBackupFileElement;
import com.pg.element.ChunkFileElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MD5Generator;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.util.PathConversionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Holds no shared state besides a logger, so subclasses may call these helpers from any request;
 * each call builds its own paths, digests and HTTP clients.
 */
public abstract class BaseUploadService {
	
	private Logger logger = LoggerFactory.getLogger(BaseUploadService.class);
	/**
	 * Name of the sub-folder under a device's sync upload path that holds incoming chunk files.
	 */
	private static final String CHUNK = "chunk";
	private static final String FOLDER_NOT_CREATED = " folder  Folder Not Created";
	private static final String TEMP_PATH = "  TEMPORARY PATH ............... ";
	private static final String TRANSFER_FILE_FROM_STREAM = "  tranferFileFromStream ................ ";
	private static final String IO_EXCEPTION_WHILE_CREATING_TEMPFILE = "IO Exception while creating tempFile";
	private static final String IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT ="IO Exception while transfering from client"; 
	
	 protected void uploadFile(String cloudName,
	            InputStream inputStream,
	            ChunkFileElement fileElement,boolean isPortalUpload,String batchId) throws IOException, NoSuchAlgorithmException {
	 
		 // The device UUID becomes a folder name, so a value holding a separator or equal to "."
		 // or ".." is refused before any path is built.
		 requireSingleSegment(fileElement.getDeviceUUID());
		 // The UUID is appended directly to the configured temporary chunk path, with no separator
		 // added between them.
		 String intermediateUploadFolder =PCHelperConstant.getMntTempChunkPath()+ fileElement.getDeviceUUID();

		        String fileName=fileElement.getFileName();
		        String pathname= intermediateUploadFolder+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+fileName;
		      
		        // Rejects a file name such as "../x" that would resolve outside the device folder;
		        // the folder itself need not exist yet, because creation happens in the next call.
		        File intermediateFile = fileInsideFolder(intermediateUploadFolder, pathname);
		        // A null index path means no copy to an index location is made for this upload.
		        readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(), inputStream,isPortalUpload,null);
		    }
	    
	    protected void uploadSyncFile(String cloudName,
	            InputStream inputStream,
	            ChunkFileElement fileElement,boolean isPortalUpload,String indexPath) throws IOException, NoSuchAlgorithmException {
	    	
	    	requireSingleSegment(fileElement.getDeviceUUID());
	    	// Sync uploads go under the configured sync upload path for this cloud, followed by
	    	// the device UUID and then the chunk folder.
	    	String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
	                + fileElement.getDeviceUUID();
	    	
	    	String fileName = fileElement.getFileName();
	    	String intermediateUploadFolder=deviceTempPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+CHUNK;
	    	String pathname=intermediateUploadFolder
	                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
	    	logger.debug(intermediateUploadFolder+TEMP_PATH+pathname);
	    	File intermediateFile = fileInsideFolder(intermediateUploadFolder, pathname);
	        // A non-empty indexPath makes the transfer also copy the finished file there after the
	        // MD5 check.
	        readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum() , inputStream,isPortalUpload,indexPath);       
	    }

	protected void uploadSyncFile(String cloudName, InputStream inputStream, ChunkFileElement fileElement,
			boolean isPortalUpload,String indexPath, String batchId) throws IOException, NoSuchAlgorithmException {
		requireSingleSegment(fileElement.getDeviceUUID());
		String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ fileElement.getDeviceUUID();
		if (!StringUtils.isEmpty(batchId)) {
			// The batch ID is checked like the UUID because it also becomes a folder name.
			requireSingleSegment(batchId);
			deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + batchId;
		}
		String fileName = fileElement.getFileName();
		String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
		String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
		logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
		File intermediateFile = fileInsideFolder(intermediateUploadFolder, pathname);
		readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(), inputStream, isPortalUpload, indexPath);
	}
	    
	    /**
	     * Same folder layout as the sync upload without a batch, but the received file is split
	     * into chunks as described by chunkDetails, and the resulting chunk file names are
	     * returned; no MD5 check is made on this path.
	     */
	    protected List<String> uploadSyncFileForPortal(int[] chunkDetails,String cloudName, InputStream inputStream, ChunkFileElement fileElement, String indexPath,String userName)
				throws IOException, NoSuchAlgorithmException {

			requireSingleSegment(fileElement.getDeviceUUID());
			String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
					+ fileElement.getDeviceUUID();
		
			String fileName = fileElement.getFileName();
			String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
			String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
			logger.debug(intermediateUploadFolder + TEMP_PATH + pathname);
			File intermediateFile = fileInsideFolder(intermediateUploadFolder, pathname);
			return readFileItemAndUploadToTempPathForPortal(chunkDetails,intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum(),
					inputStream, indexPath, userName);
		}

		/**
		 * Returns false when any step throws, including a refused UUID or file name; otherwise it
		 * returns true whether or not the chunk file was present, and the result of the delete is
		 * not checked.
		 */
		protected boolean cancelUploadSyncFile(String cloudName, ChunkFileElement fileElement, String indexPath)
				throws IOException, NoSuchAlgorithmException {
			boolean success = true;
			try {
				requireSingleSegment(fileElement.getDeviceUUID());
				String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
						+ fileElement.getDeviceUUID();
				String fileName = fileElement.getFileName();
				String intermediateUploadFolder = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + CHUNK;
				String pathname = intermediateUploadFolder + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
				logger.debug(intermediateUploadFolder + "  TEMPORARY PATH inside CANCEL SYNC FILE ............... " + pathname);
				File intermediateFile = fileInsideFolder(intermediateUploadFolder, pathname);
				if (intermediateFile.exists()) {
					intermediateFile.delete();
				}
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While Canceling Upload of Sync File :" + e.getMessage());
				success = false;
			}
			return success;
		}
	    
	    /**
	     * Same as the sync upload with an index path, except that null is passed for the index
	     * path, so no index copy is made.
	     */
	    protected void uploadSyncFile(String cloudName,
	            InputStream inputStream,
	            ChunkFileElement fileElement,boolean isPortalUpload) throws IOException, NoSuchAlgorithmException {
	    	requireSingleSegment(fileElement.getDeviceUUID());
	    	String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
	                + fileElement.getDeviceUUID();
	    	String fileName = fileElement.getFileName();
	    	String intermediateUploadFolder=deviceTempPath+GeneralHelperConstant.CLOUD_PATH_SEPARATOR+CHUNK;
	    	String pathname=intermediateUploadFolder
	                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
	    	logger.debug(intermediateUploadFolder+TEMP_PATH+pathname);
	    	File intermediateFile = fileInsideFolder(intermediateUploadFolder, pathname);
	        readFileItemAndUploadToTempPath(intermediateUploadFolder, intermediateFile, fileElement.getMd5checksum() , inputStream,isPortalUpload,null);       
	    }
	    
	    /**
	     * A null segment passes unchanged. Only exact "." and ".." are refused, so a name like
	     * "..a" is accepted, while "a/b" or "a\b" throws a 400 error.
	     */
	    private static void requireSingleSegment(String segment) {
	    	if (segment != null && (segment.contains("/") || segment.contains("\\") || ".".equals(segment) || "..".equals(segment))) {
	    		throw new ParacloudBackupException("Invalid path segment: " + segment, 400);
	    	}
	    }

	    /**
	     * Both paths are made canonical, which resolves ".." and symbolic links, and
	     * Path.startsWith compares whole name components, so "/tmp/ab" does not count as inside
	     * "/tmp/a". The returned File is built from the raw pathname, not the canonical one.
	     */
	    private static File fileInsideFolder(String folder, String pathname) throws IOException {
	    	File base = new File(folder).getCanonicalFile();
	    	File target = new File(pathname).getCanonicalFile();
	    	if (!target.toPath().startsWith(base.toPath())) {
	    		throw new ParacloudBackupException("Invalid file name: " + pathname, 400);
	    	}
	    	return new File(pathname);
	    }

	    /**
	     * osType must not be null; only an exact, case-sensitive "Android" selects the Android
	     * conversion, and every other value takes the non-Android one.
	     */
	    protected String convertToServerPath(String fileCompletePath,String osType) {
	    	boolean isAndroid = osType.equals("Android");
	    	return PathConversionHelper.getServerCompatiblePath(fileCompletePath,isAndroid);
	    }

	    protected void readFileItemAndUploadToTempPath(String intermediateUploadCompleteFolderPath,File intermediateFile,String md5checksum,
	    		InputStream inputStream ,boolean isPortalUpload,String indexPath)
	                throws IOException, NoSuchAlgorithmException{
	    	
	    	// The whole folder chain is created when absent; if mkdirs reports failure, a 500
	    	// error is thrown before any byte is read from the stream.
	    	File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
	        if (!intermediateFolder.exists()) {
	            if (!intermediateFolder.mkdirs()) {
	                throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED,500);
	            }
	        }
	       
	        tranferFileFromStream(inputStream, intermediateFile,md5checksum,isPortalUpload,indexPath);	        
	    }
	    
	    /**
	     * Same folder preparation as the non-portal path, then returns the chunk file names
	     * produced by the portal transfer.
	     */
	    protected List<String> readFileItemAndUploadToTempPathForPortal(int[] chunkDetails,String intermediateUploadCompleteFolderPath,File intermediateFile,String md5checksum,
	    		InputStream inputStream, String indexPath,String userName)
	                throws IOException, NoSuchAlgorithmException{
	    	
	    	File intermediateFolder = new File(intermediateUploadCompleteFolderPath);
	        if (!intermediateFolder.exists()) {
	            if (!intermediateFolder.mkdirs()) {
	                throw new ParacloudBackupException(intermediateFolder + FOLDER_NOT_CREATED,500);
	            }
	        }
	       
	      return  tranferFileFromStreamForPortal(chunkDetails,inputStream, intermediateFile,md5checksum,indexPath,userName);
	    	
	        
	    }
	    
	    protected void tranferFileFromStream(InputStream inputStream,File intermediateFile,String md5Checksum,boolean isPortalUpload,String indexPath) throws NoSuchAlgorithmException, IOException {
	    	

	        // The stream is copied in 4096-byte blocks, so memory use stays fixed whatever the
	        // upload size.
	        byte[] b = new byte[4096];
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        logger.debug(intermediateFile.getAbsolutePath()+TRANSFER_FILE_FROM_STREAM+intermediateFile.getPath());
	        // If the file already exists, createNewFile leaves it alone, but opening the
	        // FileOutputStream below truncates it, so a resent chunk overwrites the earlier copy.
	        intermediateFile.createNewFile();
	       
	        try(FileOutputStream outstream = new FileOutputStream( intermediateFile ); ) {
	        	int bytesRead = -1;
		        while(( bytesRead = inputStream.read( b )) != -1 ){
		        	outstream.write(b , 0, bytesRead);
		            md.update(b, 0, bytesRead);
		        }
		        logger.debug(intermediateFile.getAbsolutePath()+"  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ " + getSizeinMb(intermediateFile.length()));
	        
	        }catch(java.io.FileNotFoundException e){
		         logger.debug("Exception", e);
		         intermediateFile.delete();
		            throw new ParacloudBackupException( IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,500);
		        } catch(java.io.IOException e){
		            logger.debug("Exception", e);
		            intermediateFile.delete();
		            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT+ e,500);
		        } catch(Exception e) {
		        	logger.trace(""+e);
		        	logger.error("Exception While Transfering File From Stream :" + e.getMessage());
		        }finally{
		            // The caller's stream is closed here on every path, so callers must not read
		            // from it after this method returns.
		            IOUtils.closeQuietly(inputStream);
		        }
		        // For non-portal uploads the file's MD5 must equal the client's value exactly,
		        // including case and format, as MD5Generator produces it; on mismatch a 500 error
		        // is thrown and this overload leaves the file on disk.
		        if(!isPortalUpload){
		        String uploadedFileMd5Checksum= MD5Generator.generateMD5OfFile(intermediateFile);
		        if(!uploadedFileMd5Checksum.equals(md5Checksum)){
		        	logger.error(uploadedFileMd5Checksum + " MD5CHECKSUMERROR ...... "+ md5Checksum);
		            throw new ParacloudBackupException( "File Upload Not Successful,due to MD5 mismatch",500);
		        }}
		        
		        // The index copy is best-effort: any failure, including an index path with no
		        // parent folder where getParentFile returns null, is caught and logged, and the
		        // upload still counts as successful.
		        if(!StringUtils.isEmpty(indexPath)){
		        	
		        	try{
		        		File indexFile = new File(indexPath);
		        		
		        		 File indexFolder = indexFile.getParentFile();
		        		    if(!indexFolder.exists())
		        		    	indexFolder.mkdirs();
		        			logger.debug(" move file to search path"+indexPath);
		        			FileUtils.copyFile(intermediateFile, indexFile);
		        			logger.debug(" end of move file to search path");
		        	}catch(Exception e){
		        		logger.trace(""+ e);
		        		logger.error(" Error trying to create index file ....... "+e.getMessage());
		        	}
		        }
	      }
	    
	    /**
	     * Copies the stream to the file exactly as the non-portal transfer does, then splits it
	     * into chunks; the list holds the chunk names in the order the returned map yields its
	     * values.
	     */
	    protected List<String> tranferFileFromStreamForPortal(int[] chunkDetails,InputStream inputStream,File intermediateFile,String md5Checksum,String indexPath,String userName) throws NoSuchAlgorithmException, IOException {
	  	  	List<String> chunkFiles = new ArrayList<String>();

	        byte[] b = new byte[4096];
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        logger.debug(intermediateFile.getAbsolutePath()+TRANSFER_FILE_FROM_STREAM+intermediateFile.getPath());
	        intermediateFile.createNewFile();
	       
	        try(FileOutputStream outstream = new FileOutputStream( intermediateFile );) {
	        	int bytesRead = -1;
		        while(( bytesRead = inputStream.read( b )) != -1 ){
		        	outstream.write(b , 0, bytesRead);
		            md.update(b, 0, bytesRead);
		        }
	        
	        }catch(java.io.FileNotFoundException e){
		         logger.debug("Exception", e);
		         intermediateFile.delete();
		            throw new ParacloudBackupException( IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,500);
		        } catch(java.io.IOException e){
		            logger.debug("Exception", e);
		            intermediateFile.delete();
		            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT+ e,500);
		        } catch(Exception e) {
		        	logger.trace(""+e);
		        	logger.error("Exception While Transfering File From Stream For Portal :" + e.getMessage());
		        }finally{
		            IOUtils.closeQuietly(inputStream);
		        }
	        logger.debug(" Before call split and write ... "+intermediateFile.length());
	        // The chunks are written into the same folder as the received file; a "/" is appended
	        // to the parent path as the directory argument.
	        Map<String,String> md5Map= com.pg.util.FileUtils.splitAndWrite(chunkDetails, intermediateFile.getPath(), intermediateFile.getParent()+"/",userName);
	        for(String chunkFileName:md5Map.values()){
	        	chunkFiles.add(chunkFileName);
	        }
		        
		        
		        // As in the non-portal transfer, the full received file, not the chunks, is copied
		        // to the index path, and a failed copy is only logged.
		        if(!StringUtils.isEmpty(indexPath)){
		        	
		        	try{
		        		File indexFile = new File(indexPath);
		        		
		        		 File indexFolder = indexFile.getParentFile();
		        		    if(!indexFolder.exists())
		        		    	indexFolder.mkdirs();
		        			logger.debug(" move file to search path");
		        			FileUtils.copyFile(intermediateFile, indexFile);
		        			logger.debug(" end of move file to search path");
		        	}catch(Exception e){
		        		logger.trace(""+ e);
		        		logger.error(" Error trying to create index file ....... "+e.getMessage());
		        	}
		        }
		        return chunkFiles;
	      }

	    
	    /**
	     * Unlike the overload with an index path, this one computes the file's MD5 even for portal
	     * uploads, deletes the file when a non-portal MD5 does not match, and never copies to an
	     * index location.
	     */
	    protected void tranferFileFromStream(InputStream inputStream,File intermediateFile,String md5Checksum,boolean isPortalUpload) throws NoSuchAlgorithmException, IOException {

	        byte[] b = new byte[4096];
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        logger.debug(intermediateFile.getAbsolutePath()+TRANSFER_FILE_FROM_STREAM+intermediateFile.getPath());
	        intermediateFile.createNewFile();
	        
	        try(FileOutputStream outstream = new FileOutputStream( intermediateFile );)
	         {
	        	
	        	int bytesRead = -1;
		        
	        while(( bytesRead = inputStream.read( b )) != -1 ){
	        	outstream.write(b , 0, bytesRead);
	            md.update(b, 0, bytesRead);
	        }
	        logger.debug(intermediateFile.getAbsolutePath()+"  tranferFileFromStream > getSizeinMb(intermediateFile.length()) ................ " + getSizeinMb(intermediateFile.length()));
	        } catch(java.io.FileNotFoundException e){
	         logger.debug("Exception", e);
	         intermediateFile.delete();
	            throw new ParacloudBackupException( IO_EXCEPTION_WHILE_CREATING_TEMPFILE + e,500);
	        } catch(java.io.IOException e){
	            logger.debug("Exception", e);
	            intermediateFile.delete();
	            throw new ParacloudBackupException(IO_EXCEPTION_WHILE_TRANSFERING_FROM_CLIENT+ e,500);
	        } catch(Exception e) {
	        	logger.trace(""+e);
	        	logger.error("Exception While Transfering File From Stream :" + e.getMessage());
	        }finally{
	            IOUtils.closeQuietly(inputStream);
	        }
	        String uploadedFileMd5Checksum= MD5Generator.generateMD5OfFile(intermediateFile);
	        // Portal uploads skip the comparison, so the computed value is discarded for them.
	        if(!isPortalUpload && !uploadedFileMd5Checksum.equals(md5Checksum)){
	        	intermediateFile.delete();
	        	logger.error(uploadedFileMd5Checksum + " MD5CHECKSUMERROR ...... "+ md5Checksum);
	            throw new ParacloudBackupException( "File Upload Not Successful,due to MD5 mismatch",500);
	        }
	      }
	    
	    /**
	     * Uses mkdir, not mkdirs, so pathname must already exist; the "encrypted" and "chunk"
	     * sub-folders are otherwise silently not created, since the results are ignored.
	     */
	    public void createFoldersForUpload(String pathname) {
				
				File f = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +"encrypted");
				if (!f.exists()) {
					f.mkdir();
					}
				
				f = new File(pathname + GeneralHelperConstant.CLOUD_PATH_SEPARATOR +"chunk");
				if (!f.exists()) {
					f.mkdir();
					}
				
		}
	    
	    /**
	     * Creates "decrypted" and "merge" under pathname with a literal "/" separator; as with the
	     * upload folders, pathname must already exist and failures are ignored.
	     */
	    public void createFoldersForDownload(String pathname) {
			
			File f = new File(pathname + "/decrypted");
			if (!f.exists()) {
				f.mkdir();
			}
			
			f = new File(pathname + "/merge");
			if (!f.exists()) {
				f.mkdir();
			}
		}
	    
	    /**
	     * Delegates to the PUT helper; gatewayName takes no part in the request.
	     */
	    public void saveBackupFileInfoInMainDB(BackupFile backupFile,String cloudName,String userName,String gatewayName) {
	    		saveBackupInfoMainDbThruEbms(backupFile,cloudName,userName);
		}

		/**
		 * A new request factory and a JSON-only template are built for each call. The backup ID is
		 * sent as a string, so it must not be null. An error from the PUT propagates to the
		 * caller after the factory is released; an error while releasing it is only logged.
		 */
		private void saveBackupInfoMainDbThruEbms(BackupFile backupFile,String cloudName,String userName) {
			// The factory is destroyed in the finally block below, so it lives only for this one
			// request.
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			BluKryptBackupFileElement element = new BluKryptBackupFileElement();
			// Properties with matching names and assignable types are copied; the backup ID is
			// then set separately as its string form, so a null backup ID throws before any
			// request is sent.
			BeanUtils.copyProperties(backupFile, element);
			element.setBackupId(backupFile.getBackupId().toString());
			HttpEntity<BluKryptBackupFileElement> entity = new HttpEntity<>(element, headers);
			// cloudName and userName are placed directly into the path, between the configured
			// server URL and the fixed "save/backupfile" segments.
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() +"/paracloud" +"/cloud/" + cloudName + "/save/backupfile/user/" + userName + "/";
			try {
				restTemplate.put(url, entity);
			} finally {
			try {
			    reqFactory.destroy();
			} catch (Exception e) {
				logger.trace(""+e);
				 logger.error("Exception While Saving Backup Info Into Main DB Through EBMS :" + e.getMessage());
			}
			}
		}
	    
	    /**
	     * Builds and sends the request the same way as the backup record save, but to the
	     * "save/syncfile" path; a failed PUT propagates to the caller, while a failure to destroy
	     * the factory is only logged.
	     */
	    public void saveSyncFileInfoInMainDB(BackupFile backupFile,String cloudName,String userName,String gatewayName) {
			
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			
			BluKryptBackupFileElement element = new BluKryptBackupFileElement();
			BeanUtils.copyProperties(backupFile, element);
			// Same precondition as for backup records: a null backup ID fails here, before the
			// request is built.
			element.setBackupId(backupFile.getBackupId().toString());
			
			HttpEntity<BluKryptBackupFileElement> entity = new HttpEntity<BluKryptBackupFileElement>(element, headers);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud" + "/cloud/" + cloudName + "/save/syncfile/user/" + userName + "/";
			try {
				restTemplate.put(url, entity);
			} finally {
			try {
			    reqFactory.destroy();
			} catch (Exception e) {
				logger.trace(""+e);
				logger.error("Exception While Saving Sync File Info In Main DB :" + e.getMessage());
			}
			}
		}

		/**
		 * Parses "HH:mm" in GMT on the formatter's default date of 1 January 1970, so the result
		 * is the offset from midnight: "01:30" gives 3,600,000 + 1,800,000 = 5,400,000 ms.
		 * Unparseable input is logged and returns null, so callers must check for null before
		 * unboxing.
		 */
		public Long getmillisecondsForTime(String time) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = null;
			try {
				date = sdf.parse(time);
			} catch (ParseException e) {
				logger.trace(""+e);
				logger.error("Exception While Getting Milliseconds For Time :" + e.getMessage());
				return null;
			}
			return date.getTime();
		}
		
		/**
		 * Decodes Base64 and reads the bytes as UTF-8, so "SGVsbG8=" gives "Hello". The input is
		 * returned unchanged only if UTF-8 is reported unsupported.
		 */
		protected String decodeBase64UTFString(String encodedString){
			String decodedString = encodedString;
			try {
			    decodedString = new String(Base64.decodeBase64(encodedString),"UTF-8");
			} catch (UnsupportedEncodingException e) {
			    logger.debug("UnsupportedEncodingException",e);
			}
			return decodedString;
		}
		
		/**
		 * For each chunk, finds the stored detail by MD5 and either creates it with a reference
		 * count of 1 or adds 1 to its count. A list holding the same MD5 twice, with no stored
		 * record, ends at count 2 if the first save is visible to the second lookup.
		 */
		protected void updateRefChunks(List<ChunkFile> list,String backupId, ExternalStorageBackupFileDao externalStorageBackupFileDao, String containerName){
			for (ChunkFile chunkFile : list) {
				logger.debug(" update chunk refs ............" + chunkFile.getMd5());
				// Every lookup and save in this method passes the fixed store argument 1.
				ChunkDetail chunkDetail = externalStorageBackupFileDao.getChunkDetailForMd5(1,chunkFile.getMd5());
				String cloudChunkName = chunkFile.getFileName();
				
				if (chunkDetail == null) {
					// entry for this chunk name is not present
					chunkDetail = new ChunkDetail();
					chunkDetail.setCloudChunkName(cloudChunkName);
					// The container name is stored only when non-empty; otherwise the new detail
					// keeps whatever ChunkDetail defaults to.
					if(!StringUtils.isEmpty(containerName)){
						chunkDetail.setContainerName(containerName);
					}
					chunkDetail.setMd5(chunkFile.getMd5());
					chunkDetail.setRefCount(1);
					chunkDetail.setCloudStoragePath(chunkFile.getCloudStoragePath());
					chunkDetail.setProductType(chunkFile.getProductType());
					// A failure while creating a new detail is not caught here and propagates,
					// stopping the remaining chunks of the list.
					externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
					logger.debug(" Chunk save succcessfully  .........." + cloudChunkName);
				}else{
				try {
							// entry for this chunk id is present so just update the refcount
							logger.debug(chunkDetail.getRefCount() + " Chunk updated   .........." + cloudChunkName);
							int refCount = chunkDetail.getRefCount() + 1;
							chunkDetail.setRefCount(refCount);
							externalStorageBackupFileDao.saveChunkDetail(1, chunkDetail);
							logger.debug(refCount + " Chunk updated succcessfully  .........." + cloudChunkName);
				    } catch (OptimisticLockingFailureException e) {
						logger.trace(""+e);
						logger.error("Exception while updating ref chunks :" + e);
						int count = 0;
						// With maxTries 3, attempts run at counts 0, 1 and 2, and a third failure
						// ends the loop; a value of 0 or less still allows one retry.
						int maxTries = PCHelperConstant.getMaxRetryForChunkUpdate();
						// Retried as the release of a removed backup image's references is, up to
						// the configured number of tries.
						while (true) {
			           try {
			        	   logger.debug(" retry chunk update ..............." + chunkFile.getMd5());
		        		// Each retry reads the record again, so the increment applies to the
		        		// latest count; if the record has vanished meanwhile, it is recreated with
		        		// count 1.
		        		ChunkDetail chunkDetailObj = externalStorageBackupFileDao.getChunkDetailForMd5(1,chunkFile.getMd5());
		        		if(chunkDetailObj == null){
		        			chunkDetailObj = new ChunkDetail();
		        			chunkDetailObj.setCloudChunkName(cloudChunkName);
		        			chunkDetailObj.setMd5(chunkFile.getMd5());
		        			
		        			if(!StringUtils.isEmpty(containerName)){
		        				chunkDetailObj.setContainerName(containerName);
		        			}
		        			chunkDetailObj.setRefCount(1);
		        			chunkDetailObj.setCloudStoragePath(chunkFile.getCloudStoragePath());
		        			chunkDetailObj.setProductType(chunkFile.getProductType());
		    				externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
		        		}
		        		else{
		        			int refCount = chunkDetailObj.getRefCount() + 1;
		        			chunkDetailObj.setRefCount(refCount);
		        			logger.debug(chunkFile.getMd5() + " @@@@@@ ................ retry count " + count);
		        			externalStorageBackupFileDao.saveChunkDetail(1, chunkDetailObj);
		        		}
		        		// Leaves the loop after one successful save, so each chunk is counted once
		        		// per retry series.
		        		break;
			           }catch(Exception ex) {
			        	   logger.trace(""+ex);
			        	   logger.error(" ex ..." + ex.getMessage());
			        	   // When the tries run out, the loop ends without throwing, the chunk's
			        	   // count stays as stored, and the next chunk is processed.
			        	   if (++count >= maxTries) {
			        		   break;
			        	   }
			           }
						}
				}
				}
				
			}
		}
		
		/**
		 * Rounds bytes up to whole kilobytes, then divides by 1024 and keeps two decimals:
		 * 1,500,000 bytes gives 1465 KB and 1.430664 MB, which becomes 1.43. A single byte gives 1
		 * KB, which shows as 0.00, and Locale.ROOT keeps the decimal point so parseDouble works in
		 * any default locale.
		 */
		public static double getSizeinMb(long fileSizeInBytes){
	        long  filesizeInKB =(long) Math.ceil(fileSizeInBytes / (1024.0));
	        double fileSizeInMB = filesizeInKB / 1024.0;
	        DecimalFormat dec = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
	        return Double.parseDouble(dec.format(fileSizeInMB));
	}
}
