/*
 * Concrete ListBaseException that PortalVersionLoader throws for manifest and configuration
 * failures.
 */
package com.liferay.patching.tool.exception.list;

@SuppressWarnings("serial")
public final class ListArgumentException extends ListBaseException {
	public ListArgumentException(final String message) {
		super(message);
	}
}
