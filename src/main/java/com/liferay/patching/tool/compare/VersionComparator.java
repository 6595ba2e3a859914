package com.liferay.patching.tool.compare;

import java.util.Comparator;

/**
 * Comparator used for version comparison.
 */
public final class VersionComparator implements Comparator<String> {

	/**
	 * Compares two Strings (treated as versions).
	 *
	 * @param version1 version used as left side of equality
	 * @param version2 version used as right side of equality
	 *
	 * @return comparison of <code>version1</code> and <code>version2</code>
	 */
	public static int compareVersions(
		final String version1, final String version2) {

		// A null on either side compares as equal rather than throwing.
		if (version1 == null || version2 == null) {

			return 0;
		}

		final String[] version1array = version1.split("\\.");
		final String[] version2array = version2.split("\\.");

		for (int i = 0; i < version1array.length; i++) {

			// Parts compare as numbers, not text, so "1.10" versus "1.9" gives 1 because 10 > 9.
			final long number1 = Long.parseLong(version1array[i]);
			final long number2 = Long.parseLong(version2array[i]);

			if (number1 < number2) {

				return -1;
			}

			if (number1 > number2) {

				return 1;
			}

			// Extra trailing parts on the left rank higher once the shared parts match: "7.0.1"
			// versus "7.0" gives 1.
			if (version2array.length == i + 1 &&
				version1array.length > version2array.length) {

				return 1;
			}
		}

		// Extra trailing parts on the right rank it higher in the same way: "7.0" versus "7.0.1"
		// gives -1.
		return (version1array.length < version2array.length) ? -1 : 0;
	}

	public final int compare(final String version1, final String version2) {
		return compareVersions(version1, version2);
	}
}
