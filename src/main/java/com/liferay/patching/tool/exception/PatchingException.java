/*
 * Non-final unchecked base exception with an optional message; DefaultPatchingException extends
 * it.
 */
package com.liferay.patching.tool.exception;

@SuppressWarnings("serial")
public class PatchingException extends RuntimeException {

	public PatchingException() {
	}

	public PatchingException(String msg) {
		super(msg);
	}
}
