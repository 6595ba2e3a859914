/*
 * Prints the version section of a report for a 7.4 DXP product, using the installed patch names
 * that PatchReporter.report sets. With no installed patches the level is GA1. Otherwise the last
 * name starting with "u" is used, so "u45" gives "Update 45". If no name starts with "u", no
 * product version line is logged, but the system info still is.
 */
package com.liferay.patching.tool.report;

import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Dxp74Reporter extends PatchReporter {

	public Dxp74Reporter(ToolSettings config, boolean checkServicePacks) {
		super(config, checkServicePacks);
	}

	@Override
	public final void printVersion() {
		printProductInfo();
		String dxpLevel = "";

		if(installedPatchNames.isEmpty()) {
			dxpLevel = "GA1 ";
			logger.info("  * product version: 7.4 DXP " + dxpLevel);
		}
		else {
			for (String patchName : installedPatchNames) {
				if (patchName.startsWith("u")) {
					dxpLevel = patchName;
				}
			}


			if (!StringUtils.isEmpty(dxpLevel)) {
				String update = dxpLevel.substring(1);
				dxpLevel = "Update " + update;
				logger.info("  * product version: 7.4 DXP " + dxpLevel); 
			}
		}

		printSystemInfo();
	}
	
	/**
	 * A class object instance that the Log4j API uses to log messages
	 */
	private static Logger logger = LogManager.getLogger(Dxp74Reporter.class);
}
