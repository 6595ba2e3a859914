/*
 * Logs the help text the settings load for the command name given at construction; setToolSettings
 * must run before execute.
 */
package com.liferay.patching.tool.task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows the help of one command.
 */
public final class SingleArgumentCommand extends AbstractTask {

	public SingleArgumentCommand(String commandName) {
		_commandName = commandName;
	}

	@Override
	public void execute() {
		logger.info(toolSettings.loadHelp(_commandName));
	}

	private static Logger logger = LogManager.getLogger(
		SingleArgumentCommand.class);

	private final String _commandName;

}
