package com.liferay.patching.tool.util;

import com.liferay.patching.tool.model.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Path, configuration and version helpers of the tool.
 */
public final class ToolUtil {

	/**
	 * @return the properties as sorted key=value lines
	 */
	public static String formatProperties(Properties properties) {
		StringBuilder sb = new StringBuilder();

		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			if (sb.length() > 0) {
				sb.append('\n');
			}

			sb.append(key);
			sb.append('=');
			sb.append(properties.getProperty(key));
		}

		return sb.toString();
	}

	/**
	 * Reads the tool's version name and build number from the manifest of the tool's jar in the
	 * folder; without such a jar the build number is 0.
	 */
	public static VersionInfo readVersionInfo(String folder) {
		File[] jars = new File(folder).listFiles(
			(dir, name) -> name.endsWith(".jar"));

		if (jars != null) {
			for (File jar : jars) {
				try (JarFile jarFile = new JarFile(jar)) {
					Manifest manifest = jarFile.getManifest();

					if (manifest == null) {
						continue;
					}

					Attributes attributes = manifest.getMainAttributes();

					String buildNumber = attributes.getValue(
						"Patching-Tool-Build-Number");

					if (buildNumber != null) {
						return new VersionInfo(
							Integer.valueOf(buildNumber.trim()),
							attributes.getValue("Patching-Tool-Version"));
					}
				}
				catch (IOException ioException) {

					// Not a readable jar; the next one may be the tool's.

				}
			}
		}

		return new VersionInfo(0, null);
	}

	/**
	 * @return true when the path has Windows separators
	 */
	public static boolean hasWindowsSeparators(String path) {
		return path.indexOf('\\') >= 0;
	}

	/**
	 * @return the path of portal-impl.jar in the web application folder
	 */
	public static String getPortalImplJarPath(String warPath) {
		String webAppPath = StringUtils.appendSeparator(warPath);

		if (new File(webAppPath + "WEB-INF/shielded-container-lib").isDirectory()) {
			return webAppPath + "WEB-INF/shielded-container-lib/portal-impl.jar";
		}

		return webAppPath + "WEB-INF/lib/portal-impl.jar";
	}

	/**
	 * @return true when the last part of the path names no jar
	 */
	public static boolean isNotJar(String path) {
		return !String.valueOf(
			Paths.get(path).getFileName()
		).endsWith(
			".jar"
		);
	}

	/**
	 * @return the path with "/" separators
	 */
	public static String toUnixSeparators(String path) {
		return path.replace('\\', '/');
	}

}
