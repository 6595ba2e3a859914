package com.liferay.patching.tool.compare;

import com.liferay.patching.tool.patch.Patch;

import java.util.Comparator;

/**
 * Comparator used in patch comparison.
 *
 * @param <T> any type extending {@link com.liferay.patching.tool.patch.Patch}
 */
public final class PatchComparator<T extends Patch> implements Comparator<T> {

	/**
	 * default {@link com.liferay.patching.tool.compare.PatchComparator}
	 * {@link #versionComparator}
	 */
	private VersionComparator versionComparator = new VersionComparator();

	/**
	 * Compares the versions of two
	 * {@link com.liferay.patching.tool.patch.Patch}-s.
	 *
	 * @param p1 first {@link com.liferay.patching.tool.patch.Patch}
	 * @param p2 second {@link com.liferay.patching.tool.patch.Patch}
	 *
	 * @return comparison of <code>p1</code> and <code>p2</code> patches
	 */
	public final int compare(final T p1, final T p2) {
		// Ordering follows VersionComparator.compareVersions on each patch's version, so a null
		// version on either side makes the two patches compare as equal.
		return VersionComparator.compareVersions(
			p1.getVersion(), p2.getVersion());
	}
}
