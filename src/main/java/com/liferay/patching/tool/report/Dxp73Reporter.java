/*
 * Prints the version section of a report for a 7.3 DXP product, using the fields that
 * PatchReporter.report fills in before it calls printVersion. A product level is first taken from
 * the installed patch names. If one is found, it and the system info are logged. Otherwise it logs
 * available and installable service pack versions, which are computed only when checkServicePacks
 * is set.
 */
package com.liferay.patching.tool.report;

import com.liferay.patching.tool.apply.PackageHandler;
import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Dxp73Reporter extends PatchReporter {

	public Dxp73Reporter(ToolSettings config, boolean checkServicePacks) {
		super(config, checkServicePacks);
	}

	@Override
	public final void printVersion() {
		printProductInfo();

		if (!installedPatchNames.isEmpty()) {
			String dxpLevel = "";

			// The last matching name wins. A name containing "sp" anywhere takes the first branch,
			// so "sp3" gives "SP3" and "u12" gives "Update 12"; with "sp3" then "u12" the result
			// is "Update 12".
			for (String patchName : installedPatchNames) {
				if (patchName.contains("sp")) {
					dxpLevel = patchName.toUpperCase();
				}
				else if (patchName.startsWith("u")) {
					String update = patchName.substring(1);
					dxpLevel = "Update " + update;
				}
			}

			if (!StringUtils.isEmpty(dxpLevel)) {
				logger.info("  * product version: 7.3 DXP " + dxpLevel); 
				printSystemInfo();
				return;
			}
		}

		// Zero stands for unknown and is printed as "Not available".
		int spVersion = 0;
		int installableVersion = 0;

		if (checkServicePacks) {
			try {
				spVersion = PackageHandler.getAvailableServicePackVersion(productInfo, config.getPatchInfoReader());
				installableVersion = patchService.
					getInstallableServicePackVersion(
						availablePatches, productInfo, config.getPatchInfoReader());
			}
			catch (Exception e) {
				// Failures are only logged at debug level, and the report goes on. If the first
				// call succeeded, spVersion keeps its value while installableVersion stays 0.
				String msg = "Cannot determine service pack version: " + e.getMessage();
				logger.debug(msg, e);
			}
		}

		logger.info("  * service pack version:");
		logger.info("    - available SP version: " + (spVersion > 0 ? spVersion : "Not available"));
		logger.info("    - installable SP version: " + (installableVersion > 0 ? installableVersion : "Not available"));
		printSystemInfo();
	}
	
	/**
	 * A class object instance that the Log4j API uses to log messages
	 */
	private static Logger logger = LogManager.getLogger(Dxp73Reporter.class);
}
