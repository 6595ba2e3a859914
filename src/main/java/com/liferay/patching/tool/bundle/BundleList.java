package com.liferay.patching.tool.bundle;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;

/**
 * Files found below the OSGi folders, read as bundles or as suites.
 */
public abstract class BundleList {

	protected BundleList(Set<Path> files) {
		this.files = files;
	}

	/**
	 * @return the manifest attributes of each bundle, by path
	 */
	public Map<String, Attributes> getBundles() {
		return Collections.emptyMap();
	}

	/**
	 * @return the suite properties of each LPKG, by path
	 */
	public Map<String, Properties> getSuites() {
		return Collections.emptyMap();
	}

	public final Set<Path> files;

}
