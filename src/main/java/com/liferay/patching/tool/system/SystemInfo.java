package com.liferay.patching.tool.system;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import com.liferay.patching.tool.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for gathering system information.
 *
 * <p>This class provides methods to obtain information about the
 * processors and host, and to format sizes.</p>
 */
public class SystemInfo {


	/**
	 * Returns the number of available processors.
	 *
	 * @return the number of available processors
	 */

	public static int countProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}


	/**
	 * Returns the host name of the local host.
	 *
	 * @return the host name, or null if it cannot be determined
	 */
	public static String getHostName() {
		String name;

		// These are JVM system properties named env.*, not environment variables, and they are
		// checked in this order. A blank value counts as unset.
		if (StringUtils.isBlank((name = System.getProperty("env.COMPUTERNAME")))) {
			name = System.getProperty("env.HOST");
		}

		if (StringUtils.isBlank(name)) {
			name = System.getProperty("env.HOSTNAME");
		}

		if (StringUtils.isBlank(name)) {
			try {
				name = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException uhe) {
				LOG.debug(uhe, uhe);
				LOG.debug("Unknown host");
			}
		}

		// May be null, or blank if every property was blank and the local host lookup failed.
		return name;
	}

	/**
	 * Formats a byte size into a human-readable string with appropriate units.
	 *
	 * @param size the size in bytes
	 * @return a formatted string representation of the size
	 */
	public static String formatSize(long size) {
		// For 1536 the result is "1.5 KB (1536 bytes)". Locale.US always gives "." as the decimal
		// point, and a negative size is shown in B.
		String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

		double val = size;
		for (String u : units) {
			// The EB check always returns on the last unit, so the null return below is never
			// reached.
			if (val < 1024 || u.equals("EB")) {
				return String.format(
						Locale.US, "%.1f %s (%d bytes)", val, u, size);
			}

			val /= 1024;
		}
		return null;
	}

	private static Logger LOG = LogManager.getLogger(SystemInfo.class);

}
