package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.h.PatchingCheckedException;
import com.liferay.patching.tool.settings.ToolSettings;

/**
 * Brings the portal back to the state before any patch.
 */
public class HashHandler {

	public void revertToGa1(ToolSettings toolSettings)
		throws PatchingCheckedException {

		throw new PatchingCheckedException("revert is not available yet");
	}

}
