/*
 * A single operation that turns a list of command arguments into a PatchCommand to run.
 */
package com.liferay.patching.tool.command.factory;

import com.liferay.patching.tool.task.PatchCommand;

import java.util.List;

public interface CommandFactory {
	PatchCommand createCommand(final List<String> commandArgs);
}
