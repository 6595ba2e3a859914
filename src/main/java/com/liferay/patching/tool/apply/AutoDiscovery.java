/*
 * Walks a directory tree to find where portal-impl.jar, portal-kernel.jar and .liferay-home live,
 * and turns what it finds into a properties configuration saved to disk. discover drives the
 * process. It scans once for the two jars and records the chosen portal-impl layout in the
 * ToolSettings. It then lets checkPortalImpl fill war.path and global.lib.path, and lets
 * detectLiferayHome read the build number from the jar manifest and, for builds of 7000 and up,
 * scan again for liferay.home. Both scans use scanDirectory and collectMatches, which fill a map
 * from each searched suffix to the directory prefixes where it was found. When a step fails, the
 * properties gathered so far are logged so the user can save them by hand, and the exception is
 * rethrown.
 */
package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.exception.DefaultPatchingException;
import com.liferay.patching.tool.exception.PatchingException;
import com.liferay.patching.tool.filter.AllFilesFilter;
import com.liferay.patching.tool.filter.VisibleFilesFilter;
import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.util.MessageBuilder;
import com.liferay.patching.tool.util.StringUtils;
import com.liferay.patching.tool.util.ToolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class can be used to make a configuration file based on what paths the
 * discovery tool has found.
 *
 */
public class AutoDiscovery {

    /**
     * Returns the properties only when the configuration file did not exist yet and was written;
     * every other outcome ends in an exception after the partial properties have been logged.
     */
    public final Properties discover(
            String path, ToolSettings settings) {

        String canPath;

        try {
            // The canonical path is used only for the log message and to fail early on a path that
            // cannot be resolved; the scans below still use the path as given.
            canPath = (new File(path)).getCanonicalPath();
        } catch (IOException e) {
            logger.debug(e, e);

            throw new PatchingException(
                "Cannot access " + path);
        }

        logger.info(
            "Auto discovery looks for portal segments. The selected " +
                "directory is \"" + canPath +
                    '"');

        Properties properties = new Properties();
        // For example a configPath of "default" gives "default.properties", which is resolved
        // against the working directory unless configPath is absolute.
        String cfgPath = settings.configPath + ".properties";

        // Keys are path suffixes to look for; each list collects the directory prefixes found in
        // front of matching file names.
        Map<String, List<String>> forSearch = new HashMap<>();

        forSearch.put("WEB-INF/lib/portal-impl.jar", new ArrayList<>());
        forSearch.put(
            "WEB-INF/shielded-container-lib/portal-impl.jar",
            new ArrayList<>());
        forSearch.put("portal-kernel.jar", new ArrayList<>());

        scanDirectory(path, forSearch, new VisibleFilesFilter());

        // We need one of these:
        List<String> portalImplLocations =
                forSearch.get("WEB-INF/lib/portal-impl.jar");

        // If no WEB-INF/lib copy was found, the shielded-container-lib layout is assumed even when
        // that list is empty too, and checkPortalImpl then reports the missing jar. The choice
        // must be stored in settings before that call, because checkPortalImpl reads it back
        // through getPortalImplPath.
        if (portalImplLocations.isEmpty()) {
            settings.portalImplPath =
                    "WEB-INF/shielded-container-lib/portal-impl.jar";
            settings.sqlDependenciesPath =
                    "WEB-INF/shielded-container-lib/portal-impl.jar" +
                        "/com/liferay/portal/tools/sql/dependencies";
        } else {
            settings.portalImplPath = "WEB-INF/lib/portal-impl.jar";
            settings.sqlDependenciesPath =
                    "WEB-INF/lib/portal-impl.jar" +
                        "/com/liferay/portal/tools/sql/dependencies";
        }

        try {
            // DefaultPatchingException is caught first and marks the case of several locations,
            // where the properties still hold values worth logging; other PatchingExceptions mean
            // a jar was not found, so only the failure is reported.
            checkPortalImpl(properties, forSearch, settings);
        } catch (DefaultPatchingException e) {
            logger.warn(
                "The system found more possible locations. Please include " +
                    "only one line per property in your configuration. " +
                        "If you need to patch more Liferay instances, " +
                        "please profiles.");

            logUnsavedConfig(properties, cfgPath);

            throw e;
        } catch (PatchingException e) {
            logger.error(e.getMessage());
            logger.error(
                "Auto discovery has failed. Please specify a directory " +
                    "which contains Liferay binaries or sources.");

            throw e;
        }

        try {
            // Must run after checkPortalImpl, because readBuildNumber locates the jar through the
            // war.path property set there.
            detectLiferayHome(properties, path);
        } catch (PatchingException e) {
            logger.warn(e.getMessage());

            logUnsavedConfig(properties, cfgPath);

            throw e;
        }

        File cfgFile = new File(cfgPath);

        // An existing file is never overwritten: the new configuration is only logged and the call
        // fails.
        if (!cfgFile.exists()) {
            try {
                // The stream is closed before the success message is built, so a failing write or
                // close lands in the IOException branch and the configuration is logged instead.
                try (FileOutputStream out = new FileOutputStream(cfgPath)) {
                    properties.store(out, null);
                }

                MessageBuilder sb = new MessageBuilder();

                sb.append("Configuration has been written into the ");
                sb.append(cfgPath);
                sb.append(":");
                sb.append("\n");
                sb.append(ToolUtil.formatProperties(properties));

                logger.info(sb.toString());
            } catch (IOException e) {
                logUnsavedConfig(properties, cfgPath);

                throw new PatchingException(e.getMessage());
            }
        } else {
            logger.warn(
                "Configuration file already exists: " + cfgPath);

            logUnsavedConfig(properties, cfgPath);

            throw new PatchingException(
                "Configuration file already exists: " + cfgPath);
        }

        return properties;
    }

