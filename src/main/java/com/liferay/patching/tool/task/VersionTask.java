/*
 * Logs the tool version: the text looked up for the key "Patching-tool version" followed by
 * versionName from the settings' VersionInfo.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.model.VersionInfo;
import com.liferay.patching.tool.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionTask extends AbstractTask {

    private static Logger logger = LogManager.getLogger( VersionTask.class );

    @Override
    public final void execute()
    {
        VersionInfo versionInfo = toolSettings.getVersionInfo();
        String versionName = versionInfo.versionName;
        // No separator is inserted here, so any spacing must come from the looked-up text.
        String versionString = StringUtils.getText( "Patching-tool version" ) + versionName;
        logger.info( versionString );
    }

}
