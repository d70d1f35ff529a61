/*
 * Quartz job that records a daily storage figure per device for cloud 1, with concurrent runs
 * disallowed. For each user's devices it walks the device upload directory and sums the sizes of
 * entries directly inside every directory named "chunk", at any depth. It converts the total to
 * whole KB and saves one DailyUserBackupOverView per device. Each record carries the figure both
 * as PG storage and in a map keyed by this host's name, and is dated at the current day's UTC
 * midnight.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.Device;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DailyUserStorageOverviewTimer extends QuartzJobBean {

	private static Logger logger = LoggerFactory
			.getLogger(DailyUserStorageOverviewTimer.class);

	private UtilService utilService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Depth-first search that also descends into matching directories, so a "chunk" inside a
	 * "chunk" is found too. basePath must be a readable directory, because listFiles returns null
	 * otherwise and the loop throws.
	 */
	public static List<File> findDirectoriesWithGivenName(String name,
			File basePath) {
		List<File> result = new ArrayList<>();
		for (File file : basePath.listFiles())
			if (file.isDirectory()) {
				if (file.getName().equals(name))
					result.add(file);
				result.addAll(findDirectoriesWithGivenName(name, file));
			}
		return result;
	}

	/**
	 * Truncates to midnight UTC regardless of the server's time zone: 90,000,000 ms (one day plus
	 * one hour) becomes 86,400,000.
	 */
	private static long getStartofDay(long millis) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();

	}

	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {

		int cloudId = 1;

		Cloud cloud = utilService.getCloud(cloudId);

		Map<String, List<Device>> userAndDevices = utilService
				.getAllDevicesByUser(cloud.getCloudId());

		for (Map.Entry<String, List<Device>> entry : userAndDevices.entrySet()) {

			List<Device> devices = entry.getValue();
			String userName = entry.getKey();
			if (!CollectionUtils.isEmpty(devices)) {

				for (Device device : devices) {

					String deviceUUID = device.getDeviceUUID();

					String deviceName = device.getDeviceName();

					String deviceBaseUploadPath = PCHelperConstant
							.getPropertyFileValueDefaultUploadPath(cloud
									.getCloudName())
							+ deviceUUID;

					File deviceUUIDPath = new File(deviceBaseUploadPath);
					logger.debug(userName
							+ " device path&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& "
							+ deviceBaseUploadPath);
					// Reset for each device, and stays 0 when the device directory is missing.
					long totalFilesSize = 0;

					if (deviceUUIDPath.exists()) {
						List<File> chunkDirectories = findDirectoriesWithGivenName("chunk",
								deviceUUIDPath);

						for (File chunkDirectory : chunkDirectories) {

							// Only entries directly inside each chunk directory are summed here.
							for (File file : chunkDirectory.listFiles()) {

								long fileSizeInBytes = file.length();

								totalFilesSize += fileSizeInBytes;
							}
						}

					}

					// Bytes to KB
					if (totalFilesSize > 0) {
						// Integer division drops the remainder: 1,500 bytes gives 1 KB, and
						// anything under 1,024 bytes gives 0.
						totalFilesSize = totalFilesSize / 1024;
					}

					DailyUserBackupOverView dailyUserBackupOverView = new DailyUserBackupOverView();

					dailyUserBackupOverView.setUserName(userName);
					dailyUserBackupOverView.setDeviceUUID(deviceUUID);
					dailyUserBackupOverView.setDeviceName(deviceName);
					dailyUserBackupOverView
							.setStorageUtilizedInPg(totalFilesSize);

					Map<String, Long> blukryptStorageMap = new HashMap<>();

					String blukryptNameFromMachine = getBlukryptNameFromMachine();

					logger.debug("Blukrypt machine name......"
							+ blukryptNameFromMachine);

					blukryptStorageMap.put(blukryptNameFromMachine,
							totalFilesSize);

					dailyUserBackupOverView
							.setBlukryptStorageUtilized(blukryptStorageMap);

					dailyUserBackupOverView
							.setStorageDate(getStartofDay(System
									.currentTimeMillis()));

					// One record is saved per device on every run, and the day timestamp is
					// recomputed for each device.
					utilService
							.saveDailyUserBackupOverView(cloud.getCloudId(),
									dailyUserBackupOverView);
				}
			}
		}
	}

	/**
	 * Prefers the canonical host name and falls back to the plain host name when that is empty. If
	 * the local host cannot be resolved, the name stays empty and becomes an empty map key. Dots
	 * become hyphens, so a.b.c becomes a-b-c.
	 */
	private String getBlukryptNameFromMachine() {

		String blukryptName = "";

		InetAddress myHost = null;
		try {
			myHost = InetAddress.getLocalHost();

			if (myHost != null) {
				if (!StringUtils.isEmpty(myHost.getCanonicalHostName())) {
					blukryptName = myHost.getCanonicalHostName();
				} else {
					blukryptName = myHost.getHostName();
				}

			}

		} catch (UnknownHostException e) {
			logger.error("unable to get host name......... " + e.getMessage());
			logger.trace("exception ... " + e);

		}

		blukryptName = blukryptName.replace(".", "-");

		return blukryptName;
	}

}
