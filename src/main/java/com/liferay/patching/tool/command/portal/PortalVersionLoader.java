/*
 * Reads the installed portal's version data from the portal-impl.jar and portal-kernel.jar
 * manifests and returns it as a PatchInfo. loadPortalInfo delegates to readPortalInfo.
 * readPortalInfo checks that both manifests exist and reads the build number. It then fills in
 * missing module-framework folder properties on the passed ToolSettings and checks key directories
 * before collecting version, fixed issues and patch levels. getPatchLevels merges tokens taken
 * from the version display name with the installed-patches attribute into a sorted list without
 * duplicates. Failures inside the reading block surface as ListArgumentException.
 */
package com.liferay.patching.tool.command.portal;

import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.exception.list.ListArgumentException;
import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.apply.FileOperations;
import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.util.StringUtils;
import com.liferay.patching.tool.util.ToolUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortalVersionLoader {
	private static Logger logger = LogManager.getLogger(PortalVersionLoader.class);
	
	private static FileOperations fileOperations = ServiceLocator.getFileOperations();

	/**
	 * Besides returning the PatchInfo, this call can write default folder properties into the
	 * given configuration, so later readers of it see the filled-in paths.
	 */
	public static PatchInfo loadPortalInfo(final ToolSettings configuration) {
		return readPortalInfo(configuration, true);
	}
	
	@SuppressWarnings("unused")
	private static PatchInfo readPortalInfo(final ToolSettings configuration, final boolean strictMode) {
		String version;
		List<String> fixedIssues = new ArrayList<>();
		List<String> installedPatches = new ArrayList<>();
		String parentBuildNumber;
		// Resolved outside the try block, so a failure here is not converted into a
		// ListArgumentException.
		String portalImplJarPath = ToolUtil.getPortalImplJarPath(configuration.getFolderProperty("war.path"));
		
		try (var jarFile = new JarFile(portalImplJarPath)) {
			String libPath = configuration.getFolderProperty("global.lib.path");
			String warPath = configuration.getFolderProperty("war.path");
			
			// The global lib directory is tried first; the WAR copy below is used only when this
			// file does not exist.
			String kernelJarPath = libPath + "/portal-kernel.jar";
			Path path = Paths.get(kernelJarPath);
			Manifest kernelManifest;
			
			// Fall back to the portal-kernel.jar packaged inside the WAR
			if (Files.notExists(path)) {
				kernelJarPath = warPath + "/WEB-INF/shielded-container-lib/portal-kernel.jar";
			}
						
			try (JarFile jar = new JarFile(kernelJarPath)) {
				kernelManifest = jar.getManifest();
			} catch (Exception exception) {
				// This ListArgumentException is caught by the outer catch and rethrown with the
				// same message.
				throw new ListArgumentException(exception.getMessage());
			}

			if (kernelManifest == null) {
				throw new ListArgumentException(
						"Cannot find portal-kernel.jar. " +
						"Please check the  configuration or delete the existing " +
						"configuration and run auto-discovery again.");
			}
			
			Manifest manifest = jarFile.getManifest();
			
			if (manifest == null) {
				throw new ListArgumentException(
						"Cannot find the portal-impl.jar. Please check the " +
						"configuration or delete the existing configuration and run auto-discovery again.");
			}
			
			var main = manifest.getMainAttributes();
			
			int buildNumber;
			
			// The parent build number wins over the plain build number, and the string kept here
			// is what PatchInfo receives. A non-numeric value makes parseInt throw, which the
			// outer catch turns into a ListArgumentException.
			parentBuildNumber = main.getValue("Liferay-Portal-Parent-Build-Number");
			
			if (StringUtils.isEmpty(parentBuildNumber)) {
				parentBuildNumber = main.getValue("Liferay-Portal-Build-Number");
			}
			
			if (StringUtils.isEmpty(parentBuildNumber)) {
				throw new ListArgumentException("Unknown product version");
			} else {
				buildNumber = Integer.parseInt(parentBuildNumber);
			}
			
			// Checked before the defaults below, because the base path is derived from
			// liferay.home.
			if (configuration.getFolderProperty("liferay.home") == null) {
				throw new ListArgumentException("liferay.home property is not set in the configuration file");
			}
			
			if (configuration.getFolderProperty("module.framework.base.path") == null) {
				// Concatenated without adding a separator: "/opt/lr/" gives "/opt/lr/osgi/". Each
				// later default is built the same way on top of this base.
				configuration.setProperty(
						"module.framework.base.path", 
						new StringBuilder(configuration.getFolderProperty("liferay.home"))
							.append("osgi/")
							.toString());
			}

			// The core directory is only expected below build 7410
			if ((configuration.getFolderProperty("module.framework.core.path") == null)
					&& (buildNumber < 7410)) {
				// For build 7310 this gives base + "core/". At 7410 or above the property stays
				// unset, and the directory check below skips it.
				configuration.setProperty(
						"module.framework.core.path", 
						new StringBuilder(configuration.getFolderProperty("module.framework.base.path"))
							.append("core/")
							.toString());
			}
			
			if (configuration.getFolderProperty("module.framework.modules.path") == null) {
				configuration.setProperty(
						"module.framework.modules.path", 
						new StringBuilder(configuration.getFolderProperty("module.framework.base.path"))
							.append("modules/")
							.toString());
			}
			
			if (configuration.getFolderProperty("module.framework.static.path") == null) {
				configuration.setProperty(
						"module.framework.static.path", 
						new StringBuilder(configuration.getFolderProperty("module.framework.base.path"))
							.append("static/")
							.toString());
			}
			
			if (configuration.getFolderProperty("module.framework.portal.path") == null) {
				configuration.setProperty(
						"module.framework.portal.path", 
						new StringBuilder(configuration.getFolderProperty("module.framework.base.path"))
							.append("portal/")
							.toString());
			}
			
			if (configuration.getFolderProperty("module.framework.marketplace.path") == null) {
				configuration.setProperty(
						"module.framework.marketplace.path", 
						new StringBuilder(configuration.getFolderProperty("module.framework.base.path"))
							.append("marketplace/")
							.toString());
			}
			
			// Only the first failing directory is reported. The modules, static and portal paths
			// are filled in above but are not checked here.
			if (!FileOperations.isDirectory(configuration.getFolderProperty("liferay.home"))) {
				logger.error("The selected directory does not exist: " + configuration.getFolderProperty("liferay.home"));
				throw new ListArgumentException("The liferay.home property in the configuration was not set proprerly.");
			} else if ((buildNumber < 7410) 
					&& (!FileOperations.isDirectory(configuration.getFolderProperty("module.framework.core.path")))) {
				logger.error("The selected directory does not exist: " + configuration.getFolderProperty("module.framework.core.path"));
				throw new ListArgumentException("The module.framework.core.path property in the configuration was not set proprerly.");
			} else if (!FileOperations.isDirectory(configuration.getFolderProperty("module.framework.marketplace.path"))){
				logger.error("The selected directory does not exist: " + configuration.getFolderProperty("module.framework.marketplace.path"));
				throw new ListArgumentException("The module.framework.marketplace.path property in the configuration was not set proprerly.");
			}
						
			// May be null when the attribute is absent; it is passed to PatchInfo unchanged.
			version = main.getValue("Liferay-Portal-Version");
			
			String fixedIssuesValue = main.getValue("Liferay-Portal-Fixed-Issues");
			// The empty case gives an immutable empty list, and otherwise a fixed-size list.
			// Entries are not trimmed: "A, B" gives "A" and " B".
			fixedIssues = StringUtils.isEmpty(fixedIssuesValue)
					? Collections.emptyList()
					: Arrays.asList(fixedIssuesValue.split(","));

			installedPatches = getPatchLevels(main);
		} catch (Exception exception) {
			// Every exception from the block, including the ListArgumentExceptions thrown inside
			// it, is replaced by a new ListArgumentException that keeps only the message, not the
			// cause.
			throw new ListArgumentException(exception.getMessage());
		}
				
		return new PatchInfo(version, parentBuildNumber, fixedIssues, installedPatches);
	}

	/**
	 * The TreeSet keeps the result sorted in natural string order and drops duplicates, so an
	 * entry found both in the display name and in the installed patches appears once.
	 */
	private static List<String> getPatchLevels(Attributes main) {
	    var result = new TreeSet<String>();
	    String displayName = main.getValue("Liferay-Portal-Version-Display-Name");
	    
	    if (!StringUtils.isEmpty(displayName)) {
	        // Matching is case-insensitive. The update number is taken as the third
	        // space-separated word: "X Update 12" gives "u12". A name with fewer than three words
	        // leaves updateVersion empty, so a bare "u" is added.
	        if (displayName.toLowerCase().contains("update")) {
	            if (StringUtils.isEmpty(displayName)) {
	                logger.debug("Liferay-Portal-Version-Display-Name is missing");
	                return Collections.emptyList();
	            }

	            String[] parts = displayName.split(" ");
	            String updateVersion = "";
	            
	            try {
	                updateVersion = parts[2];
	            } catch (IndexOutOfBoundsException exception) {
					logger.debug("No update version found in Liferay-Portal-Version-Display-Name: " + displayName);
	            }
	            
	            result.add("u" + updateVersion);
	        }

	        // The second space-separated word is lowercased: "X SP3" gives "sp3".
	        if (displayName.toLowerCase().contains("sp") && !StringUtils.isEmpty(displayName)) {
	            result.add(displayName.split(" ")[1].toLowerCase());
	        }
	    }

		String value = main.getValue("Liferay-Portal-Installed-Patches");

		if (!StringUtils.isEmpty(value)) {
			// Installed patches are split on single spaces and merged into the same set as the
			// display-name tokens.
			Collections.addAll(result, value.split(" "));
		}
	    
	    return new ArrayList<>(result);
	}
}
