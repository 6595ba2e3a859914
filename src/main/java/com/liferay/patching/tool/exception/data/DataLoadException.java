/*
 * Checked exception for load failures, with empty, message-only and cause-only constructors that
 * each delegate to Exception.
 */
package com.liferay.patching.tool.exception.data;

@SuppressWarnings("serial")
public final class DataLoadException extends Exception {
	public DataLoadException() {
		super();
	}

	public DataLoadException(final String message) {
		super(message);
	}

	public DataLoadException(final Throwable cause) {
		super(cause);
	}
}
