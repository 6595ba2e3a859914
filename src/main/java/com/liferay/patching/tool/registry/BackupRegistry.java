package com.liferay.patching.tool.registry;

import com.liferay.patching.tool.backupinfo.model.BackupEntry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The originals of what patches changed, kept below the portal's WEB-INF/patching-backup.
 */
public class BackupRegistry {

	public boolean differs(Path target, Path tokenPath) {
		throw new UnsupportedOperationException();
	}

	public Entries entries() {
		throw new UnsupportedOperationException();
	}

	public Path getBackupPath(String name) {
		throw new UnsupportedOperationException();
	}

	public Path locate(String entryFile) {
		throw new UnsupportedOperationException();
	}

	public Path pathFor(String entryFile, String entry) {
		throw new UnsupportedOperationException();
	}

	public interface Entries {

		List<BackupEntry> list();

	}

	public final List<String> backupList = new ArrayList<>();

}
