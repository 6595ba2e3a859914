/*
 * Returns a new CleanupTask on each call and ignores the argument words, so extra words have no
 * effect.
 */
package com.liferay.patching.tool.command.factory.impl;

import com.liferay.patching.tool.task.CleanupTask;
import com.liferay.patching.tool.task.PatchCommand;
import com.liferay.patching.tool.command.factory.CommandFactory;

import java.util.List;

public final class SetupCommandFactory implements CommandFactory {
	@Override
	public final PatchCommand createCommand(final List<String> commandArgs) {
		return new CleanupTask();
	}
}
