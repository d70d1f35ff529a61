/*
 * Serves portal file downloads by copying the request's query parameters and the cloud name from
 * the path into a DownloadFileTO, then handing it to DownloadService. The service writes the file
 * into the servlet response itself. This controller only picks the HTTP status. Requests must
 * carry an isSync parameter, and only isSync=false reaches the service. A result with a positive
 * size gives 200, and an empty or missing result or a ParacloudBackupException gives 449. Any
 * other exception gives 500.
 */
package com.pg.controller;

import com.amazonaws.util.StringUtils;
import com.parablu.pcbd.domain.Cloud;
import com.pg.exception.ParacloudBackupException;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.DownloadService;
import com.pg.service.UtilService;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class CommonDownloadController {
	
	private Logger logger = LoggerFactory.getLogger(CommonDownloadController.class);
	
	@Autowired
	private UtilService utilService;
	
	@Autowired
	private DownloadService downloadService;


	@RequestMapping(value = "/cloud/{cloudName}/portal/download/files/", method = RequestMethod.GET)
	public void downloadFileForPortal(@PathVariable("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
		InputStream inputStream = null;
		try {
			boolean isSync = false;
			// A missing or empty isSync answers 400 before any cloud lookup; a value other than
			// "true" (case-insensitive) parses to false and continues.
			String isSyncFlag = request.getParameter("isSync");
			DownloadFileTO downloadFileTO = getRequestParameters(request, cloudName);
			if (!StringUtils.isNullOrEmpty(isSyncFlag)) {
				isSync = Boolean.parseBoolean(isSyncFlag);
				downloadFileTO.setSync(isSync);
			} else {
				response.setStatus(HttpStatus.BAD_REQUEST.value());
				return;
			}
			DownloadTO downloadTO = null;
			// The cloud record is always looked up with id 1, whatever cloudName the path names.
			Cloud cloud = utilService.getCloud(1);
			// Sync downloads are refused here with 400, so only backup downloads go through.
			if (isSync) {
				response.setStatus(HttpStatus.BAD_REQUEST.value());
				return;
			} else {
				logger.debug("<<<Downloading backup file>>>" + request.getParameter("backupID"));
				downloadFileTO.setBackupID(request.getParameter("backupID"));
				// The service receives the response and streams the file into it, returning only a
				// summary whose size decides the status below.
				downloadTO = backupFileDownloadForPortal(downloadFileTO, cloud, cloudName, response);
			}
			if (downloadTO != null) {
				logger.debug(" File size after  ...." + downloadTO.getSize());
			}

			// A zero-byte or null result gets 449 rather than 200; for example a result with size
			// 0 takes the else branch.
			if (downloadTO != null && downloadTO.getSize() > 0) {
				response.setStatus(HttpStatus.OK.value());
			} else {
			    logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ ");
			    response.setStatus(449);
			}
		} catch (ParacloudBackupException e) {
			// A ParacloudBackupException is treated as file-not-found and mapped to 449, the same
			// code as an empty result.
			logger.trace(""+e);
			logger.debug(" File not found during download  ...." + e.getMessage());
			response.setStatus(449);
		}catch (Exception e){
			logger.trace(""+e);
			logger.error("  UNALBE TO DOWNLOAD FILE " + e.getMessage());
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		logger.debug(" end of  download file  Completed for portal ....");

	}

	private DownloadTO backupFileDownloadForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudName, HttpServletResponse response) {
		return downloadService.downloadBackupFileForPortal(downloadFileTO, cloud, cloudName,response);
	}

	/**
	 * Fields for parameters absent from the request are left null. The caller sets backupID and
	 * sync separately after this returns.
	 */
	private DownloadFileTO getRequestParameters(HttpServletRequest request, String cloudName) {
		DownloadFileTO downloadFileTO = new DownloadFileTO();
		String actionType = request.getParameter("actionType");
		String filePath = request.getParameter("filePath");
		String userName = request.getParameter("userName");
		String fileName = request.getParameter("fileName");
		String gatewayName = request.getParameter("gatewayName");
		downloadFileTO.setCloudName(cloudName);
		downloadFileTO.setFileName(fileName);
		downloadFileTO.setFilePath(filePath);
		downloadFileTO.setGatewayName(gatewayName);
		downloadFileTO.setUserName(userName);
		downloadFileTO.setActionType(actionType);
		return downloadFileTO;
	}  

}
