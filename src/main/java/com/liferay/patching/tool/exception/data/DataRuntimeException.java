/*
 * Unchecked data exception that carries only a message.
 */
package com.liferay.patching.tool.exception.data;

@SuppressWarnings("serial")
public final class DataRuntimeException extends RuntimeException {
	public DataRuntimeException(final String message) {
		super(message);
	}
}
