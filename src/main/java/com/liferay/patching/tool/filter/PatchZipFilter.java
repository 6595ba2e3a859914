package com.liferay.patching.tool.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This concrete implementation of the FilenameFilter interface
 * allows only patch files excluding liferay-patching-files
 */
public final class PatchZipFilter implements FilenameFilter {

  @Override
  public final boolean accept(File dir, String name) {
    boolean result = false;

    // The suffix test is case-sensitive, so "a.ZIP" is rejected, and
    // "liferay-patching-files-1.zip" is rejected despite its ".zip" suffix.
    if (name.endsWith(".zip") && !name.startsWith("liferay-patching-files-")) {
      result = true;
    }

    return result;
  }
}