    /**
     * Fills war.path and global.lib.path from the scan results. It fails with a PatchingException
     * when either jar is missing, or with a DefaultPatchingException after filling both when
     * either jar was found in more than one place.
     */
    private static void checkPortalImpl(
            Properties properties, Map<String, List<String>> locations,
            ToolSettings settings) {

        String pImplPath = settings.getPortalImplPath();

        // The map lookup works because both values discover can store as the portal-impl path are
        // keys of the search map.
        if (StringUtils.isEmpty(pImplPath) || locations.get(pImplPath).isEmpty()) {
            throw new PatchingException(
                "The portal-impl.jar" +
                    " has not been detected in the given directory tree.");
        }

        logger.debug(
            "The " + pImplPath + " has been detected for patching.");

        List<String> kernelLoc = locations.get("portal-kernel.jar");

        if (kernelLoc.isEmpty()) {
            throw new PatchingException(
                "portal-kernel.jar" +
                    "hasn't been detected in the given directory tree.");
        }

        logger.debug(
            "The " + "portal-kernel.jar" +
                " has been detected for patching.");

        List<String> portalImplLoc = locations.get(pImplPath);

        // Each put overwrites the previous one, so with several hits the property keeps the last
        // location listed; the exception below then marks the value as ambiguous.
        for (String s : portalImplLoc) {
            properties.put("war.path", s);
        }

        for (String s : kernelLoc) {
            properties.put("global.lib.path", s);
        }

        // Stop if one of the resources can be found in more paths.
        if (!kernelLoc.isEmpty()) {
            if ((portalImplLoc.size() > 1) || (kernelLoc.size() > 1)) {
                throw new DefaultPatchingException();
            }
        }
    }

    /**
     * Adds liferay.home from a second full scan of path, but only when the jar reports a build
     * number of at least 7000. A result of 0, meaning the number could not be read, or any lower
     * number skips the step without error: 6210 returns early, while 7310 goes on to the scan.
     */
    private void detectLiferayHome(Properties properties, String path) {

        int buildNumber = readBuildNumber(properties);

        if (buildNumber == 0) {
            logger.warn(
                "Cannot determine the portal version, Liferay home detection will be skipped");

            return;
        } else if (buildNumber < 7000) {
            return;
        }

        logger.debug(
            "Liferay Portal Build Number: " + buildNumber);

        Map<String, List<String>> forSearch = new HashMap<>();

        forSearch.put(".liferay-home", new ArrayList<>());

        try {
            scanDirectory(path, forSearch, new AllFilesFilter());
        } catch (Exception e) {
            logger.error(
                "Problem finding path: " + ".liferay-home", e);

            throw e;
        }

        List<String> liferayHome = forSearch.get(".liferay-home");

        // A placeholder is stored before throwing so the logged configuration shows the user which
        // value to fill in.
        if ((liferayHome == null) || liferayHome.isEmpty()) {
            properties.put(
                "liferay.home", "[please enter manually]");

            throw new PatchingException(
                "The " + ".liferay-home" +
                    " has not been detected in the given directory tree.");
        }

        logger.debug(
            "The " + ".liferay-home" + " has been detected.");

        // As with the jars, the last location found wins, and more than one hit raises the
        // exception below after the property is set.
        for (String s : liferayHome) {
            properties.put("liferay.home", s);
        }

        // If one of the resources can be found in more paths.
        if (liferayHome.size() > 1) {
            throw new DefaultPatchingException(
                "The system found more possible locations. Please include " +
                    "only one line per property in your configuration. " +
                        "If you need to patch more" +
                        "Liferay instances, please use profiles.");
        }
    }

