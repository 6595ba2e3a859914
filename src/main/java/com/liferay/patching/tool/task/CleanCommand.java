/*
 * Refreshes the patch information cache, where a failure is only logged as a warning, then loads
 * the portal's info and reports with the reporter that fits its build number. Unchecked exceptions
 * from the report pass through unchanged and checked ones are wrapped in a
 * CommandFailureException.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.exception.command.CommandFailureException;
import com.liferay.patching.tool.command.portal.PortalVersionLoader;
import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.proxy.ProxySettings;
import com.liferay.patching.tool.report.Dxp73Reporter;
import com.liferay.patching.tool.report.Dxp74Reporter;
import com.liferay.patching.tool.report.Reporter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports the installed product and the patches in the patches folder.
 */
public final class CleanCommand extends AbstractTask {

	@Override
	public void execute() {
		// A cache failure does not stop the command; the report still runs.
		try {
			ServiceLocator.getCacheUpdater().updateCache(
				toolSettings, new ProxySettings());
		}
		catch (Exception exception) {
			logger.warn(
				"Cannot update the patch information cache: " + exception);
			logger.debug(exception, exception);
		}

		PatchInfo productInfo = PortalVersionLoader.loadPortalInfo(
			toolSettings);

		Reporter reporter;

		// For example "7310" picks Dxp73Reporter and "7413" picks Dxp74Reporter; a non-numeric
		// build number throws NumberFormatException.
		if (Integer.parseInt(productInfo.buildNumber) < 7400) {
			reporter = new Dxp73Reporter(toolSettings, true);
		}
		else {
			reporter = new Dxp74Reporter(toolSettings, true);
		}

		try {
			reporter.report();
		}
		catch (RuntimeException runtimeException) {
			throw runtimeException;
		}
		catch (Exception exception) {
			throw new CommandFailureException(exception);
		}
	}

	private static Logger logger = LogManager.getLogger(CleanCommand.class);

}
