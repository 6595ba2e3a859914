/*
 * Undoes a patch inside a target archive by opening it as a zip file system and rewriting nested
 * archives and root entries. For each FileChange in patchEntries, the nested zip at its zipPath is
 * streamed and rebuilt in memory, then written back over the same path. Revert drops the entries
 * recorded as added. Restore also puts back backed-up content for recorded additions. Afterwards,
 * each name in addedNames is deleted (revert) or replaced from the backup (restore). Both public
 * fields must be assigned before any of the four public methods runs, since each iterates them.
 * The revert and restore methods open and close the archive themselves; the *Entries variants work
 * inside a file system the caller already opened.
 */
package com.liferay.patching.tool.backup;

import com.liferay.patching.tool.apply.FileOperations;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.index.EntryIndex;
import com.liferay.patching.tool.path.PathResolver;
import com.liferay.patching.tool.registry.BackupRegistry;
import com.liferay.patching.tool.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchRestorer {

	/**
	 * Unresolved location of the outer archive; each call resolves it through pathResolver.
	 */
	private String target;
	private PathResolver pathResolver;
	private FileOperations fileSystemProvider;

	private static Logger logger = LogManager.getLogger(PatchRestorer.class);

	public PatchRestorer(
			String target,
			PathResolver pathResolver) {

		// Taken from the locator at construction and held for the instance's lifetime.
		this.fileSystemProvider = ServiceLocator.getFileOperations();

		this.target = target;
		this.pathResolver = pathResolver;
	}

	@SneakyThrows
	public final void revert(EntryIndex index, boolean updateIndex) {

		// The resolved path is also the key passed to index.add and the name used in error logs.
		String dest = pathResolver.resolve(target);

		// Closing the zip file system at the end of this block is what commits the rewritten
		// entries back into dest.
		try (FileSystem fs = FileOperations.openJarFileSystem(dest)) {
			for (FileChange fc : patchEntries) {

				Path path = fs.getPath(
					StringUtils.normalize(fc.zipPath, true));
				
				try (InputStream fis = Files.newInputStream(path);
						BufferedInputStream bis = new BufferedInputStream(fis);
						ZipInputStream zfis = new ZipInputStream(bis)) {

					// The input stream stays open while the same path is overwritten. This is
					// workable only because the helper buffers the whole new archive in memory
					// before writing.
					removeAddedFromZip(zfis, path, fc.addedFiles);
					// The index is updated only after the nested zip was rewritten without an
					// exception.
					if (updateIndex) {
						index.add(
							dest, StringUtils.normalize(fc.zipPath, true),
							StringUtils.normalize(
								fc.targetName, true));
					}

				}
			}

			for (String name : addedNames) {
				logger.debug("Removing " + pathResolver.resolve(name));

				Path file = fs.getPath(name);

				// Only the last path segment is used, so a name such as "lib/x.jar" deletes
				// "x.jar" in the file system.
				Files.deleteIfExists(fs.getPath(file.getFileName().toString()));
			}
		}
		catch (Exception e) {
			// Logged and rethrown unchanged; @SneakyThrows lets checked exceptions escape without
			// a throws clause.
			logger.debug(e, e);

			logger.debug("Error occurred during the revert of " + dest);

			throw e;
		}
	}

	@SneakyThrows
	public final void revertEntries(EntryIndex index, boolean updateIndex, String dest, FileSystem fs) {
		// Same rewrite as revert, but on the caller's open file system, and the index is never
		// updated here.
		for (FileChange fc : patchEntries) {

			Path path = fs.getPath(
				StringUtils.normalize(fc.zipPath, true));
			
			try (InputStream fis = Files.newInputStream(path);
					BufferedInputStream bis = new BufferedInputStream(fis);
					ZipInputStream zfis = new ZipInputStream(bis)) {

				removeAddedFromZip(zfis, path, fc.addedFiles);

			}
		}

		for (String name : addedNames) {
			logger.debug("Removing " + pathResolver.resolve(name));

			Path file = fs.getPath(name);

			Files.deleteIfExists(fs.getPath(file.getFileName().toString()));
		}
	}

	@SneakyThrows
	public final void restore(BackupRegistry backup, EntryIndex index, boolean updateIndex) {

		String dest = pathResolver.resolve(target);

		try (FileSystem fs = FileOperations.openJarFileSystem(dest)) {
			// All work happens inside restoreEntries so it can also run on a file system that is
			// already open.
			restoreEntries(backup, index, updateIndex, dest, fs);
		}
		catch (Exception e) {
			logger.debug(e, e);

			logger.debug("Error occurred during the restore of " + dest);

			throw e;
		}
	}

	@SneakyThrows
	public final void restoreEntries(
			BackupRegistry backup, EntryIndex index, boolean updateIndex,
			String dest, FileSystem fs) {
		for (FileChange fc : patchEntries) {

			Path path = fs.getPath(StringUtils.normalize(fc.zipPath, true));
			
			try (InputStream fis = Files.newInputStream(path);
					BufferedInputStream bis = new BufferedInputStream(fis);
					ZipInputStream zfis = new ZipInputStream(bis)) {

				restoreZip(backup, zfis, path, fc.fileAdditions, fc.addedFiles);
				if (updateIndex) {
					index.add(
						dest, StringUtils.normalize(fc.zipPath, true),
						StringUtils.normalize(fc.targetName, true));
				}

			}
		}

		for (String name : addedNames) {
			logger.debug("Reverting " + pathResolver.resolve(name));

			// Copy comes before deletion, so the backup file is removed only once its content has
			// been placed in the archive.
			Path backupFile = backup.getBackupPath(name);

			Path file = fs.getPath(name);

			Files.copy(
				backupFile, fs.getPath(file.getFileName().toString()),
				StandardCopyOption.REPLACE_EXISTING);

			Files.deleteIfExists(backup.getBackupPath(name));

			// Every restored name is dropped from the backup registry, so the backup is consumed
			// rather than kept.
			backup.backupList.remove(name);
		}
	}

	/**
	 * Rebuilds one nested zip: drops added entries, swaps in backup content for listed additions,
	 * copies all others, then appends any listed additions the zip did not contain.
	 */
	private void restoreZip(
			BackupRegistry backup, ZipInputStream zfis, Path path,
			Set<FileAddition> fileAdditions, Set<AddedFile> addedFiles)
			throws IOException {

		// Holds the additions already written during the scan, so the second pass appends only the
		// missing ones. For example, with additions {A, B} and only A in the zip, found is {A} and
		// B is appended.
		Set<String> found = new HashSet<>();

		try (ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ZipOutputStream zout = new ZipOutputStream(bout)) {

			ZipEntry entry;
			
			while ((entry = zfis.getNextEntry()) != null) {
				String name = entry.getName();

				// The added-file test runs first, so a name present in both sets is dropped rather
				// than restored.
				Optional<AddedFile> optional = addedFiles.stream().filter(an -> an.path.equals(name)).findAny();

				AddedFile addedFile = optional.orElse(null);

				if (addedFile != null) {
					logger.debug(
							"Removing new file - " + target + path
									+ "/" + addedFile.path);
					continue;
				}

				Optional<FileAddition> first = fileAdditions.stream().filter(fa -> {
					return fa.getName().equals(name);
				}).findAny();

				FileAddition fileAddition = first.orElse(null);

				if (fileAddition != null) {
					logger.debug(
						"Reverting " + target + path + "/" +
							fileAddition.getName());

					try (InputStream fis = Files.newInputStream(
						backup.getBackupPath(fileAddition.name))) {

	
						zout.putNextEntry(new ZipEntry(fileAddition.getName()));
	
						byte[] buffer = new byte[2048];
						int len;
	
						while ((len = fis.read(buffer, 0, buffer.length)) !=
							-1) {
	
							zout.write(buffer, 0, len);
						}
						
						zout.closeEntry();

						found.add(name);
	
						// The backup file is removed only after its bytes are fully written into
						// the new entry.
						removeBackup(backup, fileAddition.name);
					}
					continue;
				}

				// Only the entry name is carried over; other metadata of the source entry is not
				// copied.
				zout.putNextEntry(new ZipEntry(name));

				byte[] buffer = new byte[2048];

				int length;

				// ZipInputStream returns -1 at the end of the current entry, which ends this copy
				// loop.
				while ((length = zfis.read(buffer)) > 0) {
					zout.write(buffer, 0, length);
				}
				zout.closeEntry();
			}

			Set<String> collected = fileAdditions.stream().map(FileAddition::getName).collect(Collectors.toSet());
			// compute difference set
			collected.removeAll(found);

			for (String notFound : collected) {
				Optional<FileAddition> fa = fileAdditions.stream().filter(f -> f.getName().equals(notFound)).findAny();
				
				FileAddition fileAddition = fa.orElse(null);

				if (fileAddition != null) {
					logger.debug(
						"Reverting " + target + path + "/" +
							fileAddition.getName());

					zout.putNextEntry(new ZipEntry(fileAddition.getName()));

					Files.copy(backup.getBackupPath(fileAddition.name), zout);

					zout.closeEntry();

					removeBackup(backup, fileAddition.name);
				}



			}

			// Closing here writes the central directory before the bytes are taken. The later
			// try-with-resources close then has nothing left to do.
			zout.close();
			try (ByteArrayInputStream bais = new ByteArrayInputStream(
					bout.toByteArray())) {

				Files.copy(bais, path, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Same streaming rebuild as restoreZip, but it only filters out added entries and never reads
	 * the backup.
	 */
	private void removeAddedFromZip(
			ZipInputStream zfis, Path path, Set<AddedFile> addedFiles)
			throws IOException {

		try (ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ZipOutputStream zout = new ZipOutputStream(bout)) {

			ZipEntry entry;
			
			while ((entry = zfis.getNextEntry()) != null) {
				String name = entry.getName();

				Optional<AddedFile> optional = addedFiles.stream().filter(an -> an.path.equals(name)).findAny();

				AddedFile addedFile = optional.orElse(null);

				if (addedFile != null) {
					logger.debug(
							"Removing new file - " + target + path
									+ "/" + addedFile.path);
					continue;
				}

				zout.putNextEntry(new ZipEntry(name));

				byte[] buffer = new byte[2048];

				int length;

				while ((length = zfis.read(buffer)) > 0) {
					zout.write(buffer, 0, length);
				}
				zout.closeEntry();
			}

			zout.close();
			try (ByteArrayInputStream bais = new ByteArrayInputStream(
					bout.toByteArray())) {

				Files.copy(bais, path, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Deletes the backup copy and its registry entry together, so the two stay consistent.
	 */
	private static void removeBackup(BackupRegistry backup, String name)
			throws IOException {

		logger.debug("Removing " + name + " from the backup / backup list");

		Files.deleteIfExists(backup.getBackupPath(name));

		backup.backupList.remove(name);
	}

	/**
	 * Root-level archive names handled after the nested zips; assigned by the caller.
	 */
	public List<String> addedNames;
	public Set<FileChange> patchEntries;

}
