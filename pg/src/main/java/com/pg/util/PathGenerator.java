package com.pg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.pg.helper.constant.GeneralHelperConstant;

/**
 * Builds the storage path recorded for a backed up file.
 */
public final class PathGenerator {

	private PathGenerator() {
	}

	/** {@code dd-MM-yyyy/<millis><md5>}, the same form as the sync upload uses. */
	public static String getFsPath(String md5) {
		Date date = new Date();
		String baseFolder = new SimpleDateFormat("dd-MM-yyyy").format(date)
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + date.getTime();
		return baseFolder + md5;
	}
}
