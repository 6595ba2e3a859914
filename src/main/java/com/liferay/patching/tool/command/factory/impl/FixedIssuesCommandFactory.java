/*
 * Makes a HelpCommand for any argument words; the list is neither read nor checked, so an empty
 * list works too.
 */
package com.liferay.patching.tool.command.factory.impl;

import com.liferay.patching.tool.task.HelpCommand;
import com.liferay.patching.tool.task.PatchCommand;
import com.liferay.patching.tool.command.factory.CommandFactory;

import java.util.List;

public final class FixedIssuesCommandFactory implements CommandFactory {
	@Override
	public final PatchCommand createCommand(final List<String> commandArgs) {
		return new HelpCommand();
	}
}
