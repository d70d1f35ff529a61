/*
 * Quartz job, never run concurrently with itself, that drains a per-cloud JMS queue of FileInfo
 * messages and uploads each file to the cloud. executeInternal sizes a fixed thread pool, opens
 * one started connection, and starts a timer that replaces each finished worker with a new one. It
 * then submits one worker per thread. Each worker opens its own transacted session and receives
 * messages until a timeout. For each message it uploads the file, then either commits and deletes
 * the local chunk copies or rolls back.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SyncUploadJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(SyncUploadJob.class);

	/**
	 * Read once when the class loads and passed to every upload call.
	 */
	private static final String GATEWAY_NAME = PCHelperConstant.getPropertyFileValueForLocalDBUrl();
	private static final String MNT = "/mnt/";
	private static final String UPLOAD = "/sync-upload/";
	public static final String ENCRYPTED = "/encrypted/";

	public static final String CHUNK = "/chunk/";

	/**
	 * Created once by checkThreadStatusAndStartUpload and never replaced afterwards, so a second
	 * call on the same instance schedules nothing new.
	 */
	private TimerTask syncTimerTask = null;

	private Timer syncTimer = null;

	private SyncCloudUploadService syncCloudUploadService;

	private UtilService utilService;

	private ConnectionFactory connectionFactory;

	/**
	 * @param connectionFactory the connectionFactory to set
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
		this.syncCloudUploadService = syncCloudUploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("@@@@SyncUploadJob started ..... ");
		Connection connection = null;
		ExecutorService executor = null;
		try {
			

			// The cloud with id 1 names the queue, the mount folders and the thread count.
			Cloud cloud = utilService.getCloud(1);


			// A size of zero means none is configured, so the constant limit is used instead.
			long threadSize = utilService.getThreadSize(cloud.getCloudId(),cloud.getCloudName());
			if (threadSize == 0) {
				threadSize = PCHelperConstant.getThreadLimit();
			}
			logger.debug(" threads val........" + threadSize);
			int threadSizeVal=(int)threadSize;
			executor = Executors.newFixedThreadPool(threadSizeVal);

			// Neither the connection nor the pool is closed here, so both stay open for the
			// workers and the timer after this method returns.
			connection = connectionFactory.createConnection();
			connection.start();

			CompletionService<String> pool = new ExecutorCompletionService<>(executor);
			// The timer starts before any worker, but its first run comes one second later and
			// then blocks in pool.take until a worker finishes.
			checkThreadStatusAndStartUpload(cloud, executor, pool, connection);
			// One worker per pool thread keeps every thread busy from the start.
			for (int i = 0; i < threadSizeVal; i++) {
				logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
				callUploadFiles(cloud, executor, pool, connection);
			}

			logger.debug(" exit upload part..........");
		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("" + e);
		}

	}

	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			Connection connection) {
		logger.debug("Files to sync ............... :");
		// The completion value is always the empty string; completion itself is the only signal
		// the timer uses to start another worker.
		Runnable uploadJob = () -> uploadFiles(cloud, executor, pool, connection);
		pool.submit(uploadJob, "");

	}

	private FileInfo uploadFiles(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool, Connection connection) {

		Session session = null;
		MessageConsumer consumer = null;

		FileInfo fileInfo = null;
		String fileName = "";
		try {
			// Because the session is transacted, its acknowledge mode is ignored, and commit or
			// rollback decides whether each message leaves the queue.
			session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
			// For a cloud named "MyCloud" this becomes "privacy_gateway_mycloud_sync".
			String queueName = "privacy_gateway_" + cloud.getCloudName()+"_sync";
			queueName = queueName.toLowerCase();
			ActiveMQQueue queue = new ActiveMQQueue(queueName + "?consumer.retroactive=true");
			consumer = session.createConsumer(queue);
			List<Message> messageList = new ArrayList<Message>();
			if (consumer != null) {
				logger.debug("Connected bean factory consumer ..: " + consumer);
				// take up to 21 messages, stopping at the first receive timeout; each is processed
				// as it comes, so a commit or rollback of the session covers that message alone
				for (int i = 0; i <= 20; i++) {
					// Waits up to 60 seconds, and a null result ends the batch.
					Message message = consumer.receive(60000);
					if (message != null) {
						messageList.add(message);
						// Holds the last message received, which becomes the return value.
						fileInfo = (FileInfo) ((ObjectMessage) message).getObject();
						fileName = fileInfo.getFileName();
						processMessage(message, cloud, session);
						logger.error(fileInfo.getId() + " %%%%%%%%%%%%%%%%%%%%%%%%%%5file name .........."
								+ fileInfo.getFileName());
					} else {
						break;
					}

				}
				logger.debug("message list......................................." + messageList.size());

				// When nothing arrives, the worker ends only after the 60 second timeout plus this
				// 30 second sleep, so an idle queue is polled about every 90 seconds per thread.
				if (CollectionUtils.isEmpty(messageList)) {
					logger.error("no files to upload so wait and then retry>>>>");
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {

					}

				}

				logger.debug("message upload completed..... ");
			}

		} catch (Exception e) {
			logger.error("exception inside BackupUploadJob .... " + e);
			logger.trace("" + e);
		} finally {
			try {
				if (consumer != null) {
					consumer.close();
				}
				if (session != null) {
					session.close();
				}
				logger.debug(" session and consumer closed................." + fileName);
			} catch (JMSException e) {
				logger.error("exception inside finally closeAllConnections .... " + e);
				logger.trace("" + e);
			}

		}

		// Returns null when no message was received; the submitting lambda discards this value.
		return fileInfo;

	}

	/**
	 * Any failure here is logged and swallowed, so the calling loop goes on to the next message.
	 */
	public void processMessage(Message message, Cloud cloud, Session session) {
		try {
			FileInfo fileInfo = (FileInfo) ((ObjectMessage) message).getObject();

			logger.debug("Processing " + fileInfo.getFileName());
			boolean isFileUploaded = uploadFile(fileInfo, cloud);

			if (isFileUploaded) {
				// Acknowledge and commit run before the cleanup, so the message is gone from the
				// queue even if deleting the files fails.
				message.acknowledge();
				session.commit();
				
				for (String name : fileInfo.getChunkFiles()) {
					int occurance = StringUtils.countMatches(name, ".");
					// Names with more than one dot lose their last suffix, so "abc.part.enc"
					// becomes "abc.part" while "abc.part" stays as it is.
					if (occurance > 1) {
						name = name.substring(0, name.lastIndexOf('.'));
					}
					deleteUnReferencedChunk(fileInfo.getDeviceUUID(), cloud.getCloudName(), name);
				}	

			} else {
				logger.error(fileInfo.getFileName() + "................rollback session PooledConnectionFactory..............");
				// Rolling back the transacted session returns the message to the queue for
				// redelivery.
				session.rollback();

			}
			logger.debug(" message status.............. " + isFileUploaded);

		} catch (JMSException e) {
			logger.error(" exception inside session closed...... ");
			logger.trace("" + e);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
		}
	}

	/**
	 * A thrown exception counts the same as a false result from the service.
	 */
	private boolean uploadFile(FileInfo fileInfo, Cloud cloud) {
		boolean isFileUploaded = false;
		String cloudName = cloud.getCloudName();
		try {
			isFileUploaded = syncCloudUploadService.uploadAllSyncFilesToCloud(cloudName, fileInfo, GATEWAY_NAME,
					cloud);
		} catch (Exception e) {

			logger.error(fileInfo.getFileName() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e);
			logger.trace("" + e);
		}

		return isFileUploaded;

	}
	
	/**
	 * Deletes the chunk and encrypted copies of one name from the device folder and then from the
	 * Portal folder. For cloud "c1", device "d1" and name "x.part", the device paths are
	 * "/mnt/c1/sync-upload/d1/chunk/x.part" and "/mnt/c1/sync-upload/d1/encrypted/x.part".
	 */
	private void deleteUnReferencedChunk(String deviceUUID, String cloudName, String name) {
		// The device folder is skipped when no device id is set, but the Portal folder below is
		// always tried.
		if (!StringUtils.isEmpty(deviceUUID)) {
			String chunkPath = MNT + cloudName + UPLOAD + deviceUUID + CHUNK;
			String encryptedPath = MNT + cloudName + UPLOAD + deviceUUID + ENCRYPTED;
			try {
				File deleteChunkFile = new File(chunkPath + name);
				File deleteEncryptedFile = new File(encryptedPath + name);
				if (deleteChunkFile.exists()) {
					deleteChunkFile.delete();
				}

				if (deleteEncryptedFile.exists()) {
					deleteEncryptedFile.delete();
				}
			} catch (Exception e) {
				logger.error("Error trying to clean files ..... " + e.getMessage());
				logger.trace("" + e);
			}
		}
		String portalDeviceUUID = "Portal";
		
		String chunkPath = MNT + cloudName + UPLOAD + portalDeviceUUID + CHUNK;
		String encryptedPath = MNT + cloudName + UPLOAD + portalDeviceUUID + ENCRYPTED;
		try {
			File deleteChunkFile = new File(chunkPath + name);
			File deleteEncryptedFile = new File(encryptedPath + name);
			if (deleteChunkFile.exists()) {
				deleteChunkFile.delete();
			}

			if (deleteEncryptedFile.exists()) {
				deleteEncryptedFile.delete();
			}
		} catch (Exception e) {
			logger.error("Error trying to clean files ..... " + e.getMessage());
			logger.trace("" + e);
		}
		
	}

	/**
	 * Schedules one timer task that runs every second after a one second delay. Each run blocks on
	 * pool.take until some worker finishes, then submits one replacement, so a slow worker delays
	 * the next run. This keeps the number of live workers near the pool size.
	 */
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool, Connection connection) {

		if (syncTimer == null) {
			syncTimer = new Timer();
		}

		if (syncTimerTask == null) {

			syncTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						Future<String> future = pool.take();
						// A future returned by take has always completed, so this check always
						// passes.
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(cloud, executor, pool, connection);
						}

					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}

				}
			};

			syncTimer.schedule(syncTimerTask, 1000, 1000);

		}
	}

}
