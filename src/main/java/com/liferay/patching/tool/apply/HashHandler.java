/*
 * Undoes installed patches from the backup and the settings' lists of added files and archives.
 * revertToGa1 reverts everything, then deletes the WEB-INF lists and the backup directory. restore
 * makes four passes in order. It copies backed-up paths back, deletes added paths, rewrites the
 * jars inside LPKGs, and finally deletes added archives. Changes to jars inside LPKGs are not
 * applied as they are met. Both earlier passes collect them into one map, keyed by LPKG and then
 * by the jar's target name, so that each LPKG is opened once. restore also removes each restored
 * path from backup.backupList, so the caller passes a copy of that list.
 */
package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.backup.AddedFile;
import com.liferay.patching.tool.backup.FileAddition;
import com.liferay.patching.tool.backup.FileChange;
import com.liferay.patching.tool.backup.PatchRestorer;
import com.liferay.patching.tool.exception.MessageException;
import com.liferay.patching.tool.exception.PatchingCheckedException;
import com.liferay.patching.tool.index.EntryIndex;
import com.liferay.patching.tool.patch.file.FileRename;
import com.liferay.patching.tool.path.PathResolver;
import com.liferay.patching.tool.path.TokenPathResolver;
import com.liferay.patching.tool.registry.BackupRegistry;
import com.liferay.patching.tool.settings.ToolSettings;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Puts the originals back: every backed-up file and entry is restored and what the patches added
 * is deleted.
 */
public class HashHandler {

	/**
	 * Restores the whole backup, deletes the added files and archives, then drops the WEB-INF
	 * lists and the backup.
	 */
	public void revertToGa1(ToolSettings toolSettings)
		throws PatchingCheckedException {

		BackupRegistry backup = new BackupRegistry(toolSettings);

		try {
			// The backup list is copied because restore removes entries from backup.backupList
			// while it loops over the list it was given.
			restore(
				toolSettings, new TokenPathResolver(toolSettings), backup,
				new ArrayList<>(backup.backupList),
				toolSettings.getNewFiles(null),
				toolSettings.getNewArchives(null));

			// This runs only after restore has returned. restore still reads renames through
			// toolSettings.
			for (String list : WEB_INF_LISTS) {
				Files.deleteIfExists(
					Paths.get(toolSettings.getWebInfoPath(list)));
			}

			// This is reached only when restore succeeded, so a failed revert keeps the backup
			// directory and the lists.
			FileUtils.deleteDirectory(backup.getBackupPath("").toFile());
		}
		catch (IOException | MessageException | URISyntaxException exception) {
			// Files restored before a failure stay restored, and their backup paths are already
			// gone from backup.backupList.
			logger.debug(exception, exception);

			throw new PatchingCheckedException(exception);
		}
	}

