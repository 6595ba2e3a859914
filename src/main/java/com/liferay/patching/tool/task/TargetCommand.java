/*
 * Passes a folder path to the auto-discovery service, "../" when constructed without one, and
 * wraps any exception it throws in a CommandFailureException.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.exception.command.CommandFailureException;

/**
 * Runs auto-discovery on the given folder, or on the parent folder.
 */
public final class TargetCommand extends AbstractTask {

	public TargetCommand() {
		this("../");
	}

	public TargetCommand(String path) {
		_path = path;
	}

	@Override
	public void execute() {
		try {
			ServiceLocator.getAutoDiscovery().discover(_path, toolSettings);
		}
		catch (Exception exception) {
			throw new CommandFailureException(exception);
		}
	}

	private final String _path;

}
