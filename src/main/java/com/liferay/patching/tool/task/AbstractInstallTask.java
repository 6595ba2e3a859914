/*
 * Installs patches in a fixed order of steps shared by the install commands. execute loads the
 * portal's info, asks the package handler which loaded patches are available, selects among them
 * against the installed patch names, and finds the fixed issues no selected patch holds, then
 * calls the subclass's install. The fields it sets are the state that install and installPatches
 * read, so execute must run first; a subclass may replace patches before calling installPatches.
 * installPatches verifies every patch, wraps _applyPatches in a temporary backup, and
 * _applyPatches applies each patch, restores what the earlier install left behind and rewrites the
 * record files.
 */
package com.liferay.patching.tool.task;

import com.liferay.patching.tool.apply.FileOperations;
import com.liferay.patching.tool.apply.PackageHandler;
import com.liferay.patching.tool.apply.PatchApplier;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.apply.TempBackup;
import com.liferay.patching.tool.checksum.ChecksumVerifier;
import com.liferay.patching.tool.exception.command.CommandFailureException;
import com.liferay.patching.tool.exception.wrapper.DefaultWrapperException;
import com.liferay.patching.tool.command.portal.PortalVersionLoader;
import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.patch.file.FileChecksum;
import com.liferay.patching.tool.patch.file.FileRename;
import com.liferay.patching.tool.path.TokenPathResolver;
import com.liferay.patching.tool.registry.BackupRegistry;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the commands that install patches: execute selects the patches, install decides and
 * installPatches applies them.
 */
public abstract class AbstractInstallTask extends AbstractTask {

	@Override
	public void execute() {
		// The loaded info supplies both the installed patch names and the fixed issues used below.
		PatchInfo productInfo = PortalVersionLoader.loadPortalInfo(toolSettings);

		// Copied into a new list so later changes leave productInfo's list untouched.
		installedPatchNames = new ArrayList<>(productInfo.installedPatches);

		availablePatches = ServiceLocator.getPackageHandler().getAvailablePatches(
			toolSettings.patchLoader.loadPatches(toolSettings));

		patches = PackageHandler.getSelectedPatches(
			availablePatches, installedPatchNames);

		revertPatchNames = ServiceLocator.getPackageHandler().getUnavailableFixes(
			productInfo.fixedIssues, patches);

		// Every field the subclass needs is set at this point.
		install();
	}

	public abstract void install();

	/**
	 * Verifies the patches, then applies them with a temporary backup of the portal's folders
	 * that is restored when anything fails.
	 */
	protected void installPatches() {
		// All patches are verified before any file is touched, so a failing patch stops the
		// command before the backup is taken.
		for (Patch patch : patches) {
			logger.debug("Verifying " + patch.getName());

			toolSettings.patchLoader.verifier.verify(patch, patch.getName());
		}

		TempBackup tempBackup = ServiceLocator.getTempBackup();

		// Taken before applying so that restore can put the portal's folders back after a partial
		// install.
		tempBackup.backup(toolSettings);

		try {
			_applyPatches();
		}
		catch (Exception exception) {
			logger.error("Installing the patches has failed: " + exception);
			logger.debug(exception, exception);

			// The folders are restored before the failure is reported; the original exception is
			// only logged.
			tempBackup.restore(toolSettings);

			throw new CommandFailureException(new DefaultWrapperException());
		}
		finally {
			// Runs after success and failure alike.
			tempBackup.cleanup();
		}

		logger.info(
			"Installed patches: " +
				patches.stream().map(
					Patch::getName
				).collect(
					Collectors.joining(", ")
				));
	}

