package com.liferay.patching.tool.backupinfo.model;

import java.util.List;

/**
 * A backed-up LPKG, by its token path, with the jars inside it that have backed-up entries.
 */
public final class BackupEntry {

	public BackupEntry(String name, List<BackupFile> files) {
		this.name = name;
		this.files = files;
	}

	public final List<BackupFile> files;
	public final String name;

}
