package com.liferay.patching.tool.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This concrete implementation of the FilenameFilter interface
 * allows only visible files
 */
public final class VisibleFilesFilter implements FilenameFilter {

  @Override
  public final boolean accept(File dir, String name) {
    // A name starting with a dot counts as hidden, so ".gitignore" is rejected while an empty name
    // is accepted.
    return !name.startsWith(".");
  }
}