	/**
	 * Restores the backed-up token paths and deletes the added ones. Entries of jars inside
	 * LPKGs go through PatchRestorer, and the jars get back the names the renames list records.
	 */
	public void restore(
			ToolSettings toolSettings, PathResolver pathResolver,
			BackupRegistry backup, List<String> backedUpPaths,
			List<String> addedPaths, List<String> addedArchives)
		throws IOException, MessageException, URISyntaxException {

		// The map goes from LPKG token prefix to jar target name to FileChange. Insertion order
		// decides the order in which the LPKGs are rewritten.
		Map<String, Map<String, FileChange>> lpkgChanges = new LinkedHashMap<>();
		List<FileRename> renames = toolSettings.getRenames(null);

		for (String tokenPath : backedUpPaths) {
			Location location = _locate(tokenPath, pathResolver);

			// An entry of a jar inside an LPKG is only recorded here. It is written later, in
			// _restoreLpkg, together with the removals for the same jar.
			if (location.jarInLpkg != null) {
				_fileChange(
					lpkgChanges, location, renames
				).fileAdditions.add(
					new FileAddition(tokenPath, location.entry)
				);

				// This skips the backup-file deletion and the backupList removal below for LPKG
				// entries.
				continue;
			}

			Path backupPath = backup.getBackupPath(tokenPath);

			logger.debug("Restoring " + tokenPath);

			// When entry is null, no shorter prefix is a regular file, so the whole token path is
			// a plain file. Its parent folders may be missing, and Files.copy needs them.
			if (location.entry == null) {
				Files.createDirectories(location.path.getParent());
				Files.copy(
					backupPath, location.path,
					StandardCopyOption.REPLACE_EXISTING);
			}
			else {
				try (FileSystem archive = FileOperations.openJarFileSystem(
						location.path.toString())) {

					Path entry = archive.getPath(location.entry);

					if (entry.getParent() != null) {
						// Inside the archive the entry's folders must exist before the copy. A
						// top-level entry has no parent.
						Files.createDirectories(entry.getParent());
					}

					Files.copy(
						backupPath, entry, StandardCopyOption.REPLACE_EXISTING);
				}
			}

			// The backup file and its list entry are dropped only after the copy succeeded, so a
			// failed copy leaves both in place.
			Files.delete(backupPath);

			backup.backupList.remove(tokenPath);
		}

		for (String tokenPath : addedPaths) {
			Location location = _locate(tokenPath, pathResolver);

			logger.debug("Removing " + tokenPath);

			if (location.jarInLpkg != null) {
				_fileChange(
					lpkgChanges, location, renames
				).addedFiles.add(
					new AddedFile(location.entry)
				);
			}
			else if (location.entry == null) {
				// deleteIfExists does not throw when the file is already gone.
				Files.deleteIfExists(location.path);
			}
			else {
				try (FileSystem archive = FileOperations.openJarFileSystem(
						location.path.toString())) {

					FileOperations.deleteBinary(archive, location.entry);
				}
			}
		}

		// Each LPKG is processed only after both passes have filled the map.
		for (Map.Entry<String, Map<String, FileChange>> lpkgChange :
				lpkgChanges.entrySet()) {

			_restoreLpkg(
				pathResolver, backup, lpkgChange.getKey(),
				lpkgChange.getValue());
		}

		// Archives are deleted last. The passes above resolve paths through archives that may
		// still be among these.
		for (String tokenPath : addedArchives) {
			logger.debug("Removing " + tokenPath);

			FileOperations.deleteFile(tokenPath, pathResolver);
		}
	}

	/**
	 * Returns the FileChange that collects entries for this jar, creating it on first use. Renames
	 * are matched against "lpkg/jar". When several renames match, the last one in the list wins.
	 */
	private static FileChange _fileChange(
		Map<String, Map<String, FileChange>> lpkgChanges, Location location,
		List<FileRename> renames) {

		String lpkgJar = location.lpkg + "/" + location.jarInLpkg;

		// A renamed jar is recorded as its name now (oldPath) and its earlier name (newPath).

		String zipPath = location.jarInLpkg;
		String targetName = location.jarInLpkg;

		for (FileRename rename : renames) {
			// Example: a rename has oldPath "A.lpkg/b-2.jar" and newPath "A.lpkg/b-1.jar". A token
			// path naming b-1.jar takes zipPath "b-2.jar" here, and one naming b-2.jar takes
			// targetName "b-1.jar" below. Both end up under key "b-1.jar" with zipPath "b-2.jar".
			if (rename.newPath.equals(lpkgJar)) {
				zipPath = Paths.get(rename.oldPath).getFileName().toString();
			}
			else if (rename.oldPath.equals(lpkgJar)) {
				targetName = Paths.get(rename.newPath).getFileName().toString();
			}
		}

		// Lambdas capture only effectively final locals.
		String finalZipPath = zipPath;
		String finalTargetName = targetName;

		// The zipPath and targetName of the first caller fix the FileChange; later calls for the
		// same key reuse it unchanged.
		return lpkgChanges.computeIfAbsent(
			location.lpkg, key -> new LinkedHashMap<>()
		).computeIfAbsent(
			finalTargetName,
			key -> new FileChange(
				finalZipPath, finalTargetName, new HashSet<>(),
				new LinkedHashSet<>())
		);
	}

