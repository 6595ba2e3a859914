/*
 * Runs auto-discovery on the parent directory with the shared tool settings and turns any failure
 * into an unchecked command failure.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.apply.AutoDiscovery;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.exception.command.CommandFailureException;

public final class CleanupTask extends AbstractTask
{
    @Override
    public final void execute()
    {
        AutoDiscovery autoDiscovery = ServiceLocator.getAutoDiscovery();
        try
        {
            autoDiscovery.discover("../", toolSettings);
        }
        catch (Exception exception)
        {
            // Every exception, checked or not, is wrapped with the original kept as its cause.
            throw new CommandFailureException(exception);
        }
    }
}
