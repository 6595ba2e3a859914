package com.liferay.patching.tool.task;

import com.liferay.patching.tool.patch.Patch;

import java.util.List;
import java.util.Set;

/**
 * Base of the commands that install patches.
 */
public abstract class AbstractInstallTask extends AbstractTask {

	@Override
	public void execute() {
		throw new UnsupportedOperationException("install is not available yet");
	}

	public abstract void install();

	protected void installPatches() {
		throw new UnsupportedOperationException("install is not available yet");
	}

	protected List<String> installedPatchNames;
	protected Set<Patch> patches;
	protected List<String> revertPatchNames;

}