	/**
	 * What the earlier install changed or added and this one does not is left in
	 * destinationPaths, newFiles and oldArchives; it is restored or deleted at the end.
	 */
	@SneakyThrows
	private void _applyPatches() {
		TokenPathResolver pathResolver = new TokenPathResolver(toolSettings);
		BackupRegistry backup = new BackupRegistry(toolSettings);
		PatchApplier patchApplier = ServiceLocator.getPatchApplier();

		// Copied because backupList grows while this install backs up targets; the copy starts as
		// the token paths earlier installs backed up, and each path this install touches again is
		// removed.
		List<String> destinationPaths = new ArrayList<>(backup.backupList);
		// Starts as the files the earlier install added; a file this install adds again is removed
		// from it.
		List<String> newFiles = toolSettings.getNewFiles(null);
		List<String> oldArchives = toolSettings.getNewArchives(null);
		List<FileRename> oldRenames = toolSettings.getRenames(null);
		List<FileChecksum> installedChecksums = toolSettings.getChecksums();

		Map<String, String> checksums = new LinkedHashMap<>();
		Set<String> allNewFiles = new LinkedHashSet<>();
		Set<String> allNewArchives = new LinkedHashSet<>();
		Set<FileRename> renames = new LinkedHashSet<>();

		for (Patch patch : patches) {
			logger.info("Installing " + patch.getName());

			ChecksumVerifier checksumVerifier = new ChecksumVerifier(
				installedChecksums, patch.getChecksumEntries());

			// The patch archive's file system is closed after each patch.
			try (FileSystem patchFileSystem = FileOperations.openJarFileSystem(
					patch.getLocation())) {

				patchApplier.patchJars(
					patchFileSystem, backup, patch.getJarFiles(), newFiles,
					destinationPaths, checksumVerifier, pathResolver);
				patchApplier.patchLpkgs(
					patchFileSystem, backup, patch.getLpkgFiles(), newFiles,
					destinationPaths, oldRenames, checksumVerifier,
					pathResolver);

				for (String path : patch.getOtherFiles("added")) {
					FileOperations.extractBinary(
						patchFileSystem, path, pathResolver);

					// A file this patch adds again is no longer a leftover, so it is not deleted
					// at the end.
					newFiles.remove(path);
				}

				for (String path : patch.getOtherFiles("modified")) {
					FileOperations.extractBinaryIfDiffers(
						patchFileSystem, path, backup, pathResolver);

					// The path is changed by this install, so the end step does not restore it
					// from the backup.
					destinationPaths.remove(path);
				}

				for (String path : patch.getOtherFiles("removed")) {
					FileOperations.deleteFileIfDiffers(
						backup, path, pathResolver);

					destinationPaths.remove(path);
				}
			}

			// A file named by two patches keeps the checksum of the later one.
			for (FileChecksum fileChecksum : patch.getChecksumEntries()) {
				checksums.put(
					fileChecksum.getFileName(), fileChecksum.getChecksum());
			}

			allNewFiles.addAll(patch.getNewFiles());
			allNewArchives.addAll(patch.getNewArchives());
			renames.addAll(patch.getRenames());
		}

		// Only the archives the earlier install added and no patch of this install adds stay for
		// restore.
		oldArchives.removeAll(allNewArchives);

		// Gets the leftovers: backed-up paths, added files and archives that this install did not
		// touch.
		ServiceLocator.getHashHandler().restore(
			toolSettings, pathResolver, backup, destinationPaths, newFiles,
			oldArchives);

		// Each record file is rebuilt from this install's patches alone, replacing what the
		// earlier install wrote.
		_writeList("checksums.json", new JSONObject(checksums));
		_writeList("new_files.json", new JSONArray(allNewFiles));
		_writeList("new_archives.json", new JSONArray(allNewArchives));
		// Each rename is written as an object with "old" and "new" keys.
		_writeList(
			"renames.json",
			new JSONArray(
				renames.stream().map(
					rename -> new JSONObject().put(
						"old", rename.oldPath
					).put(
						"new", rename.newPath
					)
				).collect(
					Collectors.toList()
				)));

		ServiceLocator.getManifestHandler().writeManifest(
			toolSettings, backup, patches);
	}

	@SneakyThrows
	private void _writeList(String name, Object json) {
		// Files.writeString creates the file or truncates an existing one.
		Files.writeString(
			Paths.get(toolSettings.getWebInfoPath(name)), json.toString());
	}

	private static Logger logger = LogManager.getLogger(
		AbstractInstallTask.class);

	/**
	 * The patches that are not built for another product version.
	 */
	protected Set<Patch> availablePatches;

	protected List<String> installedPatchNames;
	/**
	 * The patches to install; execute selects them, and install may replace them.
	 */
	protected Set<Patch> patches;

	/**
	 * The product's fixed issues that none of the selected patches holds.
	 */
	protected List<String> revertPatchNames;

}
