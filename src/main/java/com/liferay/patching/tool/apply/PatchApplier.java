/*
 * Applies a patch archive to JAR and LPKG archives on disk by opening each target as a zip file
 * system and copying entries from the patch file system into it. Both public methods walk a list
 * of patch descriptors and branch on the action string: "added", "removed", or anything else,
 * which is treated as an update of an existing archive. As each entry is handled, its path key is
 * dropped from the caller-owned newFiles and destinationPaths lists, so both lists shrink as the
 * methods run. For nested JARs inside an LPKG, the LPKG method hands the work to PatchOperation,
 * calling add and then flush once per JAR. A removed nested JAR that has a backup entry is first
 * restored and reverted through PatchRestorer, and only then deleted.
 */
package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.backup.AddedFile;
import com.liferay.patching.tool.backup.FileAddition;
import com.liferay.patching.tool.backup.FileChange;
import com.liferay.patching.tool.backup.PatchOperation;
import com.liferay.patching.tool.backup.PatchRestorer;
import com.liferay.patching.tool.backupinfo.model.BackupEntry;
import com.liferay.patching.tool.backupinfo.model.BackupFile;
import com.liferay.patching.tool.checksum.ChecksumVerifier;
import com.liferay.patching.tool.index.EntryIndex;
import com.liferay.patching.tool.index.FileNameResolver;
import com.liferay.patching.tool.patch.model.JarPatch;
import com.liferay.patching.tool.patch.model.LpkgPatch;
import com.liferay.patching.tool.patch.file.FileRename;
import com.liferay.patching.tool.path.PathResolver;
import com.liferay.patching.tool.registry.BackupRegistry;
import com.liferay.patching.tool.util.MessageBuilder;
import com.liferay.patching.tool.util.StringUtils;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Takes fileCopier from ToolBase; it is used for plain copies into archives, with no before/after
 * comparison against the backup.
 */
public class PatchApplier extends ToolBase {

	/**
	 * Shared by both methods; every progress and per-entry message is logged at debug level.
	 */
	static Logger logger = LogManager.getLogger(PatchApplier.class);

