package com.liferay.patching.tool.task;

import com.liferay.patching.tool.settings.ToolSettings;

/**
 * Holds the settings that Patcher attaches before execute.
 */
public abstract class AbstractTask implements PatchCommand {

	@Override
	public void setToolSettings(ToolSettings toolSettings) {
		this.toolSettings = toolSettings;
	}

	protected ToolSettings toolSettings;

}
