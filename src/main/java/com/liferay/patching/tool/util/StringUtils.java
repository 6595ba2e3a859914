package com.liferay.patching.tool.util;

import org.apache.commons.io.FilenameUtils;

/**
 * String helpers shared by the tool.
 */
public final class StringUtils {

	public static boolean isBlank(String value) {
		return (value == null) || value.isBlank();
	}

	public static boolean isEmpty(String value) {
		return (value == null) || value.isEmpty();
	}

	public static String trimToNull(String value) {
		if (isBlank(value)) {
			return null;
		}

		return value.trim();
	}

	/**
	 * Returns the label ready to have a value appended, e.g. "version: ".
	 */
	public static String getText(String label) {
		return label + ": ";
	}

	/**
	 * Ends the path with "/"; a null path stays null.
	 */
	public static String appendSeparator(String path) {
		if ((path == null) || path.endsWith("/")) {
			return path;
		}

		return path + "/";
	}

	public static String normalize(String path, boolean unixSeparator) {
		return FilenameUtils.normalize(path, unixSeparator);
	}

	public static String formatCount(String count) {
		if (count == null) {
			return "?";
		}

		return count;
	}

}
