/*
 * Loads the portal's info and logs each fixed issue, or one message when the list is empty.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.command.portal.PortalVersionLoader;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists the fixed issues of the installed product, one a line.
 */
public final class HelpCommand extends AbstractTask {

	@Override
	public void execute() {
		List<String> fixedIssues = PortalVersionLoader.loadPortalInfo(
			toolSettings).fixedIssues;

		if (fixedIssues.isEmpty()) {
			logger.info("There are no fixed issues in the installed product.");

			return;
		}

		for (String fixedIssue : fixedIssues) {
			// Surrounding whitespace is trimmed so each issue logs as a bare line.
			logger.info(fixedIssue.trim());
		}
	}

	private static Logger logger = LogManager.getLogger(HelpCommand.class);

}
