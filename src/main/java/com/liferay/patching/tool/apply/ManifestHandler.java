package com.liferay.patching.tool.apply;

/**
 * Writes the installed patches and fixed issues into the product manifest.
 */
public class ManifestHandler {
}
