/*
 * Checked exception with no-argument, message and cause constructors, each passed straight to
 * Exception.
 */
package com.liferay.patching.tool.exception.data;

@SuppressWarnings("serial")
public final class DataException extends Exception {
	public DataException() {
		super();
	}

	public DataException(final String message) {
		super(message);
	}

	public DataException(final Throwable cause) {
		super(cause);
	}
}
