/*
 * Quartz job that clears the data of deleted users; as a StatefulJob it is not run concurrently
 * and its job data is kept. It loads cloud 1 and the deleted-users list. For each user it removes
 * every device's upload directory under /mnt, then deletes the user's external storage data for
 * cloud 1.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class DeleteExternalStorageDataTimer extends QuartzJobBean implements
		StatefulJob {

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

		logger.debug("@@@ Delete JOB STARTED for delete blob...");
		// A failure for one user is logged and the next user is processed.
		try {
			Cloud cloud = utilService.getCloud(1);

			List<DeletedUsersElement> usersForCloud = utilService
					.getAllDeletedUsers(1);

			for (DeletedUsersElement deletedUsersElement : usersForCloud) {

				// The cloud ID and name come from each element and build the /mnt paths, while
				// external deletion always uses the cloud loaded for ID 1.
				int cloudId = deletedUsersElement.getCloudId();
				String cloudName = deletedUsersElement.getCloudName();

				for (DeletedUser user : deletedUsersElement.getDeletedUsers()) {

					logger.debug(user + "<<<<<<<<<<username for delete");

					try {
						triggerJobToDeleteUserData(cloudId, cloudName, user, cloud);
					} catch (Exception e) {
						logger.error("Error in deleting data of user " + user.getUserName() + " " + e.getMessage());
					}

				}

			}
			logger.debug("@@@@ Delete JOB ENDED...");

		} catch (Exception e) {
			// A failure while loading the cloud or the user list ends the run and is logged at
			// debug level only.
			logger.debug("" + e);
		}
	}

	private void triggerJobToDeleteUserData(int cloudId, String cloudName,
			DeletedUser user, Cloud cloud) {

		// Directory failures are caught per device inside, so external deletion still runs. A null
		// device list throws, which skips external deletion for this user.
		deleteMntPathForUser(cloudId, cloudName, user);

		// delete blob Storage
		deleteExternalStorageDataService.deleteExternalStorageData(
				user.getUserName(), cloud);

	}

	private void deleteMntPathForUser(int cloudId, String cloudName,
			DeletedUser user) {
		List<String> deviceUUIDs = user.getDeviceUUIDs();

		for (String deviceUUID : deviceUUIDs) {
			// FileUtils.deleteDirectory returns without error when the directory does not exist.
			String mntPath = "/mnt/" + cloudName + "/upload/" + deviceUUID;
			try {
				FileUtils.deleteDirectory(new File(mntPath));
			} catch (IOException e) {
				logger.debug("" + e);
				logger.error("Error in deleting Directory");
			}

		}
	}

}
