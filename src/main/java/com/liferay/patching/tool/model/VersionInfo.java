package com.liferay.patching.tool.model;

/**
 * This class contains information about the installed Patching Tool version.
 *
 */
public final class VersionInfo {

    public VersionInfo(Integer buildNumber, String versionName) {
        this.buildNumber = buildNumber;
        this.versionName = versionName;
    }

    public String versionName;
    /**
     * Compared against each patch's required tool version during loading.
     */
    public Integer buildNumber;
}
