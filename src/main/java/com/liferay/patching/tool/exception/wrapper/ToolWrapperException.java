/*
 * Non-final unchecked exception whose constructors accept any mix of message and cause.
 * ConcreteWrapperException and WrappedPatchingException build on it.
 */
package com.liferay.patching.tool.exception.wrapper;

@SuppressWarnings("serial")
public class ToolWrapperException extends RuntimeException {
	public ToolWrapperException() {
		super();
	}

	public ToolWrapperException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ToolWrapperException(final String message) {
		super(message);
	}

	public ToolWrapperException(final Throwable cause) {
		super(cause);
	}
}
