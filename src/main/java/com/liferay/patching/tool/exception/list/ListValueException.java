package com.liferay.patching.tool.exception.list;

import java.util.List;

@SuppressWarnings("serial")
public final class ListValueException extends RuntimeException {

	/**
	 * @param listData the values used as the message
	 */
	public ListValueException(final List<String> listData) {
		// The message is List.toString(), e.g. [a, b]. A null list throws NullPointerException.
		super(listData.toString());
	}
}
