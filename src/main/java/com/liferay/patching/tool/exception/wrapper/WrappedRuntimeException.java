/*
 * Unchecked exception that can only be built by wrapping a cause.
 */
package com.liferay.patching.tool.exception.wrapper;

@SuppressWarnings("serial")
public final class WrappedRuntimeException extends RuntimeException {
	public WrappedRuntimeException(final Throwable cause) {
		super(cause);
	}
}
