/*
 * Opens every file ending in ".jar" and keeps those whose manifest has a Bundle-SymbolicName. It
 * maps each one's path string to its main attributes, sorted by path.
 */
package com.liferay.patching.tool.bundle;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import lombok.SneakyThrows;

/**
 * The jars among the files whose manifest names a Bundle-SymbolicName.
 */
public final class ModuleList extends BundleList {

	public ModuleList(Set<Path> files) {
		super(files);
	}

	/**
	 * SneakyThrows turns an I/O error on any jar into an unchecked exception for the whole call.
	 */
	@Override
	@SneakyThrows
	public Map<String, Attributes> getBundles() {
		Map<String, Attributes> bundles = new TreeMap<>();

		for (Path file : files) {
			// The suffix match is case-sensitive, so a file ending in ".JAR" is skipped.
			if (!file.toString().endsWith(".jar")) {
				continue;
			}

			try (JarFile jarFile = new JarFile(file.toFile())) {
				Manifest manifest = jarFile.getManifest();

				// getManifest returns null for a jar without a manifest, and such jars are
				// skipped.
				if ((manifest != null) &&
					(manifest.getMainAttributes().getValue(
						"Bundle-SymbolicName") != null)) {

					bundles.put(file.toString(), manifest.getMainAttributes());
				}
			}
		}

		return bundles;
	}

}