	@SneakyThrows
	public final void patchJars(
		FileSystem patchFileSystem, BackupRegistry backup,
		List<JarPatch> jarPatchList, List<String> newFiles,
		List<String> destinationPaths, ChecksumVerifier checksumVerifier,
		PathResolver pathResolver) {

		// Used only for the progress log; the post-increment makes the first message "1/N".
		int cnt = 1;
		int total = jarPatchList.size();

		logger.debug("Patching " + total + " JAR files");

		for (JarPatch jarPatch : jarPatchList) {
			logger.debug((cnt++) + "/" + total);

			String jarPath = jarPatch.path;

			// The resolved path is only used to open or test the file on disk; every list key
			// below is built from the unresolved jarPath.
			String path = pathResolver.resolve(jarPath);

			logger.debug("Patching " + path);

			/* Handling new JAR files */
			if (Objects.equals("added", jarPatch.action)) {
				// A new JAR is opened through openJarFileSystem and filled entry by entry; in this
				// branch checksumVerifier is never consulted.
				logger.debug(
					"Adding new JAR -  " +
						pathResolver.resolve(jarPath));

				/* Open the target JAR as a file system */
				try (FileSystem newJarFs = FileOperations.openJarFileSystem(
						path)) {

					/* Handling MANIFEST.MF if it's present */
					if (jarPatch.newFiles.stream().noneMatch(
							s -> Objects.equals(s, "META-INF/MANIFEST.MF"))) {

						logger.debug("No MANIFEST.MF found for " + jarPath);

						// Leaves the JAR without any entries and keeps its other new-file keys in
						// newFiles; try-with-resources still closes newJarFs on this continue.
						continue;
					}

					// Yields "jarPath/META-INF/MANIFEST.MF", e.g.
					// "lib/a.jar/META-INF/MANIFEST.MF", which serves as both the source path in
					// the patch archive and the key in newFiles.
					String manifest = resolvePath(
						null, jarPath, "META-INF/MANIFEST.MF");

					/* Getting MANIFEST.MF from the archive of patches and copying it to the future JAR archive */
					this.fileCopier.copyBinaryTo(
						patchFileSystem, newJarFs, manifest,
						"META-INF/MANIFEST.MF");

					logger.debug(
						"Removing " + manifest +
							" from the stored new files list");

					/* Removing MANIFEST.MF from the stored new files list and from the JAR's new files */
					newFiles.remove(manifest);
					// Removing the manifest from the descriptor before the loop below keeps it
					// from being copied a second time; this changes the caller's JarPatch object.
					jarPatch.newFiles.remove("META-INF/MANIFEST.MF");

					/* Handling other new files */
					for (String newFile : jarPatch.newFiles) {
						logger.debug("Adding " + newFile);

						String newPath = resolvePath(null, jarPath, newFile);

						this.fileCopier.copyBinaryTo(
							patchFileSystem, newJarFs, newPath, newFile);

						logger.debug(
							"Removing " + newPath +
								" from the stored new files list");

						newFiles.remove(newPath);
					}
				}

			} // Handling removed JARs

			else if (Objects.equals("removed", jarPatch.action)) {
				logger.debug(
					"Removing - " + pathResolver.resolve(jarPath));

				// Deletes the whole JAR file, using the unresolved path and the resolver; its key
				// is then dropped from destinationPaths whatever the delete did.
				FileOperations.deleteFileIfDiffers(backup, jarPath, pathResolver);

				logger.debug(
					"Removing " + jarPath +
						" from the initial backup list");

				/* Removing file from the list of files backed up before applying the patch */
				destinationPaths.remove(jarPath);
			}

			else if (
					Files.notExists(
						Paths.get(path))) {
				// With no JAR on disk nothing is written, but every key this descriptor would
				// produce is dropped: new files from newFiles, removed and modified files from
				// destinationPaths.
				logger.debug(path + " does not exist!");

				jarPatch.newFiles.forEach(
					s -> newFiles.remove(resolvePath(null, jarPatch.path, s)));
				jarPatch.removedFiles.forEach(
					s -> destinationPaths.remove(
						resolvePath(null, jarPatch.path, s)));
				jarPatch.modifiedFiles.forEach(
					s -> destinationPaths.remove(
						resolvePath(null, jarPatch.path, s)));
			}
			else {
				// Update order inside the open JAR is: new entries, then removed entries, then the
				// manifest, then the other modified entries.
				try (FileSystem jarFs = FileOperations.openJarFileSystem(
						path)) {

					/* Handling new files */
					for (String newFile : jarPatch.newFiles) {
						String filePath = resolvePath(null, jarPath, newFile);

						// The copy runs only when verify returns true; either way the key leaves
						// newFiles, so a skipped file is not handled again later.
						if (checksumVerifier.verify(filePath)) {
							logger.debug("Adding new file - " + newFile);

							this.fileCopier.copyBinaryTo(
								patchFileSystem, jarFs, filePath, newFile);
						}
						else {
							logger.debug("Checksum mathched for " + newFile);
						}

						logger.debug(
							"Removing " + filePath +
								" from the stored new files list");

						newFiles.remove(filePath);
					}

					/* Handling removed files */
					for (String removedFile : jarPatch.removedFiles) {
						String filePath = resolvePath(
							null, jarPatch.path, removedFile);

						logger.debug("Removing " + removedFile);

						// The key leaves destinationPaths only when deleteBinaryIfDiffers returns
						// false; on true it stays in the list.
						if (!FileOperations.deleteBinaryIfDiffers(
								jarFs, filePath, removedFile, backup)) {

							logger.debug(
								"Removing " + filePath +
									" from the initial backup list");

							destinationPaths.remove(filePath);
						}
					}

					/* Overwriting MANIFEST.MF if it's among the modified files */
					boolean updateManifest = hasManifest(jarPatch.modifiedFiles);

					// The manifest goes through rewriteBinaryText instead of copyBinaryIfDiffers,
					// and is then taken out of modifiedFiles so the loop below does not overwrite
					// it again; its destinationPaths key is dropped even when verify fails.
					if (updateManifest) {
						String manifest = resolvePath(
							null, jarPath, "META-INF/MANIFEST.MF");

						if (checksumVerifier.verify(manifest)) {
							logger.debug("Overwriting META-INF/MANIFEST.MF");

							FileOperations.rewriteBinaryText(
								patchFileSystem, jarFs, manifest,
								"META-INF/MANIFEST.MF", backup);
						}

						destinationPaths.remove(manifest);
						jarPatch.modifiedFiles.remove("META-INF/MANIFEST.MF");
					}

					/* Overwriting other files */
					for (String otherFile : jarPatch.modifiedFiles) {
						String otherFilePath = resolvePath(
							null, jarPatch.path, otherFile);

						// Same gating as for new files: overwrite only on true from verify, with
						// the key removed from destinationPaths in both cases.
						if (checksumVerifier.verify(otherFilePath)) {
							logger.debug("Overwriting " + otherFile);

							FileOperations.copyBinaryIfDiffers(
								patchFileSystem, jarFs, otherFilePath,
								otherFile, backup);
						}
						else {
							logger.debug("Checksum mathched for " + otherFile);
						}

						logger.debug(
							"Removing " + otherFilePath +
								" from the initial backup list");

						destinationPaths.remove(otherFilePath);
					}
				}
				catch (Exception exception) {
					// try-with-resources has already closed jarFs when this runs; the exception is
					// logged and rethrown unchanged, so later descriptors in the list are not
					// processed.
					logger.debug(exception, exception);

					throw exception;
				}
			}
		}
	}