	/**
	 * Splits a token path at the first part that is an existing file: a file of its own, an
	 * entry of an archive, or an entry of a jar inside an LPKG.
	 */
	private static Location _locate(String tokenPath, PathResolver pathResolver)
		throws MessageException {

		// Example: "T/lib/x.jar/com/A.class". The prefix "T/lib" is a folder and is skipped.
		// "T/lib/x.jar" is a regular file, so entry becomes "com/A.class". The loop starts at two
		// parts, so the leading token is never tested alone. It stops before the last part, so the
		// full path is never treated as an archive.
		String[] parts = tokenPath.split("/");

		for (int i = 2; i < parts.length; i++) {
			String prefix = String.join("/", List.of(parts).subList(0, i));

			Path path = Paths.get(pathResolver.resolve(prefix));

			// Folders and missing paths fail this check. A token path whose archive is missing
			// therefore falls through to the plain-file case.
			if (!Files.isRegularFile(path)) {
				continue;
			}

			Location location = new Location();

			location.path = path;

			String rest = tokenPath.substring(prefix.length() + 1);

			// Example: prefix "T/a.lpkg" with rest "b.jar/META-INF/x" gives jarInLpkg "b.jar" and
			// entry "META-INF/x". When rest has no slash, it is an ordinary entry of the LPKG
			// itself.
			if (prefix.endsWith(".lpkg") && rest.contains("/")) {
				location.lpkg = prefix;
				location.jarInLpkg = rest.substring(0, rest.indexOf('/'));
				location.entry = rest.substring(rest.indexOf('/') + 1);
			}
			else {
				location.entry = rest;
			}

			return location;
		}

		// No prefix is a regular file, so the token path resolves as a plain file with entry null.
		Location location = new Location();

		location.path = Paths.get(pathResolver.resolve(tokenPath));

		return location;
	}

	private static void _restoreLpkg(
			PathResolver pathResolver, BackupRegistry backup, String lpkg,
			Map<String, FileChange> fileChanges)
		throws IOException, MessageException, URISyntaxException {

		String lpkgPath = pathResolver.resolve(lpkg);

		PatchRestorer patchRestorer = new PatchRestorer(lpkg, pathResolver);

		// Fresh lists are used for each LPKG, so nothing carries over between LPKGs.
		patchRestorer.addedNames = new ArrayList<>();
		patchRestorer.patchEntries = new LinkedHashSet<>();

		EntryIndex entryIndex = new EntryIndex();

		try (FileSystem lpkgFileSystem = FileOperations.openJarFileSystem(
				lpkgPath)) {

			for (FileChange fileChange : fileChanges.values()) {
				// Only FileChanges whose jar exists under its present name in the LPKG are passed
				// on. Any other FileChange is dropped.
				if (Files.exists(lpkgFileSystem.getPath(fileChange.zipPath))) {
					patchRestorer.patchEntries.add(fileChange);
				}
			}

			patchRestorer.restoreEntries(
				backup, entryIndex, true, lpkgPath, lpkgFileSystem);

			// The renames are keyed by the resolved LPKG path, not by the token path. When none
			// are recorded, the set is empty and nothing moves.
			for (FileRename rename : entryIndex.entriesByKey.getOrDefault(
					lpkgPath, Set.of())) {

				if (!Objects.equals(rename.oldPath, rename.newPath)) {
					Files.move(
						lpkgFileSystem.getPath(rename.oldPath),
						lpkgFileSystem.getPath(rename.newPath));
				}
			}
		}
	}

	/**
	 * These file names are resolved through getWebInfoPath and deleted by revertToGa1.
	 */
	private static final String[] WEB_INF_LISTS = {
		"checksums.json", "new_archives.json", "new_files.json", "renames.json"
	};

	private static Logger logger = LogManager.getLogger(HashHandler.class);

	/**
	 * path is the file found on disk. entry stays null for a plain file. lpkg and jarInLpkg are
	 * set only for entries of a jar inside an LPKG.
	 */
	private static class Location {

		private String entry;
		private String jarInLpkg;
		private String lpkg;
		private Path path;

	}

}
