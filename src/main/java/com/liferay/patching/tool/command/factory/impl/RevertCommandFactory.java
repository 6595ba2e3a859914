/*
 * Picks which PatchCommand to build for a revert request: a HotfixCommand when the hotfix flag is
 * among the arguments, otherwise a RevertTask.
 */
package com.liferay.patching.tool.command.factory.impl;

import com.liferay.patching.tool.task.HotfixCommand;
import com.liferay.patching.tool.task.PatchCommand;
import com.liferay.patching.tool.task.RevertTask;
import com.liferay.patching.tool.command.factory.CommandFactory;

import java.util.List;

public final class RevertCommandFactory implements CommandFactory {
	/**
	 * List.contains matches whole elements exactly, so "--hotfix" or "Hotfix" still yield a
	 * RevertTask.
	 */
	@Override
	public final PatchCommand createCommand(final List<String> commandArgs) {
		// Both "hotfix" and "-hotfix" are accepted
		return (commandArgs.contains("hotfix") || commandArgs.contains("-hotfix"))
				? new HotfixCommand()
				: new RevertTask();
	}
}
