package com.liferay.patching.tool.model;

import java.util.List;

/**
 * Holds the product version, the build number and the lists of fixed issues and
 * installed patches.
 *
 */
public  final class PatchInfo {

    /**
     * The lists are stored as given, not copied, so later changes made by the caller show through
     * here.
     */
    public PatchInfo(String version,
                     String buildNumber,
                     List<String> fixedIssues,
                     List<String> installedPatches) {

        this.version = version;
        this.buildNumber = buildNumber;
        this.fixedIssues = fixedIssues;
        this.installedPatches = installedPatches;
    }

    public List<String> fixedIssues;
    public List<String> installedPatches;
    public String version;
    public String buildNumber;

}
