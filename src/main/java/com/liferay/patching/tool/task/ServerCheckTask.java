/*
 * Checks whether the server is down, creating a ServerStatusChecker on the shared tool settings
 * the first time one is needed. A missing status script becomes an unchecked command failure.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.exception.ServerStatusScriptNotFoundException;
import com.liferay.patching.tool.exception.command.CommandFailureException;
import com.liferay.patching.tool.settings.ServerStatusChecker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerCheckTask extends AbstractTask
{
    private static Logger logger = LogManager.getLogger( ServerCheckTask.class );

    @Override
    public final void execute()
    {
        // The checker is stored in toolSettings, so later runs with the same settings reuse it
        // instead of building a new one.
        if (toolSettings.serverStatusChecker == null) {
            toolSettings.serverStatusChecker = new ServerStatusChecker(toolSettings);
        }
        try
        {
            boolean isServerDown = toolSettings.serverStatusChecker.isServerDown();
            // A running server produces no log output.
            if ( isServerDown )
            {
                logger.info( "Server is down" );
            }
        }
        catch ( ServerStatusScriptNotFoundException exception )
        {
            throw new CommandFailureException( exception );
        }
    }
}
