/*
 * Unchecked exception that puts a prefix before the offending command: "foo" becomes "Invalid
 * command: foo".
 */
package com.liferay.patching.tool.exception.command;

@SuppressWarnings("serial")
public final class InvalidCommandException
		extends RuntimeException {
	public InvalidCommandException(final String command) {
		super(new StringBuilder(50)
				.append("Invalid command: ")
				.append(command)
				.toString());
	}
}
