package com.liferay.patching.tool.task;

import com.liferay.patching.tool.settings.ToolSettings;

/**
 * A command the tool runs, made by a CommandFactory.
 */
public interface PatchCommand {

	void execute();

	void setToolSettings(ToolSettings toolSettings);

}
