package com.liferay.patching.tool.backupinfo.model;

import java.util.List;

/**
 * A jar inside an LPKG, by its name there, with its backed-up entries.
 */
public final class BackupFile {

	public BackupFile(String name, List<String> entries) {
		this.name = name;
		this.entries = entries;
	}

	public final List<String> entries;
	public final String name;

}
