/*
 * Checked exception built either from a message or from a wrapped cause, never both.
 */
package com.liferay.patching.tool.exception;

@SuppressWarnings("serial")
public final class PatchingCheckedException extends Exception {
	public PatchingCheckedException(final String message) {
		super(message);
	}

	public PatchingCheckedException(final Throwable cause) {
		super(cause);
	}
}
