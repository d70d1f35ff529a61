/*
 * Quartz job that, for each cloud returned by getAllClouds(1), reads the deleted chunks from the
 * trash table and has the service delete them from external storage. As a StatefulJob it is not
 * run concurrently. Its log lines appear under DeleteExternalStorageDataTimer's logger name.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.DeletedBackUpImage;
import com.pg.element.CloudUsersElement;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeleteStorageTimer extends QuartzJobBean implements StatefulJob {

	private static Logger logger = LoggerFactory
			.getLogger(DeleteExternalStorageDataTimer.class);

	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	private UtilService utilService;

	public void setDeleteExternalStorageDataService(
			DeleteExternalStorageDataService deleteExternalStorageDataService) {
		this.deleteExternalStorageDataService = deleteExternalStorageDataService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {

		 logger.debug("@@@ Delete for BLOBS JOB STARTED ...");

		// Nothing is caught, so a failure in one cloud skips the remaining clouds and reaches the
		// Quartz scheduler.
		getAllDeletedFilesAndDeleteFromExternalStorage();
	}

	private void getAllDeletedFilesAndDeleteFromExternalStorage() {

		List<CloudUsersElement> clouds = utilService.getAllClouds(1);

		for (CloudUsersElement cloud : clouds) {

			logger.debug("@@@ Delete for BLOBS JOB STARTED inside cloud ...");

			// The chunk list is passed on unchecked, so an empty or null list goes to the service
			// as it is.
			List<DeletedBackUpImage> deletedBackupImages = utilService
					.getAllDeletedChunksFromTrashTable(cloud.getCloudId());
			deleteExternalStorageDataService.deleteExternalChunkData(
					cloud.getCloudId(), deletedBackupImages);
		}

	}

}
