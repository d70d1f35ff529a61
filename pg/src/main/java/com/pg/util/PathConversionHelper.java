package com.pg.util;

import java.util.regex.Pattern;

/**
 * Turns a folder path sent by an agent into the server's "/"-separated form.
 */
public final class PathConversionHelper {

	private static final Pattern DRIVE_PREFIX = Pattern.compile("^([A-Za-z]):");

	private static final Pattern REPEATED_SEPARATORS = Pattern.compile("/{2,}");

	private PathConversionHelper() {
	}

	/**
	 * Backslashes become "/", a drive prefix such as "C:" becomes "/C", repeated "/" collapse and
	 * a trailing "/" is dropped unless the path is "/". Null stays null. Android paths follow the
	 * same rules; they have no rule of their own.
	 */
	public static String getServerCompatiblePath(String clientPath, boolean isAndroid) {
		if (clientPath == null) {
			return null;
		}
		String path = clientPath.replace('\\', '/');
		path = DRIVE_PREFIX.matcher(path).replaceFirst("/$1");
		path = REPEATED_SEPARATORS.matcher(path).replaceAll("/");
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
