/*
 * Reads liferay-marketplace.properties from each LPKG as a zip and returns the properties by the
 * LPKG's path string. LPKGs without that entry are left out.
 */
package com.liferay.patching.tool.bundle;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

/**
 * The LPKG files with their liferay-marketplace.properties entry.
 */
public final class LpkgList extends BundleList {

	public LpkgList(Set<Path> files) {
		super(files);
	}

	/**
	 * SneakyThrows lets I/O errors from opening a zip leave as unchecked exceptions, so one
	 * unreadable file ends the whole call.
	 */
	@Override
	@SneakyThrows
	public Map<String, Properties> getSuites() {
		// The TreeMap sorts results by path string, whatever order files has.
		Map<String, Properties> suites = new TreeMap<>();

		for (Path file : files) {
			try (ZipFile zipFile = new ZipFile(file.toFile())) {
				ZipEntry entry = zipFile.getEntry(
					"liferay-marketplace.properties");

				if (entry == null) {
					continue;
				}

				Properties properties = new Properties();

				try (InputStream in = zipFile.getInputStream(entry)) {
					properties.load(in);
				}

				suites.put(file.toString(), properties);
			}
		}

		return suites;
	}

}
