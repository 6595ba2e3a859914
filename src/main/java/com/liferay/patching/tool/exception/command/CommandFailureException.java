/*
 * Unchecked exception for a failed command that either wraps a cause or names the command.
 */
package com.liferay.patching.tool.exception.command;

@SuppressWarnings("serial")
public class CommandFailureException extends RuntimeException {
	/**
	 * "revert" yields the message "revert has failed".
	 */
	public CommandFailureException(final String commandName) {
		super(new StringBuilder(40)
				.append(commandName)
				.append(" has failed")
				.toString());
	}

	public CommandFailureException(final Throwable throwable) {
		super(throwable);
	}
}
