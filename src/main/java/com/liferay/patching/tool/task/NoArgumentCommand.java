/*
 * Logs the general help text from the settings; setToolSettings must run before execute.
 */
package com.liferay.patching.tool.task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows the general help.
 */
public final class NoArgumentCommand extends AbstractTask {

	@Override
	public void execute() {
		logger.info(toolSettings.getGeneralHelp());
	}

	private static Logger logger = LogManager.getLogger(NoArgumentCommand.class);

}
