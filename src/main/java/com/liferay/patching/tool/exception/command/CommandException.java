/*
 * Checked exception that carries only a message about a command.
 */
package com.liferay.patching.tool.exception.command;

@SuppressWarnings("serial")
public final class CommandException
	extends Exception {

	public CommandException(final String message) {
		super(message);
	}
}
