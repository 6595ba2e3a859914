/*
 * Unchecked ToolWrapperException built from either a cause or a message; only these two
 * constructors are exposed.
 */
package com.liferay.patching.tool.exception;

import com.liferay.patching.tool.exception.wrapper.ToolWrapperException;

public class WrappedPatchingException extends ToolWrapperException {
	public WrappedPatchingException(final Throwable cause) {
		super(cause);
	}

	public WrappedPatchingException(final String message) {
		super(message);
	}
}
