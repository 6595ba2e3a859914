package com.liferay.patching.tool.settings;

import com.liferay.patching.tool.apply.FileOperations;
import com.liferay.patching.tool.apply.ProfileLoader;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.exception.HelpFileNotFoundException;
import com.liferay.patching.tool.report.PatchInfoReader;
import com.liferay.patching.tool.model.VersionInfo;
import com.liferay.patching.tool.patch.file.FileChecksum;
import com.liferay.patching.tool.patch.file.FileRename;
import com.liferay.patching.tool.patch.load.PatchLoader;
import com.liferay.patching.tool.util.StringUtils;
import com.liferay.patching.tool.util.ToolUtil;
import com.liferay.patching.tool.util.json.JsonFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads and stores context parameters.
 */
public class ToolSettings {

	/**
	 * {@link org.apache.logging.log4j.Logger}.
	 */
	private static Logger logger = LogManager.getLogger(ToolSettings.class);

	/**
	 * {@link com.liferay.patching.tool.apply.ProfileLoader} configuration
	 * {@link java.util.Properties}.
	 */
	public ProfileLoader propertiesLoader;

	/**
	 * {@link java.util.Properties}.
	 */
	private Properties properties = null;

	/**
	 * <code>Boolean</code> flag, <code>null</code> until set.
	 */
	public Boolean debugLogging = null;

	/**
	 * {@link com.liferay.patching.tool.apply.FileOperations}.
	 */
	FileOperations resourceReader = ServiceLocator.getFileOperations();

	/**
	 * String with patching tool help text.
	 */
	private String helpText;

	/**
	 * {@link java.util.Properties}.
	 */
	public Properties loadedProperties = null;

	/**
	 * {@link com.liferay.patching.tool.report.PatchInfoReader}.
	 */
	private PatchInfoReader patchInfoReader;

	/**
	 * {@link com.liferay.patching.tool.patch.load.PatchLoader}.
	 */
	public PatchLoader patchLoader = new PatchLoader();

	/**
	 * String representing relative path to portal implementation jar.
	 */
	public String portalImplPath = null;

	/**
	 * Path of the SQL dependencies folder in portal-impl.jar, relative to war.path.
	 */
	public String sqlDependenciesPath = null;

	/**
	 * Path to tool configuration file.
	 */
	public String configPath;

	/**
	 * {@link com.liferay.patching.tool.model.VersionInfo} representing lib
	 * folder.
	 */
	private VersionInfo libFolder;

	/**
	 * {@link com.liferay.patching.tool.settings.ServerStatusChecker}.
	 */
	public ServerStatusChecker serverStatusChecker;

	/**
	 * Sets the configuration path.
	 *
	 * @param configPathParam configuration path
	 */
	public ToolSettings(final String configPathParam) {

		this.configPath = configPathParam;

		// Used lazily by getProperty to load the profile on first property access.
		this.propertiesLoader = ServiceLocator.getProfileLoader();
	}

	/**
	 * Loads help output text for given command for CommandLineTool.
	 *
	 * @param commandMode for which text should be returned
	 * @return help string for the given command
	 * @throws HelpFileNotFoundException if the help text cannot be read
	 */
	public final String loadHelp(final String commandMode) {

		try {
			// For commandMode "install" this resolves to "output/help/help-install.output".
			final String file = MessageFormat.format(
				"output/help/help-{0}.output", commandMode);

			return resourceReader.readResource(file);
		}
		catch (final IOException e) {

			// The IOException is replaced by HelpFileNotFoundException, which carries the command
			// name and is thrown without a throws clause.
			throw new HelpFileNotFoundException(commandMode);
		}
	}

	/**
	 * @return connection timeout in milliseconds
	 */
	public final Integer getConnectionTimeout() {
		// getIntProperty returns 5000 whenever the value is missing or not a number.
		return getIntProperty("connection.timeout", 5000);
	}

