/*
 * Turns the argument words into a TargetCommand, built from the first word when one is given.
 */
package com.liferay.patching.tool.command.factory.impl;

import com.liferay.patching.tool.task.PatchCommand;
import com.liferay.patching.tool.task.TargetCommand;
import com.liferay.patching.tool.command.factory.CommandFactory;

import java.util.List;

public final class AutoDiscoveryCommandFactory implements CommandFactory {
	@Override
	public final PatchCommand createCommand(final List<String> commandArgs) {
		// An empty list uses the no-argument constructor, and any words after the first are
		// dropped.
		return commandArgs.isEmpty()
				? new TargetCommand()
				: new TargetCommand(commandArgs.get(0));
	}
}