	/**
	 * Handles each LPKG by action: a removed LPKG is deleted as one file, an added LPKG gets
	 * top-level entries plus new files for its nested JARs, and an updated LPKG gets top-level
	 * new, removed and modified entries plus per-JAR handling. Nested JAR names go through
	 * FileNameResolver with renames. Unlike patchJars, LPKG-level keys are built with the LPKG
	 * path as resolvePath's first argument.
	 */
	@SneakyThrows
	public final void patchLpkgs(
		FileSystem patchFileSystem, BackupRegistry backup,
		List<LpkgPatch> lpkgPatches, List<String> newFiles,
		List<String> destinationPaths, List<FileRename> renames,
		ChecksumVerifier checksumVerifier, PathResolver pathResolver) {

		/* Patching LPKG */
		int cnt = 1;
		int total = lpkgPatches.size();

		logger.debug("Patching " + total + " LPKG files");

		for (LpkgPatch lpkgPatch : lpkgPatches) {
			logger.debug((cnt++) + "/" + total);

			String lpkgPath = lpkgPatch.path;

			String path = pathResolver.resolve(lpkgPath);

			logger.debug("Patching " + path);

			String action = lpkgPatch.action;

			// Mirrors the removed-JAR branch: whole-file delete, then the LPKG's own key leaves
			// destinationPaths.
			if (Objects.equals("removed", action)) {
				logger.debug("Removing " + path);

				FileOperations.deleteFileIfDiffers(
					backup, lpkgPath, pathResolver);

				destinationPaths.remove(lpkgPath);

				// Removing LPKG from the lists
			}
			else if (Objects.equals("added", action)) {
				// For a new LPKG, only new files are applied, both for top-level entries and for
				// nested JARs; removed and modified lists are not read in this branch.
				try (FileSystem lpkgFileSystem =
						FileOperations.openJarFileSystem(path)) {

					logger.debug("This is a new LPKG - " + lpkgPath);

					for (String newFile : lpkgPatch.newFiles) {
						// Gives "lpkgPath/newFile", e.g. "x.lpkg/readme.txt".
						String filePath = resolvePath(
							lpkgPatch.path, null, newFile);

						if (checksumVerifier.verify(filePath)) {
							logger.debug("Adding " + newFile);

							this.fileCopier.copyBinaryTo(
								patchFileSystem, lpkgFileSystem, filePath,
								newFile);
						}
						else {
							logger.debug(
								"Checksum matched for " + filePath);
						}

						logger.debug(
							"Removing " + filePath +
								" from the stored new files list");

						newFiles.remove(filePath);
					}

					// Handling JARs
					List<JarPatch> jars = lpkgPatch.jars;

					// One PatchOperation per LPKG shares the open lpkgFileSystem and the caller's
					// destinationPaths; each JAR is added and then flushed before the next one is
					// built.
					PatchOperation patchOperation = new PatchOperation(
						lpkgFileSystem, patchFileSystem, backup,
						destinationPaths);

					for (JarPatch jarPatch : jars) {
						logger.debug("New JAR detected - " + jarPatch.path);

						// jar is the name inside the LPKG and jarTarget its path from the patch.
						// The resolver picks the destination from these and renames.
						String jar = lpkgPath + "/" + jarPatch.name;
						String jarTarget = lpkgPath + "/" + jarPatch.path;

						FileNameResolver fileNameResolver = new FileNameResolver(
							jar, jarTarget, renames);

						// The resolved destination becomes the middle part of each checksum and
						// newFiles key below.
						String jarDestination = fileNameResolver.resolveFileName();

						Map<String, String> oldPathMap = new HashMap<>();

						Set<FileAddition> fileAdditions = new HashSet<>();
						Set<FileAddition> otherFiles = new HashSet<>();

						for (String newFile : jarPatch.newFiles) {
							String filePath = resolvePath(
								lpkgPatch.path, jarDestination, newFile);
							// The source path inside the patch archive, e.g.
							// "binaries/x.lpkg/a-2.jar/b.class", is keyed by the descriptor path
							// rather than by the resolved destination.
							String backupPath =
								patchFileSystem.getPath(
									"binaries", lpkgPath, jarPatch.path,
									newFile)
									.toString();

							// A file that fails verify is not added and not logged, but its key
							// still leaves newFiles.
							if (checksumVerifier.verify(filePath)) {
								logger.debug(newFile + " will be added");

								FileAddition fileAddition =
									new FileAddition(
										backupPath, newFile);

								fileAdditions.add(fileAddition);

							}

							logger.debug(
								"Removing " + filePath +
									" from the stored new files list");

							newFiles.remove(filePath);
						}

						// Only additions are passed for a new LPKG; the removal set is empty, and
						// otherFiles and oldPathMap stay empty.
						patchOperation.add(
							jarDestination, jarPatch.path, fileAdditions,
							Collections.emptySet(), otherFiles, oldPathMap);

						patchOperation.flush();
					}
				}
				catch (Exception exception) {
					logger.debug(exception, exception);

					throw exception;
				}
			}
			else {
				// Existing LPKG: top-level entries use the same gating and list bookkeeping as
				// patchJars, then each nested JAR is handled by its own action.
				try (FileSystem lpkgFileSystem =
						FileOperations.openJarFileSystem(path)) {

					for (String newFile : lpkgPatch.newFiles) {
						String filePath = resolvePath(
							lpkgPatch.path, null, newFile);

						if (checksumVerifier.verify(filePath)) {
							logger.debug("Adding " + newFile);

							this.fileCopier.copyBinaryTo(
								patchFileSystem, lpkgFileSystem, filePath,
								newFile);
						}
						else {
							logger.debug(
								"Checksum matched for " + filePath);
						}

						logger.debug(
							"Removing " + filePath +
								" from the stored new files list");

						newFiles.remove(filePath);
					}

					for (String removedFile : lpkgPatch.removedFiles) {
						String filePath = resolvePath(
							lpkgPatch.path, null, removedFile);

						logger.debug("Removing " + removedFile);

						// As in patchJars, the destinationPaths key is dropped only when
						// deleteBinaryIfDiffers returns false.
						if (!FileOperations.deleteBinaryIfDiffers(
								lpkgFileSystem, filePath, removedFile,
								backup)) {

							logger.debug(
								"Removing " + filePath +
									" from the initial backup list");

							destinationPaths.remove(filePath);
						}
					}

					for (String modifiedFile : lpkgPatch.modifiedFiles) {
						String filePath = resolvePath(
							lpkgPatch.path, null, modifiedFile);

						logger.debug("Overwriting " + modifiedFile);

						if (checksumVerifier.verify(filePath)) {

							FileOperations.copyBinaryIfDiffers(
								patchFileSystem, lpkgFileSystem, filePath,
								modifiedFile, backup);
						}
						else {
							logger.debug(
								"Checksum matched for " + filePath);
						}

						logger.debug(
							"Removing " + filePath +
								" from the initial backup list");

						destinationPaths.remove(filePath);
					}

					List<JarPatch> jars = lpkgPatch.jars;

					// Shared by every nested JAR of this LPKG that is neither removed nor skipped.
					PatchOperation patchOperation = new PatchOperation(
						lpkgFileSystem, patchFileSystem, backup,
						destinationPaths);

					for (JarPatch jarPatch : jars) {

						if (Objects.equals(
								"removed", jarPatch.action)) {

							String jarName = jarPatch.name;
							String removedPath = jarPatch.path;

							// removedJarPath is built from the name inside the LPKG and removedJar
							// from the descriptor path, e.g. "x.lpkg/a-1.jar" and
							// "x.lpkg/a-2.jar"; the resolver picks one destination from them and
							// the renames.
							String removedJarPath =
								lpkgPatch.path +
									"/" + jarName;
							String removedJar = lpkgPatch.path +
								"/" + removedPath;

							FileNameResolver fileNameResolver =
								new FileNameResolver(
									removedJarPath, removedJar,
									renames);

							String removedDestination = fileNameResolver.resolveFileName();

							// Takes the first backup entry whose name equals the LPKG path; with
							// no such entry, both log lines are skipped and the JAR goes straight
							// to deletion below.
							Optional<BackupEntry> match =
								backup.entries().list().stream().filter(
									entry -> entry.name.equals(
										lpkgPatch.path)).findFirst();

							if (match.isPresent()) {

								BackupEntry entry = match.get();

								logger.debug(
									"Found " + entry.name);

								logger.debug(
									jarName + " has been removed from " + entry.name);

								// The JAR is matched by its name inside the LPKG, not by the
								// resolved destination.
								Optional<BackupFile> backupFileOpt = entry.files.stream().filter(
									file -> file.name.equals(jarName)).findFirst();

								if (backupFileOpt.isPresent()) {
									BackupFile backupFile = backupFileOpt.get();

									logger.debug(
										backupFile.name +
											" is in the backup - Patching Tool will revert it to the GA1 state before removing it");

									// The same EntryIndex is passed to restoreEntries and
									// revertEntries, and is read afterwards through entriesByKey
									// for the rename loop.
									EntryIndex entryIndex = new EntryIndex();

									Set<FileAddition> fileAdditions = new HashSet<>();

									String name = backupFile.name;
									String entryFile = entry.name + "/" + name;

									// Each backed-up entry name is paired with its stored copy at
									// backup.pathFor(entryFile, entryName) as the source to
									// restore.
									for (String entryName : backupFile.entries) {
										FileAddition fileAddition = new FileAddition(
											backup.pathFor(
												entryFile, entryName).toString(),
											entryName);

										fileAdditions.add(fileAddition);
									}

									LinkedHashSet<FileChange> patchEntries = new LinkedHashSet<>();

									PatchRestorer patchRestorer = new PatchRestorer(
										entry.name, pathResolver);

									// Only the last path segment is kept, e.g. "x.lpkg/a-2.jar"
									// becomes "a-2.jar".
									String removedName = Paths.get(removedDestination).getFileName().toString();

									patchEntries.add(
										new FileChange(
											removedName, name, fileAdditions,
											Collections.emptySet()));

									patchRestorer.patchEntries = patchEntries;
									patchRestorer.addedNames = Collections.emptyList();

									// restoreEntries runs against the LPKG file system that is
									// already open, and that file system stays open for the revert
									// and the moves below.
									patchRestorer.restoreEntries(
										backup, entryIndex, true,
										path, lpkgFileSystem);

									// The JAR's own folder in the token paths, e.g. "x.lpkg/foo.jar/",
									// so that paths of other JARs and files are left alone.
									String jarFolder = entryFile + "/";

									// Removing the JAR's files from the initial backup list and from the backup

									List<String> oldPaths =
										destinationPaths.stream().filter(
											destinationPath -> destinationPath.startsWith(
												jarFolder)).collect(
													Collectors.toList());

									// Drops every destinationPaths key under the JAR's folder
									// before its backup copy is deleted.
									destinationPaths.removeAll(oldPaths);

									Path removedPathObject =
										backup.locate(
											entryFile);

									List<Path> backupPaths = new ArrayList<>();
									// Files.walk lists the root first and each directory before
									// its contents, so once the list is reversed the root backup
									// folder is deleted last.
									Files.walk(
										removedPathObject).forEach(
											(Path backupPath) -> {
												backupPaths.add(backupPath);
											});

									// Deepest paths first so directories are empty when deleted
									Collections.reverse(backupPaths);

									for (Path backupPath : backupPaths) {

										try {
											// A failed delete is only logged, so the remaining
											// paths are still tried.
											Files.deleteIfExists(backupPath);
										}
										catch (Exception exception) {
											logger.debug(
												"Cannot remove " + removedPathObject + "/" + backupPath +
													" from the backup");
										}
									}

									// The same match is applied to the stored new files list.
									// Matches become AddedFile entries to revert, then leave
									// newFiles.
									List<String> oldFiles = newFiles.stream().filter(
										oldFile -> oldFile.startsWith(
											jarFolder)).collect(
												Collectors.toList());

									// A LinkedHashSet keeps the order of oldFiles and ignores
									// duplicate paths.
									Set<AddedFile> addedFiles = new LinkedHashSet<>();

									for (String oldFile : oldFiles) {
										logger.debug(oldFile + " will be removed");

										AddedFile addedFile = new AddedFile(oldFile);

										addedFiles.add(addedFile);
									}

									LinkedHashSet<FileChange> revertChanges = new LinkedHashSet<>();

									// Unlike the restore change, this change carries no additions;
									// it lists only the newFiles paths under the JAR folder to
									// revert.
									FileChange fileChange = new FileChange(
										removedName, removedDestination,
										Collections.emptySet(),
										addedFiles);

									revertChanges.add(fileChange);

									PatchRestorer patchReverter = new PatchRestorer(
										entry.name, pathResolver);

									patchReverter.patchEntries = revertChanges;
									patchReverter.addedNames = Collections.emptyList();

									patchReverter.revertEntries(
										entryIndex, false,
										path, lpkgFileSystem);

									// Removed from newFiles only after the revert has run with
									// them.
									newFiles.removeAll(oldFiles);

									// Restoring the JAR names recorded for this LPKG
									for (FileRename patchEntry : entryIndex.entriesByKey.get(
										path)) {
										// Each recorded FileRename for the on-disk LPKG path is
										// moved from oldPath to newPath inside the LPKG;
										// Files.move without options throws if the target exists,
										// which ends this LPKG through the outer catch.
										String renamedName = patchEntry.oldPath;
										String destination = patchEntry.newPath;

										Path source = lpkgFileSystem.getPath(renamedName);
										Path target = lpkgFileSystem.getPath(destination);

										Files.move(source, target);

										logger.debug(jarName + " has been renamed to " + removedPath);
									}
								}
								else {
									logger.debug(
										jarName + " is not in the backup- it can be removed directly");
								}

							}

							/* Removing the JAR from the LPKG */
							String jarPathOld = lpkgPatch.path +
								"/" + jarName;
							String jarPathNew = lpkgPatch.path +
								"/" + jarName;

							logger.debug(
								"Removing " + jarPathOld);
							logger.debug(
								"Removing " + jarPathNew);

							// Deletes by the name inside the LPKG, e.g. "x.lpkg/a-1.jar"; the key
							// leaves destinationPaths only on a false return, and continue then
							// moves on to the next JAR.
							if (!FileOperations.deleteBinaryIfDiffers(
									lpkgFileSystem, jarPathNew, jarName,
									backup)) {

								logger.debug(
									"Removing " + jarPathNew +
										" from the initial backup list");

								destinationPaths.remove(jarPathNew);
							}

							continue;
						}
						else if (!Objects.equals(
									"modified", jarPatch.action) &&
								!Objects.equals(
									"added", jarPatch.action)) {

							// Any action other than "removed", "modified" or "added" leaves the
							// JAR untouched and its keys in both lists.
							continue;
						}

						// Each final is assigned exactly once on every path that reaches the file
						// loops below.
						final String finalDestination;
						final String finalTarget;
						final Set<FileAddition> fileAdditions;
						final Set<FileAddition> otherFiles;
						final Set<AddedFile> addedFiles;
						final Map<String, String> binaryDest;

						// Each flag is true when its list is empty. All
						// three true means the JAR carries no file changes at all.
						final boolean noNewFiles =
							jarPatch.newFiles.isEmpty();
						final boolean noModifiedFiles =
							jarPatch.modifiedFiles.isEmpty();
						final boolean noRemovedFiles =
							jarPatch.removedFiles.isEmpty();

						fileAdditions = new HashSet<>();
						otherFiles = new HashSet<>();
						addedFiles = new LinkedHashSet<>();
						binaryDest = new HashMap<>();

						String jarName = jarPatch.name;
						String jarPathNew = jarPatch.path;

						String oldJarPath =
							lpkgPatch.path +
								"/" + jarName;
						String newJarPath =
							lpkgPatch.path +
								"/" + jarPathNew;

						FileNameResolver fileNameResolver =
							new FileNameResolver(
								oldJarPath, newJarPath, renames);

						String resolvedJarName = fileNameResolver.resolveFileName();

						// A JAR with no file changes is only processed when the resolver returns a
						// name other than jarPatch.path, e.g. path "a-2.jar" resolving to
						// "a-1.jar"; an equal name skips it.
						if (noNewFiles && noModifiedFiles &&
							noRemovedFiles) {

							if (Objects.equals(
									resolvedJarName, jarPathNew)) {
								logger.debug(
									"No name change - " + resolvedJarName +
										" - " + jarPathNew);

								continue;
							}
							else {
								logger.debug(jarPathNew + " will be used for " + jarName);

								finalDestination = resolvedJarName;
								finalTarget = jarPathNew;
							}
						}
						else {
							// Both branches store the same pair; the condition above only decides
							// whether a change-free JAR is skipped.
							finalDestination = resolvedJarName;
							finalTarget = jarPathNew;
						}

						/* Adding new files */

						for (String newFile : jarPatch.newFiles) {
							// The checksum and newFiles key uses the resolved destination, while
							// the source path uses finalTarget, e.g.
							// "binaries/x.lpkg/a-2.jar/b.class".
							String filePath = resolvePath(
								lpkgPatch.path, finalDestination,
								newFile);
							String backupPath =
								patchFileSystem.getPath(
									"binaries", lpkgPath,
									finalTarget, newFile)
									.toString();

							if (checksumVerifier.verify(filePath)) {
								logger.debug(newFile + " will be added");

								fileAdditions.add(
									new FileAddition(
										backupPath, newFile));
							}
							else {
								logger.debug(
									"Checksum matched for " + filePath);
							}

							logger.debug(
								"Removing " + filePath +
									" from the stored new files list");

							newFiles.remove(filePath);
						}

						/* Collecting files removed from the JAR */

						for (String removedFile : jarPatch.removedFiles) {
							logger.debug(removedFile + " will be removed");

							// Removed entries are passed to PatchOperation as AddedFile objects,
							// and binaryDest maps each one to a key under the original jarName,
							// not under the resolved destination.
							addedFiles.add(new AddedFile(removedFile));

							String removedPath = resolvePath(
								lpkgPatch.path, jarName, removedFile);

							binaryDest.put(removedFile, removedPath);

							logger.debug(
								"Removing " + removedPath +
									" from the initial backup list");

							destinationPaths.remove(removedPath);
						}

						/* Overwriting modified files */

						for (String modifiedFile : jarPatch.modifiedFiles) {
							String filePath = resolvePath(
								lpkgPatch.path, finalDestination,
								modifiedFile);
							// Two keys per file: filePath, under the resolved destination, drives
							// verify; destinationPath, under jarName, goes into binaryDest and is
							// removed from destinationPaths even when verify fails.
							String destinationPath = resolvePath(
								lpkgPatch.path, jarName, modifiedFile);

							if (checksumVerifier.verify(filePath)) {
								logger.debug(modifiedFile + " will be overwritten");

								String backupPath =
									patchFileSystem.getPath(
										"binaries", lpkgPath,
										finalTarget, modifiedFile)
										.toString();

								otherFiles.add(
									new FileAddition(
										backupPath, modifiedFile));

								binaryDest.put(
									modifiedFile, destinationPath);
							}
							else {
								logger.debug(
									"Checksum matched for " + filePath);
							}

							logger.debug(
								"Removing " + destinationPath +
									" from the initial backup list");

							destinationPaths.remove(destinationPath);
						}

						// Additions, removals, overwrites and the destination map for this JAR are
						// queued, and flush runs before the next JAR is processed.
						patchOperation.add(
							finalDestination, finalTarget, fileAdditions,
							addedFiles, otherFiles, binaryDest);

						patchOperation.flush();
					}
				}
				catch (Exception exception) {
					// As in patchJars, the LPKG file system is closed before this runs, and the
					// rethrow stops processing of the remaining LPKGs.
					logger.debug(exception, exception);

					throw exception;
				}
			}
		}
	}

	/**
	 * Joins the parts with "/", skipping each part that isBlank reports as blank, along with its
	 * slash. For example, ("x.lpkg", null, "a.txt") gives "x.lpkg/a.txt", (null, "lib/a.jar",
	 * "META-INF/MANIFEST.MF") gives "lib/a.jar/META-INF/MANIFEST.MF", and all three parts give
	 * "x.lpkg/a.jar/b.class". The last part is always appended as given.
	 */
	private static String resolvePath(
		String lpkgPath, String jarPath, String newFile) {

		MessageBuilder joinedPath = new MessageBuilder();

		if (!StringUtils.isBlank(lpkgPath)) {
			joinedPath.append(lpkgPath);
			joinedPath.append("/");
		}

		if (!StringUtils.isBlank(jarPath)) {
			joinedPath.append(jarPath);
			joinedPath.append("/");
		}

		joinedPath.append(newFile);

		return joinedPath.toString();
	}

}
