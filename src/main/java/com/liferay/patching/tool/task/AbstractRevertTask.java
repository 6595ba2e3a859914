/*
 * Runs the subclass's revert and turns a PatchingCheckedException into a CommandFailureException,
 * since PatchCommand.execute declares no checked exceptions.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.exception.PatchingCheckedException;
import com.liferay.patching.tool.exception.command.CommandFailureException;

/**
 * Base of the commands that take patches off.
 */
public abstract class AbstractRevertTask extends AbstractTask {

	@Override
	public void execute() {
		try {
			revert();
		}
		catch (PatchingCheckedException patchingCheckedException) {
			throw new CommandFailureException(patchingCheckedException);
		}
	}

	public abstract void revert() throws PatchingCheckedException;

}
