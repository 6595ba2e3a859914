package com.liferay.patching.tool.task;

/**
 * Installs the selected patches even when that takes installed patches off.
 */
public final class ForcedCommand extends AbstractInstallTask {

	@Override
	public void install() {
		installPatches();
	}

}
