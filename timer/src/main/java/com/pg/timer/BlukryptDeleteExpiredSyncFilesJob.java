/*
 * Quartz job that purges expired sync uploads for cloud 1, with concurrent runs disallowed and job
 * data kept between runs. It runs only when the configured expiry days are positive and the cloud
 * has a customisable detail named "Expired Files Delete Enabled". Each pass fetches the revisions
 * older than the cutoff. For each revision it removes the gateway-side chunk files and uploaded
 * data, then the revision record. It then sweeps aged files from the shared chunk directory and
 * pauses five minutes before fetching again. Each per-revision step catches and logs its own
 * failures, so one bad revision does not stop the batch.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.FileRevision;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.time.DateUtils;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlukryptDeleteExpiredSyncFilesJob extends QuartzJobBean {

    private static Logger logger = LoggerFactory
            .getLogger(BlukryptDeleteExpiredSyncFilesJob.class);

    /**
     * Read once, when the class loads, from the local DB URL setting, and passed as the gateway
     * name to deleteUploadedFiles.
     */
    private static final String GATEWAY_NAME = PCHelperConstant.getPropertyFileValueForLocalDBUrl();

    private UtilService utilService;

    private static final String ERROR_TRYING_TO_DELETE = " error trying to delete ..... ";

    /**
     * 86,400,000 ms, which fits in an int. The cutoff calculation multiplies it as a long, so
     * large day counts do not overflow.
     */
    private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

    private SyncCloudUploadService syncCloudUploadService;

    private static final String ERROR_TRYING_TO_DELETE_FILES_FROM_PG = " error trying to delete files from pg .......";

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
        this.syncCloudUploadService = syncCloudUploadService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context)
            throws JobExecutionException {

        // Zero or a negative value skips the whole run, including the enabled check.
        int noOfDaysOldFileTobeDeleted = PCHelperConstant.getExpiryDaysForDeleteSyncFiles();

        if (noOfDaysOldFileTobeDeleted > 0) {
            // Only cloud 1 is processed.
            int cloudId = 1;

            Cloud cloud = utilService.getCloud(cloudId);
            String cloudName = cloud.getCloudName();

            boolean isExpiredFileDeleteEnabled = isExpiredFileDeleteEnabledForCloud(cloud);

            logger.error(isExpiredFileDeleteEnabled + "@@@@BlukryptDeleteExpiredSyncFilesJob started ..... " +noOfDaysOldFileTobeDeleted);

            if (isExpiredFileDeleteEnabled) {

                // Computed once before the loop, so every pass uses the same cutoff. The int day
                // count is promoted to long by DAY_IN_MS: for 30 days this subtracts 2,592,000,000
                // ms, which would overflow an int.
                long filesExpiredDate = System.currentTimeMillis()- (noOfDaysOldFileTobeDeleted * DAY_IN_MS);

                List<FileRevision> files = null;
                do {

                    // The loop ends only when this query returns null or an empty list, so it
                    // depends on each pass removing the revisions it returned.
                    files = utilService.getAllFilesTobeDeleted(cloud.getCloudId(), filesExpiredDate);

                    if (CollectionUtils.isEmpty(files)) {
                        logger.debug(" no files to delete.......");
                        break;
                    } else {
                        for (FileRevision fileRevision : files) {

                            // Null entries in the batch are skipped rather than failing the pass.
                            if(fileRevision==null)
                                continue;
                            logger.debug(" deleting files from PG ....");
                            // Gateway-side data is removed before the revision record, and both
                            // helpers swallow their own exceptions.
                            deleteFilesInPG(cloudName, fileRevision.getId());
                            logger.debug(" end of deleting files from PG ....");
                            deleteFilesFromDb(cloud, fileRevision);
                            logger.debug(" end of deleting files from Portal ....");
                        }

                        // Unlike the per-device path in deleteFilesInPG, this directory has no
                        // device UUID. deleteFiles walks it recursively and picks files by age
                        // rather than by revision.
                        String path = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
                                + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
                        deleteFiles(path, noOfDaysOldFileTobeDeleted);

                        try {

                            // Waits five minutes (300,000 ms) between batches. An interrupt is
                            // only logged, and the loop goes on to the next query.
                            Thread.sleep(5 * 60 * 1000);

                        } catch (InterruptedException e) {
                            logger.trace("InterruptedException :" + e);
                            logger.error("InterruptedException :" + e.getMessage());
                        }
                    }
                } while (!CollectionUtils.isEmpty(files));

               
                logger.error("@@@@End of BlukryptDeleteExpiredSyncFilesJob ..... ");

            }
        }
    }


    /**
     * An exception from the getSyncFile lookup skips deleteRevision for this revision. A missing
     * consolidated image is logged as a null file name.
     */
    private void deleteFilesFromDb(Cloud cloud, FileRevision revision) {

        try {

            logger.debug(revision.getLastModifiedTime() + " deleteFilesFromDb............. " + (revision.getConsolidatedImage() == null
                    ? null : revision.getConsolidatedImage().getFileName()) + " ... user name ...." + revision.getUserName());

            utilService.getSyncFile(1, cloud.getCloudName(), revision.getUserName(), revision.getId().toString());

            try {

                // Nested so that a failed revision delete is logged with the generic delete
                // message rather than the outer PG message.
                utilService.deleteRevision(cloud.getCloudId(), revision);

            } catch (Exception e) {
                logger.debug(ERROR_TRYING_TO_DELETE + e);
                logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());

            }

        } catch (Exception e) {
            logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
            logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
        }
    }

    /**
     * Looks up the PG file entry for the revision ID, and deletes nothing when none is found.
     * Otherwise it deletes each listed chunk file from the device's sync chunk directory, skipping
     * missing ones and logging per-file errors. It then asks the upload service to delete the
     * uploaded files under this gateway name. Any other exception, such as one from the lookup, is
     * logged and swallowed.
     */
    private void deleteFilesInPG(String cloudName, ObjectId fileId) {

        try {

            FileInfo fileInfo = syncCloudUploadService.getFileFromPG(cloudName, fileId.toString(), true);

            logger.debug("file recieved from pg ......" + fileInfo);

            if (fileInfo != null) {

                // The configured path is joined directly to the device UUID, so it must end with a
                // separator for the result to land inside the upload directory.
                String deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName)
                        + fileInfo.getDeviceUUID();

                String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";

                // A null chunk list throws here and is caught by the outer handler, which also
                // skips deleteUploadedFiles.
                for (String fileName : fileInfo.getChunkFiles()) {

                    try {

                        logger.debug("Cloud upload  FILE started ..... " + fileName);

                        File file = new File(chunkFilePath + "/" + fileName);

                        if (file.exists()) {
                            logger.debug(" file exists............." + file.getPath() + "......." + file.getName());
                            file.delete();
                        }

                    } catch (Exception e) {
                        logger.debug(" error trying to delete local file ......." + e);
                        logger.error(" error trying to delete local file ......." + e.getMessage());
                    }
                }

                logger.debug(fileInfo.getUploadedTimestamp() + " files to be deleted ............. " + fileInfo
                        .getFileName() + " ... user name ...." + fileInfo.getUserName());

                try {

                    syncCloudUploadService.deleteUploadedFiles(fileInfo, cloudName,GATEWAY_NAME);
                } catch (Exception e) {
                    logger.debug(ERROR_TRYING_TO_DELETE + e);
                    logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
                }
            }

            logger.debug(" after deleting  files from pg ... ");

        } catch (Exception e) {
            logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
            logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
        }
    }

    /**
     * Enabled means a detail with that name exists, matched case-insensitively; the detail's value
     * is not read.
     */
    private boolean isExpiredFileDeleteEnabledForCloud(Cloud cl) {
        boolean isExpiredFileDeleteEnabled = false;

        List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();

        // Removes nulls from the cloud's own list in place. A null list throws here, and the
        // exception leaves executeInternal.
        list.removeAll(Collections.singleton(null));
        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {

                if (cloudPluginDetails != null && !StringUtils
                        .isEmpty(cloudPluginDetails.getName()) && "Expired Files Delete Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
                    isExpiredFileDeleteEnabled = true;
                    break;
                }
            }
        }

        return isExpiredFileDeleteEnabled;
    }

    /**
     * Deletes every file anywhere under path whose last-modified time is at or before now minus
     * noOfDays, and keeps the directories themselves. For noOfDays 7 the cutoff is seven days back
     * from the current time. deleteQuietly ignores deletion errors.
     */
    private void deleteFiles(String path, int noOfDays) {

        // files last modified before this date are deleted
        Date oldestAllowedFileDate = DateUtils.addDays(new Date(), -noOfDays);

        File targetDir = new File(path);

        logger.debug(" Target Directory path to delete old files ........." + path);

        // A missing path or a plain file leaves nothing to delete. TrueFileFilter makes the walk
        // descend into every subdirectory.
        if (targetDir.isDirectory()) {
            Iterator<File> filesToDelete = FileUtils
                    .iterateFiles(targetDir, new AgeFileFilter(oldestAllowedFileDate), TrueFileFilter.INSTANCE);

            while (filesToDelete.hasNext()) {
                File fileToDelete = filesToDelete.next();

                FileUtils.deleteQuietly(fileToDelete);
            }

        }

    }

}
