/*
 * Copies three configured folders (module framework base, war and global lib) into one temporary
 * directory, and can later copy them back or delete that directory. Each folder is stored under
 * its last path component, so restore must read the same settings that backup did. Every I/O
 * failure is logged and rethrown as IllegalStateException.
 */
package com.liferay.patching.tool.apply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.liferay.patching.tool.settings.ToolSettings;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles backup, restore, and cleanup of critical directories using a temporary directory.
 */
public class TempBackup {

	private static final Logger LOG = LogManager.getLogger(TempBackup.class);
	/**
	 * The directory is created when the instance is built and stays the same for its lifetime, and
	 * cleanup deletes it.
	 */
	private Path tempDir = createTempDir();


	/**
	 * Creates a backup of all directories specified in the settings.
	 */
	public final void backup(ToolSettings toolSettings) {
		backupFile(toolSettings.getFolderProperty("module.framework.base.path"));
		backupFile(toolSettings.getFolderProperty("war.path"));
		backupFile(toolSettings.getFolderProperty("global.lib.path"));
	}

	/**
	 * Deletes the temporary directory used for backups.
	 *
	 */
	public final void cleanup() {
		try {
			FileUtils.deleteDirectory(tempDir.toFile());
		} catch (IOException error) {
			LOG.error("Cannot delete temp dir!" + error);
			throw new IllegalStateException("Cannot delete temp dir! " + error);
		}
	}

	/**
	 * Restores all directories from the temporary backup.
	 *
	 */
	public final void restore(ToolSettings toolSettings) {
		restoreFile(toolSettings.getFolderProperty("module.framework.base.path"));
		restoreFile(toolSettings.getFolderProperty("war.path"));
		restoreFile(toolSettings.getFolderProperty("global.lib.path"));
	}

	private void restoreFile(String pathToSave) {
		try {
			// A trailing slash is removed first, otherwise lastIndexOf would find it and the
			// folder name would come out empty.
			if (pathToSave.endsWith("/")) {
				pathToSave = pathToSave.substring(0, pathToSave.length() - 1);
			}
			// For /opt/app/war the backup is tempDir + /war and the parent is /opt/app.
			File backupFile = new File(tempDir.toString() + pathToSave.substring(pathToSave.lastIndexOf("/")));
			File parentDirPath = new File(pathToSave.substring(0, pathToSave.lastIndexOf("/")));
			// The live folder is deleted before the copy, so files added since the backup do not
			// survive the restore.
			FileUtils.deleteDirectory(new File(pathToSave));
			FileUtils.copyDirectoryToDirectory(backupFile, parentDirPath);
		} catch (IOException error) {
			LOG.error("Cannot copy to " + pathToSave + " from temp dir!" + error);
			throw new IllegalStateException("Cannot copy to " + pathToSave + " from temp dir! " + error);
		}
	}

	private void backupFile(String pathToSave) {
		try {
			File directory = new File(pathToSave);
			// The folder is copied as a subfolder named after its last component, which is the
			// location restoreFile reads from.
			FileUtils.copyDirectoryToDirectory(directory, tempDir.toFile());
		} catch (IOException error) {
			LOG.error("Cannot copy " + pathToSave + " to temp dir!" + error);
			throw new IllegalStateException("Cannot copy " + pathToSave + " to temp dir! " + error);
		}
	}

	private static Path createTempDir() {
		try {
			return Files.createTempDirectory("tempBackup");
		} catch (IOException error) {
			LOG.error("Cannot create temp dir!" + error);
			throw new IllegalStateException("Cannot create temp dir! " + error);
		}
	}


}
