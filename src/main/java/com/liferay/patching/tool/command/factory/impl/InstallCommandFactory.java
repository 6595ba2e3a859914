/*
 * Picks the install command: a ForcedCommand when the force flag appears anywhere among the
 * argument words, otherwise an InstallTask.
 */
package com.liferay.patching.tool.command.factory.impl;

import com.liferay.patching.tool.task.ForcedCommand;
import com.liferay.patching.tool.task.InstallTask;
import com.liferay.patching.tool.task.PatchCommand;
import com.liferay.patching.tool.command.factory.CommandFactory;

import java.util.List;

public final class InstallCommandFactory implements CommandFactory {
	/**
	 * The match is exact and case-sensitive, so "Force" or "--force" still yield an InstallTask.
	 */
	@Override
	public final PatchCommand createCommand(final List<String> commandArgs) {
		// Both "force" and "-force" are accepted
		return (commandArgs.contains("force") || commandArgs.contains("-force"))
				? new ForcedCommand()
				: new InstallTask();
	}
}
