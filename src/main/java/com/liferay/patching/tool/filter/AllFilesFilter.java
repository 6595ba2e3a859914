package com.liferay.patching.tool.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This concrete implementation of the FilenameFilter interface allows all files
 */
public final class AllFilesFilter implements FilenameFilter {

  @Override
  public final boolean accept(File dir, String name) {
    // Every name is accepted, so a listing filtered with this keeps every entry.
    return true;
  }
}
