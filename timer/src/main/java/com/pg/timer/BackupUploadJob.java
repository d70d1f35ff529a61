/*
 * Runs as a Quartz job that starts a pool of queue consumers for cloud 1 and keeps that pool full.
 * executeInternal sizes a fixed thread pool from the cloud's thread setting and opens one started
 * JMS connection. It then submits one consumer task per thread through an
 * ExecutorCompletionService. A Timer task waits on that completion service and submits a fresh
 * consumer whenever one ends. Each consumer opens its own transacted session and hands each
 * message to processMessage. processMessage uploads through UploadService, then either commits and
 * deletes the staged chunks or rolls back. All uploads share one lazily built RateLimiter.
 */
package com.pg.timer;

import com.google.common.util.concurrent.RateLimiter;
import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Consumes the backup queue privacy_gateway_<cloudname> as SyncUploadJob consumes the sync queue:
 * each FileInfo is uploaded to the cloud's storage, the message is acknowledged on success and
 * rolled back otherwise, and the uploaded chunks are removed from the staging folder. Uploads share
 * one rate limiter of uploadKBPerSecond permits (about a kilobyte each).
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BackupUploadJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(BackupUploadJob.class);

	/**
	 * Names of the two subfolders under a device or batch folder from which deleteUploadedChunks
	 * removes a chunk's staged copies.
	 */
	private static final String CHUNK = "chunk";
	private static final String ENCRYPTED = "encrypted";

	/**
	 * The timer and its task are built at most once per job instance; null means
	 * checkThreadStatusAndStartUpload has not run yet.
	 */
	private TimerTask backupTimerTask = null;

	private Timer backupTimer = null;

	private UploadService uploadService;

	private UtilService utilService;

	private ConnectionFactory connectionFactory;

	/**
	 * A value of zero or below means no limit: getRateLimiter then uses Double.MAX_VALUE permits
	 * per second.
	 */
	private double uploadKBPerSecond;

	/**
	 * Built on first use by getRateLimiter and shared by every consumer thread of this instance.
	 */
	private RateLimiter rateLimiter;

	/**
	 * QuartzJobBean fills these setters from the job data map before executeInternal runs.
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setUploadKBPerSecond(double uploadKBPerSecond) {
		this.uploadKBPerSecond = uploadKBPerSecond;
	}

	/**
	 * Any failure while setting up is only logged, so the scheduler sees a normal completion and
	 * tries again on the next trigger.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("@@@@BackupUploadJob started ..... ");
		try {
			Cloud cloud = utilService.getCloud(1);
			long threadSize = utilService.getThreadSize(cloud.getCloudId(), cloud.getCloudName());
			// A stored setting of zero falls back to the global limit. For example, 0 becomes
			// PCHelperConstant.getThreadLimit(), while 4 starts four consumers.
			if (threadSize == 0) {
				threadSize = PCHelperConstant.getThreadLimit();
			}
			// Executors.newFixedThreadPool rejects a size below one with IllegalArgumentException,
			// and the catch below logs it.
			int threadSizeVal = (int) threadSize;
			ExecutorService executor = Executors.newFixedThreadPool(threadSizeVal);
			// One connection is shared by all consumers. Each consumer still creates its own
			// session, because a JMS session must not be used by more than one thread.
			Connection connection = connectionFactory.createConnection();
			connection.start();

			CompletionService<String> pool = new ExecutorCompletionService<>(executor);
			// The restart timer is armed before the first consumers are submitted, so no consumer
			// can finish before its replacement logic exists.
			checkThreadStatusAndStartUpload(cloud, executor, pool, connection);
			for (int i = 0; i < threadSizeVal; i++) {
				callUploadFiles(cloud, executor, pool, connection);
			}
		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("" + e);
		}
	}

	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			Connection connection) {
		// The task is submitted with the result "", only so that take() has a Future<String> to
		// hand back; the result itself is never read.
		Runnable uploadJob = () -> uploadFiles(cloud, connection);
		pool.submit(uploadJob, "");
	}

	/**
	 * Takes up to 21 messages, stopping at the first receive timeout, in one transacted session.
	 * Each is processed as it comes, so its commit or rollback covers that message alone.
	 */
	private void uploadFiles(final Cloud cloud, Connection connection) {
		Session session = null;
		MessageConsumer consumer = null;
		try {
			// Because the session is transacted, JMS ignores the acknowledge mode. Only commit and
			// rollback decide whether a message leaves the queue.
			session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
			// The queue name is lowercased, so a cloud named "PGCloud" reads from
			// "privacy_gateway_pgcloud".
			String queueName = ("privacy_gateway_" + cloud.getCloudName()).toLowerCase();
			// The text after "?" is an ActiveMQ destination option, not part of the queue name.
			consumer = session.createConsumer(new ActiveMQQueue(queueName + "?consumer.retroactive=true"));
			List<Message> messageList = new ArrayList<Message>();
			for (int i = 0; i <= 20; i++) {
				// Each receive waits up to 60 seconds and returns null on timeout.
				Message message = consumer.receive(60000);
				if (message == null) {
					break;
				}
				messageList.add(message);
				processMessage(message, cloud, session);
			}
			// An empty round sleeps 30 more seconds before the task ends. An idle consumer
			// therefore holds its thread for about 90 seconds (60 + 30) before the timer replaces
			// it.
			if (CollectionUtils.isEmpty(messageList)) {
				logger.debug("no files to upload so wait and then retry>>>>");
				Thread.sleep(30000);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so an executor shutdown can still see that the thread
			// was interrupted.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... " + e);
			logger.trace("" + e);
		} finally {
			// If processMessage threw before it committed or rolled back, for example on a message
			// that is not an ObjectMessage, closing the transacted session rolls that message
			// back.
			try {
				if (consumer != null) {
					consumer.close();
				}
				if (session != null) {
					session.close();
				}
			} catch (JMSException e) {
				logger.error("exception inside finally closeAllConnections .... " + e);
			}
		}
	}

	/**
	 * This method is public so tests can drive one message through it. An upload exception counts
	 * as a failed upload, so the message is rolled back and redelivered instead of lost. Chunks
	 * are deleted only after the commit succeeds: if commit throws JMSException, the staged data
	 * stays in place for the retry.
	 */
	public void processMessage(Message message, Cloud cloud, Session session) {
		try {
			FileInfo fileInfo = (FileInfo) ((ObjectMessage) message).getObject();
			logger.debug("Processing " + fileInfo.getFileName());
			boolean isFileUploaded = false;
			try {
				isFileUploaded = uploadService.uploadAllFilesToCloud(cloud.getCloudName(), fileInfo, cloud, getRateLimiter());
			} catch (Exception e) {
				logger.error(fileInfo.getFileName() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e);
			}
			if (isFileUploaded) {
				message.acknowledge();
				session.commit();
				deleteUploadedChunks(fileInfo, cloud.getCloudName());
			} else {
				logger.error(fileInfo.getFileName() + "................rollback session..............");
				session.rollback();
			}
		} catch (JMSException e) {
			logger.error(" exception inside session closed...... " + e.getMessage());
		}
	}

	/**
	 * This method is synchronized so consumers starting at the same time build a single limiter.
	 * For example, uploadKBPerSecond 512 gives 512 permits per second.
	 */
	private synchronized RateLimiter getRateLimiter() {
		if (rateLimiter == null) {
			rateLimiter = RateLimiter.create(uploadKBPerSecond > 0 ? uploadKBPerSecond : Double.MAX_VALUE);
		}
		return rateLimiter;
	}

	/**
	 * A chunk recorded as <name>.<backupId> is staged as <name>, in the chunk folder of the device,
	 * or of its batch when the file came in a batch.
	 */
	private void deleteUploadedChunks(FileInfo fileInfo, String cloudName) {
		// Without a device UUID no staging path can be built, so nothing is deleted.
		if (StringUtils.isEmpty(fileInfo.getDeviceUUID())) {
			return;
		}
		String devicePath = PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		// A batched file lives one level deeper, under <upload path><device>/<batch>/.
		if (!StringUtils.isEmpty(fileInfo.getBatchId())) {
			devicePath = devicePath + fileInfo.getBatchId() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}
		for (String name : fileInfo.getChunkFiles()) {
			// Only a name with two or more dots loses its last suffix. "x.y.z" becomes "x.y",
			// while "x.y" and a bare md5 are used whole.
			if (StringUtils.countMatches(name, ".") > 1) {
				name = name.substring(0, name.lastIndexOf('.'));
			}
			// File.delete returns false rather than throwing when the file is missing. A copy that
			// is already gone is therefore no error.
			new File(devicePath + CHUNK + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + name).delete();
			new File(devicePath + ENCRYPTED + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + name).delete();
		}
	}

	/**
	 * Keeps threadSize consumers running: whenever one finishes, another is started.
	 */
	private void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			Connection connection) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		// The null check also keeps the same TimerTask from being scheduled twice, which Timer
		// would refuse with IllegalStateException.
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						// take() blocks the timer thread until a consumer finishes, and any future
						// it returns is already done.
						Future<String> future = pool.take();
						if (future.isDone()) {
							callUploadFiles(cloud, executor, pool, connection);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			};
			// The task uses a fixed delay, so after one restart the next can come only a second
			// later. When two consumers end together, the second one is replaced about one second
			// after the first.
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}
}
