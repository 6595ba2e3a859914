package com.liferay.patching.tool.backup;

import java.util.Set;

/**
 * The changes to one jar inside an LPKG: zipPath is the jar's name now, targetName the name it
 * goes back to.
 */
public final class FileChange {

	public FileChange(
		String zipPath, String targetName, Set<FileAddition> fileAdditions,
		Set<AddedFile> addedFiles) {

		this.zipPath = zipPath;
		this.targetName = targetName;
		this.fileAdditions = fileAdditions;
		this.addedFiles = addedFiles;
	}

	public final Set<AddedFile> addedFiles;
	public final Set<FileAddition> fileAdditions;
	public final String targetName;
	public final String zipPath;

}
