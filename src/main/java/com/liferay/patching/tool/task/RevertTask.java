/*
 * Reverts the installation to GA1. revert loads portal info from the tool settings and checks its
 * installed-patch list. Only when that list is non-empty does it pass the settings to the hash
 * handler and log completion.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.apply.HashHandler;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.exception.PatchingCheckedException;
import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.command.portal.PortalVersionLoader;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RevertTask extends AbstractRevertTask
{
    private static Logger logger = LogManager.getLogger( RevertTask.class );

    @Override
    public final void revert() throws PatchingCheckedException
    {
        PatchInfo patchInfo = PortalVersionLoader.loadPortalInfo( toolSettings );
        List<?> installedPatches = patchInfo.installedPatches;
        // With no patches installed, the hash handler is never reached.
        if ( installedPatches.isEmpty() )
        {
            logger.info( "There are no patches installed on the system!" );
            return;
        }
        HashHandler hashHandler = ServiceLocator.getHashHandler();
        // A PatchingCheckedException from the handler propagates to the caller, so the completion
        // message appears only after a normal return.
        hashHandler.revertToGa1( toolSettings );
        logger.info( "Reverting to GA1 complete!" );
    }
}
