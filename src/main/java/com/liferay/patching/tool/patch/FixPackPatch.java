package com.liferay.patching.tool.patch;

import java.util.HashMap;

/**
 * A patch of type "fixpack".
 */
public final class FixPackPatch extends Patch {

	public FixPackPatch(HashMap<String, Object> data) {
		super(data);
	}

}
