/*
 * Checked exception that carries only a message supplied by the caller.
 */
package com.liferay.patching.tool.exception;

@SuppressWarnings("serial")
public final class MessageException
	extends Exception {

	public MessageException(final String message) {
		super(message);
	}
}
