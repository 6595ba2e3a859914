package com.liferay.patching.tool.task;

/**
 * Takes the hotfixes off and keeps the installed fix pack: it installs the installed fix packs
 * alone.
 */
public final class HotfixCommand extends AbstractInstallTask {

	@Override
	public void install() {
		installPatches();
	}

}
