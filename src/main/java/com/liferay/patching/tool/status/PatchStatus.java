package com.liferay.patching.tool.status;

/**
 * All possible statuses of patches.
 */
public enum PatchStatus {

	/**
	 * Possible status of the patch.
	 */
	ALREADY_INSTALLED,

	/**
	 * Possible status of the patch.
	 */
	DISCARDED,

	/**
	 * Possible status of the patch.
	 */
	FILTERED,

	/**
	 * Possible status of the patch.
	 */
	INSTALLABLE,

	/**
	 * Possible status of the patch.
	 */
	MISSING_PLUGIN,

	/**
	 * Possible status of the patch.
	 */
	MISSING_REQUIREMENTS,

	/**
	 * Possible status of the patch.
	 */
	MISSING_TUNNEL_WEB,

	/**
	 * Possible status of the patch.
	 */
	OUTDATED,

	/**
	 * Possible status of the patch.
	 */
	OVERRIDDEN,

	/**
	 * Possible status of the patch.
	 */
	WRONG_VERSION;

	/**
	 * @param status {@link com.liferay.patching.tool.status.PatchStatus}
	 * whose code should be returned
	 * @return string code of the provided <code>status</code>
	 */
	public static String getCode(final PatchStatus status) {

		// Switching on a null status throws NullPointerException.
		switch (status) {
			case ALREADY_INSTALLED:
				return "AI";
			case INSTALLABLE:
				return "I";
			case WRONG_VERSION:
				return "!";
			case OUTDATED:
				return "-";
			case DISCARDED:
				return "D";
			case MISSING_REQUIREMENTS:
				return "x";
			case MISSING_TUNNEL_WEB:
				return "t";
			case FILTERED:
				return "x";
			case MISSING_PLUGIN:
				return "p";
			case OVERRIDDEN:
				return "o";
			default:
				// Every current constant has its own case, so "?" is returned only for a constant
				// added without one.
				return "?";
		}
	}
}
