/*
 * Decides whether a patch install may go ahead, then runs it. install() asks shouldInstall, which
 * uses the inherited patches, installedPatchNames and revertPatchNames, and calls installPatches
 * only on true. A pending revert or a patch set that is already fully installed stops the run with
 * a log message.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.util.ConsoleUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InstallTask extends AbstractInstallTask
{
    private static Logger logger = LogManager.getLogger( InstallTask.class );

    @Override
    public final void install()
    {
        boolean doInstall = shouldInstall( patches, installedPatchNames, revertPatchNames );
        if ( !doInstall )
        {
            return;
        }
        installPatches();
    }

    private static boolean shouldInstall( Set<Patch> patches, List<String> installedPatchNames,
        List<String> revertPatchNames )
    {
        // Any patch that would be reverted blocks the install. The console is cleared and output
        // goes to output/less-fix.output; an IOException there is only debug-logged and false is
        // still returned.
        if ( !revertPatchNames.isEmpty() )
        {
            logger.info( "Running install would revert some of the previous fixes" );
            logger.info( "Installation process is stopped" );
            try
            {
                ConsoleUtil.clear();
                ConsoleUtil.redirectOutput( "output/less-fix.output" );
            }
            catch ( IOException exception )
            {
                logger.debug( exception, exception );
            }
            return false;
        }
        // Sorts the caller's list in place, so the joined names in the message below are
        // alphabetical.
        Collections.sort( installedPatchNames );
        // True when at least one available patch is missing from the installed names. For an empty
        // patches set allMatch is true, so installAll is false and nothing is installed.
        boolean installAll = !patches
            .stream()
            .allMatch( patch -> installedPatchNames
                .contains( patch.getName() ) );
        if ( !installAll )
        {
            // Both branches mean nothing new to install: either no names are known, or every
            // available patch is already listed.
            if ( installedPatchNames.isEmpty() )
            {
                logger.info( "There are no patches available to install" );
            }
            else
            {
                String installedPatchesText = String.join( ", ", installedPatchNames );
                logger.info( "The system already has the available patches installed (" + installedPatchesText + ")" );
            }
            return false;
        }
        return true;
    }
}
