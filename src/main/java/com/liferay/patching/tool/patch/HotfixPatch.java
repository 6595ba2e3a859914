package com.liferay.patching.tool.patch;

import java.util.HashMap;

/**
 * A patch of type "hotfix".
 */
public final class HotfixPatch extends Patch {

	public HotfixPatch(HashMap<String, Object> data) {
		super(data);
	}

}