	/**
	 * Returns general help string for the command line tool.
	 *
	 * @return help string for general command
	 */
	public final String getGeneralHelp() {

		// The text is cached after the first successful read. A failed read leaves it null, so the
		// next call tries again.
		if (helpText != null) {
			return helpText;
		}

		try {
			helpText = resourceReader.readResource(
				"output/help/help-general.output");
		}
		catch (final IOException e) {
			throw new HelpFileNotFoundException();
		}

		return helpText;
	}

	/**
	 * @return user provided <code>String</code> representing path
	 * to patches folder
	 */
	public final String getPatchesFolder() {
		// Passing null means an unset folder yields null rather than a default.
		return getProperty("patches.folder", null);
	}

	/**
	 * Gets/loads the patch info reader.
	 *
	 * @return {@link com.liferay.patching.tool.report.PatchInfoReader}
	 */
	public final PatchInfoReader getPatchInfoReader() {

		// Created on first use and reused for the life of this settings object.
		if (patchInfoReader == null) {

			patchInfoReader = new PatchInfoReader();
		}

		return patchInfoReader;
	}

	/**
	 * Loads patcher properties.
	 *
	 * @return patcher {@link java.util.Properties}
	 */
	public final Properties loadPatcherProperties() {

		final String propertiesPath = getPatcherPropertiesPath();
		final Properties properties = new Properties();

		// A missing file is logged at debug level and yields an empty Properties rather than an
		// error.
		if (Files.exists(Paths.get(propertiesPath))) {

			try (FileInputStream in = new FileInputStream(
					new File(propertiesPath))) {

				properties.load(in);
			}
			catch (final Exception e) {

				logger.error(
					"Problem encountered while loading the patching " +
					"properties");

				logger.debug(e);
			}
		}
		else {

			logger.debug(propertiesPath + " does not exist");
		}

		return properties;
	}

	/**
	 * Returns String representing path to patcher.properties
	 * configuration file.
	 *
	 * @return String with path to <code>patcher.properties</code>
	 */
	public final String getPatcherPropertiesPath() {

		// getFolderProperty guarantees a trailing "/", so war.path "/opt/lr" gives
		// "/opt/lr/WEB-INF/patcher.properties".
		return new StringBuilder()
				.append(getFolderProperty("war.path"))
				.append("WEB-INF/patcher.properties").toString();
	}

	/**
	 * Gets the {@link com.liferay.patching.tool.model.VersionInfo} of current
	 * lib folder.
	 *
	 * @return lib folder as {@link com.liferay.patching.tool.model.VersionInfo}
	 */
	public final VersionInfo getVersionInfo() {

		// Computed once and cached.
		if (libFolder == null) {

			libFolder = ToolUtil.readVersionInfo("lib");
		}

		return libFolder;
	}

	/**
	 * Retrieves the path to portal implementation jar file.
	 *
	 * @return {@link #portalImplPath}
	 */
	public final String getPortalImplPath() {

		// Resolved once and cached. The result is relative to war.path.
		if (portalImplPath == null) {

			final String shieldedLibPath =
				getFolderProperty("war.path") +
					"/WEB-INF/shielded-container-lib";

			// Starts from the classic location. It is switched only when the shielded container
			// directory exists.
			portalImplPath = "WEB-INF/lib/portal-impl.jar";

			if (Files.exists(Paths.get(shieldedLibPath))) {

				portalImplPath =
					"WEB-INF/shielded-container-lib/portal-impl.jar";
			}
		}

		return portalImplPath;
	}

	/**
	 * Reads checksums from file and transforms it to List of Checksums.
	 *
	 * @return checksums as List of
	 * {@link com.liferay.patching.tool.patch.file.FileChecksum}
	 */
	public final List<FileChecksum> getChecksums() {

		final String checksumFilePath = getWebInfoPath("checksums.json");

		final String content = readFileContent(checksumFilePath);

		// A missing or unreadable checksum file yields an empty list, since readFileContent
		// returns "" in both cases.
		if (StringUtils.isEmpty(content)) {

			return new ArrayList<FileChecksum>();
		}

		final JsonFileReader checksumsFileReader = new JsonFileReader();

		final List<FileChecksum> checksums = checksumsFileReader.readChecksums(
			content, true);

		return checksums;
	}

	/************************** Internal **************************/

