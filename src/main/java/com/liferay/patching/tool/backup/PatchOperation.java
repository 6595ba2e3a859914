package com.liferay.patching.tool.backup;

import com.liferay.patching.tool.apply.FileOperations;
import com.liferay.patching.tool.registry.BackupRegistry;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rewrites jars inside an LPKG: add collects the changes of one jar, flush writes them.
 */
public final class PatchOperation {

	public PatchOperation(
		FileSystem lpkgFileSystem, FileSystem patchFileSystem,
		BackupRegistry backup, List<String> destinationPaths) {

		_lpkgFileSystem = lpkgFileSystem;
		_patchFileSystem = patchFileSystem;
		_backup = backup;
		_destinationPaths = destinationPaths;
	}

	/**
	 * @param destination the jar's name in the LPKG now
	 * @param target the name the jar is stored under
	 * @param additions new entries, read from the patch
	 * @param removals entries to take out
	 * @param replacements changed entries, read from the patch
	 * @param backupNames the token path each replaced or removed entry is backed up under
	 */
	public void add(
		String destination, String target, Set<FileAddition> additions,
		Set<AddedFile> removals, Set<FileAddition> replacements,
		Map<String, String> backupNames) {

		_pending.add(
			() -> _rewrite(
				destination, target, additions, removals, replacements,
				backupNames));
	}

	public void flush() {
		for (Runnable jarRewrite : _pending) {
			jarRewrite.run();
		}

		_pending.clear();
	}

	/**
	 * The jar is rewritten in a temporary copy opened as a zip file system, then stored in the
	 * LPKG.
	 */
	@SneakyThrows
	private void _rewrite(
		String destination, String target, Set<FileAddition> additions,
		Set<AddedFile> removals, Set<FileAddition> replacements,
		Map<String, String> backupNames) {

		logger.debug("Patching " + destination + " as " + target);

		Path source = _lpkgFileSystem.getPath(destination);
		Path temp = Files.createTempFile("patch-operation", ".jar");

		if (Files.exists(source)) {
			Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
		}
		else {
			Files.delete(temp);
		}

		try (FileSystem jarFileSystem = FileOperations.openJarFileSystem(
				temp.toString())) {

			for (AddedFile removal : removals) {
				Path entry = jarFileSystem.getPath(removal.path);

				_backup(entry, backupNames.get(removal.path));

				Files.deleteIfExists(entry);
			}

			for (FileAddition replacement : replacements) {
				Path entry = jarFileSystem.getPath(replacement.getName());

				_backup(entry, backupNames.get(replacement.getName()));

				_copy(replacement, entry);
			}

			for (FileAddition addition : additions) {
				_copy(addition, jarFileSystem.getPath(addition.getName()));
			}
		}

		Files.copy(
			temp, _lpkgFileSystem.getPath(target),
			StandardCopyOption.REPLACE_EXISTING);
		Files.delete(temp);

		if (!destination.equals(target)) {
			Files.deleteIfExists(source);
		}
	}

	private void _backup(Path entry, String backupName) throws IOException {
		if (backupName != null) {
			_backup.differs(entry, Paths.get(backupName));

			_destinationPaths.remove(backupName);
		}
	}

	private void _copy(FileAddition fileAddition, Path entry)
		throws IOException {

		if (entry.getParent() != null) {
			Files.createDirectories(entry.getParent());
		}

		Files.copy(
			_patchFileSystem.getPath(fileAddition.name), entry,
			StandardCopyOption.REPLACE_EXISTING);
	}

	private static Logger logger = LogManager.getLogger(PatchOperation.class);

	private final BackupRegistry _backup;
	private final List<String> _destinationPaths;
	private final FileSystem _lpkgFileSystem;
	private final FileSystem _patchFileSystem;
	private final List<Runnable> _pending = new ArrayList<>();

}
