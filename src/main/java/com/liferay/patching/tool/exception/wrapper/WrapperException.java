/*
 * Non-final unchecked exception built either empty or from both a message and a cause.
 */
package com.liferay.patching.tool.exception.wrapper;

@SuppressWarnings("serial")
public class WrapperException extends RuntimeException {
	public WrapperException() {
		super();
	}

	public WrapperException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
