package com.liferay.patching.tool.patch.model;

import java.util.List;

/**
 * An LPKG of a patch, with the jars inside it that the patch changes.
 */
public final class LpkgPatch extends JarPatch {

	public List<JarPatch> jars;

}
