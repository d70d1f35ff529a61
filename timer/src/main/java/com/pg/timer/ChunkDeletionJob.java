/*
 * Quartz job that asks the util service to delete unreferenced chunks, with concurrent runs
 * disallowed and the start and end logged at error level.
 */
package com.pg.timer;

import com.pg.service.UtilService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ChunkDeletionJob extends QuartzJobBean implements Job {

    private static Logger logger = LoggerFactory
            .getLogger(ChunkDeletionJob.class);

    private UtilService utilService;

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context)
            throws JobExecutionException {

        logger.error("@@@@ChunkDeletionJob started ..... ");

        // The argument is fixed at 1, and nothing is caught here, so a failure goes straight to
        // the Quartz scheduler.
        utilService.deleteUnReferencedChunks(1);

        logger.error("@@@@End of ChunkDeletionJob ..... ");

    }
}