	/**
	 * Searches {@link #properties} for value
	 * matching provided <code>propertyName</code> and sets it.
	 *
	 * @param propertyName properties key
	 * @param value value to set
	 */
	public final void setProperty(final String propertyName,
			final String value) {

		// Does nothing until the first getProperty call has loaded the profile, so values set
		// earlier are not kept.
		if (properties != null) {

			properties.setProperty(propertyName, value);
		}
	}

	/**
	 * Searches {@link #properties} for value
	 * matching provided <code>propertyName</code>,
	 * and returns either boolean from found string or <code>default</code>
	 * <code>Boolean</code> if string is empty.
	 *
	 * @param propertyName   properties key to search for
	 * @param defaultValue   Boolean value to return if property is empty
	 * @return <code>Boolean</code> from properties if it exists,
	 * <code>defaultValue</code> if value is empty
	 */
	public boolean getBooleanProperty(final String propertyName,
			final boolean defaultValue) {

		final String booleanString = getProperty(propertyName, null);

		// Unset or empty values fall back to defaultValue.
		if (StringUtils.isEmpty(booleanString)) {

			return defaultValue;
		}

		// Only "true" in any letter case, after trimming, gives true. Any other text, such as
		// "yes", gives false.
		return Boolean.parseBoolean(booleanString.trim());
	}

	/**
	 * Retrieves the path of a file in the Liferay WEB-INF directory.
	 *
	 * @param fileName file which is to be searched for in the WEB-INF
	 * @return String representing the path to the file inside the WEB-INF
	 * directory
	 */
	public String getWebInfoPath(final String fileName) {

		// With war.path "/w", fileName "checksums.json" gives "/w/WEB-INF/checksums.json".
		return new StringBuilder()
			.append(getFolderProperty("war.path"))
			.append("WEB-INF/")
			.append(fileName).toString();
	}

	/**
	 * Provides resource path given the helper name and file name
	 * (<code>'xyz.json'</code>).
	 *
	 * @param helper   name of the helper
	 * @param fileName name of the file
	 * @return path to the resource
	 */
	public String getPatternPath(final String helper, final String fileName) {

		final String warPath = getFolderProperty("war.path");
		// fileName becomes part of the MessageFormat pattern, so a quote or brace in it is parsed
		// as format syntax. warPath is kept out of it.
		final String pattern = "WEB-INF/{0}-" + fileName;

		// With war.path "/w/", helper "foo" and "renames.json" this gives
		// "/w/WEB-INF/foo-renames.json".
		return warPath + MessageFormat.format(pattern, helper);
	}

	/**
	 * Tries to read file as <code>String</code>.
	 *
	 * @param filePath path to file
	 * @return String representing content of the file, empty if it cannot
	 * be read
	 */
	private String readFileContent(final String filePath) {

		final File file = new File(filePath);

		// A missing file and an unreadable file both return "". Callers treat empty content as
		// "nothing configured".
		if (Files.notExists(file.toPath())) {

			logger.debug("File " + filePath + " does not exist");

			return "";
		}

		try {
			return FileOperations.readFileText(file);
		}
		catch (final IOException e) {
			// Read errors are only logged. Execution falls through to the empty result below.
			logger.debug(e, e);
		}

		logger.debug("Cannot read the content of " + filePath);

		return "";
	}

	/**
	 * Reads the configuration file of the given helper and puts the content
	 * into a {@link java.lang.String}.
	 *
	 * @param helper name of the helper
	 * @param fileName    name of the configuration file
	 * @return String representing the content of the configuration file
	 */
	private String readConfigFile(final String helper, final String fileName) {

		final String path;

		// A non-empty helper selects the helper-prefixed file. Otherwise the plain WEB-INF file is
		// used.
		if (!StringUtils.isEmpty(helper)) {

			path = getPatternPath(helper, fileName);
		}
		else {

			path = getWebInfoPath(fileName);
		}

		return readFileContent(path);
	}

