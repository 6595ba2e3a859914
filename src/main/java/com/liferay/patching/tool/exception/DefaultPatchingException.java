/*
 * A final unchecked PatchingException whose constructors either leave the message unset or pass
 * the given one straight through.
 */
package com.liferay.patching.tool.exception;

@SuppressWarnings("serial")
public final class DefaultPatchingException extends PatchingException {
	public DefaultPatchingException() {
		super();
	}

	public DefaultPatchingException(final String message) {
		super(message);
	}
}
