/*
 * Defines a final command-failure exception that carries only its message.
 */
package com.liferay.patching.tool.backup;

import com.liferay.patching.tool.exception.command.CommandFailureException;

public final class BackupRoot extends CommandFailureException {

	public BackupRoot(String message) {
		super(message);
	}
}
