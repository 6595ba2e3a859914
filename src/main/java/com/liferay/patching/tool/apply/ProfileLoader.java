/*
 * Builds the Properties for a named patching profile: readProfile loads <name>.properties from the
 * working directory, runs auto-discovery on the parent folder when that file is missing, and fills
 * in a default patches folder; loadProfile then checks that folder exists. loadGlobalConfig
 * separately reads optional defaults from patching-tool-default.properties. A profile that cannot
 * be loaded or whose patches folder is missing is reported as PatchingException.
 */
package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.exception.PatchingException;
import com.liferay.patching.tool.settings.ToolSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProfileLoader {

	public final Properties loadProfile(String name, ToolSettings settings) {
		Properties props = readProfile(name, settings);
		verifyPatchesFolder(props);
		return props;
	}

	/**
	 * A missing or unreadable global file yields an empty or partly loaded Properties; the error
	 * is logged, not thrown.
	 */
	public static Properties loadGlobalConfig() {
		Properties props = new Properties();
		File globalCfgFile = new File(
			"patching-tool-default.properties");
		if (globalCfgFile.exists())
			try (InputStream profileInputStream = new FileInputStream(
				globalCfgFile)) {
				props.load(profileInputStream);
			} catch (Exception e) {
				logger.error(
					"Problem encountered while loading the global configuration!");
			}
		return props;
	}

	@SneakyThrows
	private Properties readProfile(String name, ToolSettings settings) {
		Properties props = new Properties();

		File profileCfgFile = new File(name + ".properties");

		// try to do auto discovery if there is no patching profile available
		if (!profileCfgFile.exists()) {
			logger.info(
				"No configuration available. Running auto-discovery in the parent folder.");
			AutoDiscovery discovery = ServiceLocator.getAutoDiscovery();
			props = discovery.discover(
				"../",
				settings);
		}

		try (InputStream profileInputStream = new FileInputStream(
			profileCfgFile)) { // try to load the profile
			props.load(profileInputStream);
		} catch (Exception e) {
			logger.error(
				"Problem encountered while loading profile: " + name);
			if (logger.isDebugEnabled())
				logger.debug(e);
			throw new PatchingException(
				"Cannot load profile: " + name);
		}

		// setup default patches folder if not provided in the profile
		if (props.getProperty("patches.folder") == null) {
			// Relative, so verifyPatchesFolder resolves it against the working directory.
			props.setProperty("patches.folder", "patches/");
		}
		return props;
	}

	private static void verifyPatchesFolder(Properties props) {
		if (props == null) {
			throw new PatchingException(
				"Cannot verify the properties before they are not loaded!");
		}

		String patchesFolder = props.getProperty("patches.folder");
		File patches = new File(patchesFolder);
		if (!patches.exists() || !patches.isDirectory()) {
			throw new PatchingException(
				"Cannot find the patches folder: " + patches);
		}
	}

	private static Logger logger = LogManager.getLogger(ProfileLoader.class);
}