	/**
	 * Searches {@link #properties} for value
	 * matching provided <code>propertyName</code>,
	 * and returns either <code>Integer</code> from <code>String</code> or
	 * <code>5000</code>.
	 *
	 * @param propertyName properties key to search for
	 * @param valueInt default value, not used; <code>5000</code> is returned
	 * instead
	 * @return <code>Integer</code> from properties, or
	 * <code>5000</code> if property is not found or not a number
	 */
	private Integer getIntProperty(final String propertyName,
			final int valueInt) {

		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing key reaches
			// the fallback too.
			return Integer.parseInt(getProperty(propertyName, null));
		}
		catch (final NumberFormatException e) {

			return 5000;
		}
	}

	/**
	 * Searches {@link #properties} for value
	 * matching provided <code>propertyName</code>,
	 * makes sure it ends with '/'.
	 *
	 * @param propertyName properties key to search for
	 * @return <code>String</code> from properties, or
	 * <code>null</code> if nothing was found
	 */
	public String getFolderProperty(final String propertyName) {

		// Blank values are treated as unset.
		String result = StringUtils.trimToNull(
				getProperty(propertyName, null));

		if (result == null) {

			return null;
		}

		// The trailing slash lets callers append "WEB-INF/" directly. For example, "/opt/lr"
		// becomes "/opt/lr/".
		if (!result.endsWith("/")) {

			result = result + "/";
		}

		return result;
	}

	/**
	 * Searches {@link #properties} for value matching provided
	 * <code>propertyName</code>; if property is not set the non-empty
	 * <code>defaultValue</code> is returned.
	 *
	 * @param propertyName properties key to search for
	 * @param defaultValue default value to use if property is not set
	 * @return string value for the provided <code>propertyName</code>,
	 * or <code>null</code>
	 */
	public String getProperty(
			final String propertyName, final String defaultValue) {

		// The profile is loaded on the first property access. All property getters depend on this.
		if (properties == null) {

			properties = propertiesLoader.loadProfile(configPath, this);
		}

		// An empty or null default is never returned; a missing key gives null instead.
		if (StringUtils.isEmpty(defaultValue)) {

			return properties.getProperty(propertyName);
		}

		return properties.getProperty(
			propertyName,
			defaultValue);
	}

	/**
	 * Retrieves <code>new_archives.json</code> at the provided path;
	 * it reads the content and returns <code>List</code> from the archive
	 * patterns that were read.
	 *
	 * @param helper name of the helper
	 * @return <code>List</code> of new archives
	 */
	public List<String> getNewArchives(final String helper) {

		final String content = readConfigFile(helper, "new_archives.json");

		// A missing or unreadable file gives an empty list.
		if (StringUtils.isEmpty(content)) {
			return new ArrayList<String>();
		}

		return new JsonFileReader().readNewArchives(content);
	}

	/**
	 * Retrieves <code>new_files.json</code> at the provided path;
	 * it reads the content and returns a <code>List</code> from the file
	 * patterns that were read.
	 *
	 * @param helper name of the helper
	 * @return <code>List</code> of new files
	 */
	public List<String> getNewFiles(final String helper) {

		final String content = readConfigFile(helper, "new_files.json");

		// A missing or unreadable file gives an empty list.
		if (StringUtils.isEmpty(content)) {
			return new ArrayList<String>();
		}

		return new JsonFileReader().readNewFiles(content);
	}

	/**
	 * Retrieves a <code>renames.json</code> at the provided path.
	 * It reads content and returns a <code>List</code> of renames.
	 *
	 * @param helper name of the helper
	 * @return a <code>List</code> of renames
	 */
	public List<FileRename> getRenames(final String helper) {

		final String path;

		// Same path choice as readConfigFile: helper-prefixed if a helper is given, plain WEB-INF
		// otherwise.
		if (!StringUtils.isEmpty(helper)) {

			path = getPatternPath(helper, "renames.json");
		}
		else {

			path = getWebInfoPath("renames.json");
		}

		final String content = readFileContent(path);

		// A missing or unreadable renames file gives an empty list.
		if (StringUtils.isEmpty(content)) {

			return new ArrayList<FileRename>();
		}

		return new JsonFileReader().readRenames(content);
	}

}
