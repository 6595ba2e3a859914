/*
 * Shared base for tools: a check for a JAR manifest entry name and a FileOperations instance from
 * ServiceLocator.
 */
package com.liferay.patching.tool.apply;

import java.util.List;
import java.util.Objects;

public class ToolBase {

	protected static boolean hasManifest(List<String> files) {
		return files.stream()
			.anyMatch(s -> Objects.equals("META-INF/MANIFEST.MF", s));
	}

	protected FileOperations		fileCopier = ServiceLocator.getFileOperations();

}
