package com.liferay.patching.tool.backup;

/**
 * An entry to write: name is where its content comes from, getName() the entry it becomes.
 */
public final class FileAddition {

	public FileAddition(String name, String entryName) {
		this.name = name;
		_entryName = entryName;
	}

	public String getName() {
		return _entryName;
	}

	public final String name;

	private final String _entryName;

}
