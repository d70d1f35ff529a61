/*
 * Keeps one process-wide instance that tracks which file records are being uploaded and which
 * parent file ids are still in progress. Both are held in concurrent sets that many threads can
 * share. A worker claims a record with isFileReadyForUpload and releases it with
 * removeFileFromProgressList, while addFile and removeFile mark parent ids for
 * isParentFileUploaded. getExecutor builds a pool on its first call and returns that pool
 * afterwards, and setUtilService must run before it.
 */
package com.pg.timer;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FileThreadUtil {

	private UtilService utilService;
	private static FileThreadUtil singleton = new FileThreadUtil();

	private static Logger logger = Logger.getLogger(FileThreadUtil.class);

	private Set<FileInfo> filesInProgress;
	private Set<String> parentFilesInProgress;

	ThreadPoolExecutor executor = null;

	private FileThreadUtil() {
		filesInProgress = ConcurrentHashMap.newKeySet();
		parentFilesInProgress = ConcurrentHashMap.newKeySet();

	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public static FileThreadUtil getInstance() {

		return singleton;

	}

	public boolean isFileReadyForUpload(FileInfo fileInfo) {
		// the check and the add are one step, so only one of two threads gets true
		if (filesInProgress.add(fileInfo)) {
			return true;
		}

		return false;
	}

	public void removeFileFromProgressList(FileInfo fileInfo) {
		filesInProgress.remove(fileInfo);
	}

	public void addFile(String fileId) {
		if (!parentFilesInProgress.contains(fileId)) {
			parentFilesInProgress.add(fileId);
		}
	}

	public void removeFile(String fileId) {

		if (parentFilesInProgress.contains(fileId)) {
			parentFilesInProgress.remove(fileId);
		}
	}

	/**
	 * Returns true for any id not in the set, including one that was never added.
	 */
	public boolean isParentFileUploaded(String fileId) {
		if (!parentFilesInProgress.contains(fileId)) {
			return true;
		}
		return false;
	}
	
	public ThreadPoolExecutor getExecutor() {

		// The size is read on every call, but only the first call's value sizes the pool; zero
		// falls back to the configured limit.
		long threadSize = utilService.getThreadSize(1, "");
		if (threadSize == 0) {
			threadSize = PCHelperConstant.getThreadLimit();
		}
		if (executor == null) {
			logger.debug(" executor is null");
			// With size 5, five core threads run first, then up to 100 tasks queue, then up to 15
			// threads run, and further tasks are rejected.
			BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(100);
			executor = new ThreadPoolExecutor((int) threadSize, (int) threadSize + 10, 0l, TimeUnit.MILLISECONDS,
					queue);
			logger.debug(" NEWEXECUTOR CREATED>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		} else {
			logger.debug(" NEWEXECUTOR already assigned>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		}
		return executor;
	}

}
