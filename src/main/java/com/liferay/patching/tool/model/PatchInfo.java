package com.liferay.patching.tool.model;

import java.util.List;

/**
 * Holds the patch name, the version label and the lists of added and removed
 * files.
 *
 */
public  final class PatchInfo {

    /**
     * The lists are stored as given, not copied, so later changes made by the caller show through
     * here.
     */
    public PatchInfo(String name,
                     String label,
                     List<String> newModules,
                     List<String> removedModules) {

        this.patchName = name;
        this.label = label;
        this.addedFiles = newModules;
        this.removedFiles = removedModules;
    }

    public List<String> addedFiles;
    public List<String> removedFiles;
    public String patchName;
    public String label;

}
