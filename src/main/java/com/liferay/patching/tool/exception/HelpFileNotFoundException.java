/*
 * Unchecked exception for a missing help file. Given a name such as status, the message reads
 * "Help file cannot be found for 'status'".
 */
package com.liferay.patching.tool.exception;

@SuppressWarnings("serial")
public final class HelpFileNotFoundException extends RuntimeException {
	public HelpFileNotFoundException() {
		super("Help file cannot be found!");
	}

	public HelpFileNotFoundException(final String helpFile) {
		super(new StringBuilder(50)
					.append("Help file cannot be found for '")
					.append(helpFile)
					.append("'")
					.toString());
	}
}
