package com.liferay.patching.tool.exception.list;

import java.util.List;

@SuppressWarnings("serial")
public final class ListMessageException extends RuntimeException {

	/**
	 * @param listData the values used as the message
	 */
	public ListMessageException(final List<String> listData) {
		// An empty list gives the message "[]". A null list throws NullPointerException.
		super(listData.toString());
	}
}
