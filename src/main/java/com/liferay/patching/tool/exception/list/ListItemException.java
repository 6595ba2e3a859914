/*
 * A second concrete ListBaseException that differs from ListArgumentException only in its type.
 */
package com.liferay.patching.tool.exception.list;

@SuppressWarnings("serial")
public final class ListItemException extends ListBaseException {
	public ListItemException(final String message) {
		super(message);
	}
}
