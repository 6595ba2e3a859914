package com.liferay.patching.tool.backup;

import com.liferay.patching.tool.registry.BackupRegistry;

import java.nio.file.FileSystem;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites one jar inside an LPKG.
 */
public final class PatchOperation {

	public PatchOperation(
		FileSystem lpkgFileSystem, FileSystem patchFileSystem,
		BackupRegistry backup, List<String> destinationPaths) {
	}

	public void add(
		String destination, String target, Set<FileAddition> additions,
		Set<AddedFile> removals, Set<FileAddition> replacements,
		Map<String, String> backupNames) {

		throw new UnsupportedOperationException();
	}

	public void flush() {
		throw new UnsupportedOperationException();
	}

}
