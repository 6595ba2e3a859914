package com.liferay.patching.tool.backup;

/**
 * An entry that a patch added, to be taken out again.
 */
public final class AddedFile {

	public AddedFile(String path) {
		this.path = path;
	}

	public final String path;

}
