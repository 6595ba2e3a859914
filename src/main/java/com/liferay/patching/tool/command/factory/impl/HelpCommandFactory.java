/*
 * Builds the help command from the argument words: a NoArgumentCommand when there are none,
 * otherwise a SingleArgumentCommand holding the first word.
 */
package com.liferay.patching.tool.command.factory.impl;

import com.liferay.patching.tool.task.NoArgumentCommand;
import com.liferay.patching.tool.task.PatchCommand;
import com.liferay.patching.tool.task.SingleArgumentCommand;
import com.liferay.patching.tool.command.factory.CommandFactory;

import java.util.List;

public final class HelpCommandFactory implements CommandFactory {
	@Override
	public final PatchCommand createCommand(final List<String> commandArgs) {
		// Any words after the first are not passed on.
		return commandArgs.isEmpty()
				? new NoArgumentCommand()
				: new SingleArgumentCommand(commandArgs.get(0));
	}
}
