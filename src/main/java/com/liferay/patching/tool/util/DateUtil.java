/*
 * Formats the current time in the system's default zone as date, time and zone name.
 */
package com.liferay.patching.tool.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Date helpers for the reports.
 */
public final class DateUtil {

	public static String getCurrentTime() {
		return ZonedDateTime.now().format(
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z"));
	}

}