    /**
     * Returns 0 whenever the number cannot be read. A missing manifest or build attribute, a
     * non-numeric value and I/O errors are all caught here; PatchingExceptions are logged as
     * warnings and everything else at debug level.
     */
    private int readBuildNumber(Properties properties) {
        int buildNumber = 0;

        try {
            String warPath =
                    properties.getProperty("war.path");

            if (warPath != null) {
                warPath = warPath.trim();
            }

            String portalJarPath =
                    ToolUtil.getPortalImplJarPath(
                    warPath);

            Manifest mf;

            try (JarFile portalJarFile = new JarFile(portalJarPath)) {
                mf = portalJarFile.getManifest();
            }

            if (mf == null) {
                throw new PatchingException(
                    "Cannot find the portal-impl.jar. Please check the " +
                        "configuration.");
            }

            Attributes attributes = mf.getMainAttributes();

            // The parent build number takes precedence; the plain build number is read only when
            // that attribute is absent or empty.
            String prodBuildNr =
                    attributes.
                    getValue("Liferay-Portal-Parent-Build-Number");

            if (StringUtils.isEmpty(prodBuildNr)) {
                prodBuildNr =
                        attributes.getValue(
                                "Liferay-Portal-Build-Number");
            }

            if (StringUtils.isEmpty(prodBuildNr)) {
                throw new PatchingException("Unknown product version");
            }

            buildNumber = Integer.parseInt(prodBuildNr);
        } catch (PatchingException e) {
            logger.warn(e.getMessage());
        } catch (Exception e) {
            logger.debug(e);
        }

        return buildNumber;
    }

    /**
     * For every search key the file name ends with, stores the name with that suffix cut off. For
     * example "/srv/app/ROOT/WEB-INF/lib/portal-impl.jar" against the key
     * "WEB-INF/lib/portal-impl.jar" stores "/srv/app/ROOT/". One name can match several keys and
     * is then added to each list.
     */
    private static void collectMatches(
            String filename, Map<String, List<String>> forSearch) {

        for (Map.Entry<String, List<String>> entry : forSearch.entrySet()) {
            if (filename.endsWith(entry.getKey())) {
                int length = entry.getKey().length();
                String path = filename.substring(
                        0, filename.length() - length);
                List<String> locations = entry.getValue();

                locations.add(path);
            }
        }
    }

    /**
     * Only logs the formatted properties and asks the user to save them to cfgPath; nothing is
     * written to disk.
     */
    private static void logUnsavedConfig(
            Properties properties, String cfgPath) {

        MessageBuilder sb = new MessageBuilder();

        sb.append("Configuration:");
        sb.append("\n");
        sb.append(ToolUtil.formatProperties(properties));
        logger.info(sb.toString());

        logger.warn(
            "The configuration has not been saved. Please save this to the " +
                cfgPath + " file.");
    }

    /**
     * Walks path depth first. Every entry the filter accepts, directories included, is offered to
     * collectMatches before the walk descends into it.
     */
    private void scanDirectory(
            String path, Map<String, List<String>> forSearch,
            FilenameFilter filter) {

        File dir = new File(path);

        // File.list returns null when path is not a readable directory, so an unreadable
        // subdirectory is reported and skipped while the rest of the walk continues.
        if (dir.list() == null) {
            logger.warn(
                "You do not have permission to read the contents of directory: " +
                    path);

            return;
        }

        String[] entries = dir.list(filter);

        for (String entry : entries) {
            String filename = StringUtils.appendSeparator(path) + entry;

            collectMatches(filename, forSearch);

            File file = new File(filename);

            // skip symbolic links
            if (file.isDirectory() &&
                !Files.isSymbolicLink(file.toPath())) {

                scanDirectory(filename, forSearch, filter);
            }
        }
    }

    private static Logger logger = LogManager.getLogger(
            AutoDiscovery.class);

}
