/*
 * Abstract unchecked base shared by ListArgumentException and ListItemException, carrying only a
 * message.
 */
package com.liferay.patching.tool.exception.list;

@SuppressWarnings("serial")
public abstract class ListBaseException extends RuntimeException {
	public ListBaseException(final String message) {
		super(message);
	}
}
