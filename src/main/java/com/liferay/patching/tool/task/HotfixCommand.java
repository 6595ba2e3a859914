package com.liferay.patching.tool.task;

import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.exception.PatchingCheckedException;
import com.liferay.patching.tool.exception.command.CommandFailureException;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Takes the hotfixes off and keeps the installed fix pack: it installs the installed fix packs
 * alone, and the install takes off what only the hotfixes changed. Without an installed fix pack
 * that is the state before any patch.
 */
public final class HotfixCommand extends AbstractInstallTask {

	@Override
	public void install() {
		patches = availablePatches.stream().filter(
			patch -> Objects.equals("fixpack", patch.getType()) &&
				installedPatchNames.contains(patch.getName())
		).collect(
			Collectors.toCollection(LinkedHashSet::new)
		);

		if (!patches.isEmpty()) {
			installPatches();

			return;
		}

		try {
			ServiceLocator.getHashHandler().revertToGa1(toolSettings);
		}
		catch (PatchingCheckedException patchingCheckedException) {
			throw new CommandFailureException(patchingCheckedException);
		}

		logger.info("Reverting the hotfixes complete!");
	}

	private static Logger logger = LogManager.getLogger(HotfixCommand.class);

}
