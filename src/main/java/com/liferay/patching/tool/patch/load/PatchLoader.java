/*
 * Builds the set of patches found as zip files in the configured patches folder. loadPatches reads
 * the portal's own version first and lists the folder through PatchZipFilter. readPatch then turns
 * each zip into a HotfixPatch or FixPackPatch built from five JSON entries read through the
 * HashReader. The patches go into a set ordered by PatchComparator; checkToolVersion aborts the
 * load if any patch needs a newer tool, and markWrongVersion flags installable patches built for
 * another portal version. Problems in a patch surface as ToolWrapperException or
 * DataRuntimeException instead of being collected.
 */
package com.liferay.patching.tool.patch.load;

import com.liferay.patching.tool.apply.ServiceLocator;
import com.liferay.patching.tool.apply.Verifier;
import com.liferay.patching.tool.compare.PatchComparator;
import com.liferay.patching.tool.exception.PatchingException;
import com.liferay.patching.tool.exception.data.DataRuntimeException;
import com.liferay.patching.tool.exception.wrapper.ToolWrapperException;
import com.liferay.patching.tool.command.portal.PortalVersionLoader;
import com.liferay.patching.tool.filter.PatchZipFilter;
import com.liferay.patching.tool.model.PatchInfo;
import com.liferay.patching.tool.model.VersionInfo;
import com.liferay.patching.tool.patch.FixPackPatch;
import com.liferay.patching.tool.patch.HotfixPatch;
import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.status.PatchStatus;
import com.liferay.patching.tool.util.HashReader;
import com.liferay.patching.tool.util.json.PatchJsonReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class can be used to load all the distributed fix packs.
 *
 */
public class PatchLoader {

    public final Set<Patch> loadPatches(ToolSettings settings) {
        PatchInfo portalInfo = PortalVersionLoader.loadPortalInfo(settings);

        File patchDirectory = new File(settings.getPatchesFolder());

        // The directory is checked before it is listed, so the list call below runs on an
        // existing, readable directory.
        checkPatchDirectory(patchDirectory);

        String[] patchFileStrings = patchDirectory.list(new PatchZipFilter());

        List<String> nameList =
                new ArrayList<String>(Arrays.asList(patchFileStrings));

        List<File> patchFiles = new ArrayList<File>();

        VersionInfo version = settings.getVersionInfo();

        for (String name : nameList) {
            String filename = patchDirectory + "/" + name;

            patchFiles.add(new File(filename));
        }

        SortedSet<Patch> patches = parsePatches(patchFiles);

        // The tool-version check runs first, so an incompatible patch stops the load before any
        // status is changed.
        checkToolVersion(patches, version);
        markWrongVersion(patches, portalInfo.buildNumber);

        return patches;
    }

    private SortedSet<Patch> parsePatches(List<File> patchFiles) {
        // A TreeSet treats patches that PatchComparator reports as equal as duplicates and keeps
        // only the first one added.
        SortedSet<Patch> set =
                new TreeSet<Patch>(
                        new PatchComparator());

        for (File patchFile : patchFiles) {

            Patch patch = readPatch(patchFile.getAbsolutePath());
            set.add(patch);
        }

        return set;
    }

    public static void checkPatchDirectory(File patchDirectory) {
        if (!patchDirectory.exists() || !patchDirectory.isDirectory()
                || !patchDirectory.canRead()) {

            throw new PatchingException("Cannot read patch directory: "
                    + patchDirectory);
        }
    }

    /**
     * Reads the five required JSON entries from the zip at path, fails if any is absent, and
     * assembles the map the patch classes are built from.
     */
    private static Patch readPatch(String path) {
        Patch patch;

        HashReader hashReader = ServiceLocator.getHashes();

        String docFile = null;
        String checksumFile = null;
        String renamesFile = null;
        String newFilesFile = null;
        String newArchivesFile = null;

        try {
            docFile = hashReader.readEntry(path, "fixpack_documentation.json");
            checksumFile =
                    hashReader.readEntry(path, "checksums.json");
            renamesFile =
                    hashReader.readEntry(path, "renames.json");
            newFilesFile =
                    hashReader.readEntry(path, "new_files.json");
            newArchivesFile =
                    hashReader.readEntry(
                            path, "new_archives.json");
        } catch (IOException e) {
            throw new ToolWrapperException(e.getMessage());
        }

        // Every entry is required; a null from readEntry is taken to mean the zip lacks that
        // entry.
        if ((docFile == null) || (checksumFile == null) || (renamesFile ==
                    null) || (newFilesFile == null) ||
                (newArchivesFile == null)) {

            throw new ToolWrapperException(
                    "Invalid patch file - " + path);
        }

        PatchJsonReader patchJsonReader = new PatchJsonReader();

        Map<String, Object> patchRoot = new HashMap<>(); // root

        JSONObject documentation = new JSONObject(docFile);

        // Each documentation section is added to patchRoot by its own PatchJsonReader method; a
        // missing section makes getJSONObject or getJSONArray throw a JSONException.
        PatchJsonReader.addPatchSection(
                    patchRoot, documentation.getJSONObject("patch"));
        PatchJsonReader.addBuildSection(
                    patchRoot, documentation.getJSONObject("build"));
        PatchJsonReader.addFixedIssues(
                    patchRoot, documentation.getJSONArray("fixed-issues"));
        PatchJsonReader.addPatchingToolSection(
                    patchRoot, documentation.getJSONObject("patching-tool"));

        JSONObject filesSection =
                documentation.getJSONObject("files");

        patchJsonReader.addLpkgFiles(
            patchRoot, filesSection.getJSONArray("lpkg_files"));
        patchJsonReader.addJarFiles(
            patchRoot, filesSection.getJSONArray("jar_files"));
        PatchJsonReader.addOtherFiles(
            patchRoot, filesSection.getJSONObject("other_files"));
        PatchJsonReader.addFileChecksums(
            patchRoot, documentation.getJSONObject("file-checksums"));

        List<?> checksums =
                patchJsonReader.readChecksums(checksumFile, true);
        List<?> renames = patchJsonReader.readRenames(renamesFile);
        List<?> newFiles = patchJsonReader.readNewFiles(newFilesFile);
        List<?> newArchives =
                patchJsonReader.readNewArchives(newArchivesFile);

        Map<String, Object> patchData = new HashMap<>(patchRoot);

        patchData.putAll(patchRoot);

        // The parsed contents of the other four entries and the zip's own path are stored beside
        // the documentation data.
        patchData.put("file-checksums", checksums);
        patchData.put("zip-path", path);
        patchData.put("renames_list", renames);
        patchData.put("new_files_list", newFiles);
        patchData.put("new_archives_list", newArchives);

        String patchType = (String) patchData.get("patch.type");

        // Only "hotfix" and "fixpack" are accepted, and any other value throws with the value
        // itself as the message. The HashMap casts hold because patchData is created as a HashMap.
        switch (patchType) {
            case "hotfix":
                patch = new HotfixPatch((HashMap<String, Object>) patchData);

                break;

            case "fixpack":
                patch = new FixPackPatch((HashMap<String, Object>) patchData);

                break;

            default:
                throw new ToolWrapperException(patchType);
        }

        return patch;
    }

    /**
     * Only patches that are still INSTALLABLE are changed. For example, with a portal build number
     * of "7413", a patch whose required version is "7310" becomes WRONG_VERSION with the reason
     * "requires version 7310". A null build number leaves every status as it is.
     */
    private static void markWrongVersion(
            SortedSet<Patch> patches, String portalVersionLabel) {

        if (portalVersionLabel == null) {
            return;
        }

        for (Patch patch : patches) {
            if ((patch.getStatus() == PatchStatus.INSTALLABLE) &&
                !portalVersionLabel.equals(patch.getRequiredVersion())) {

                patch.setStatus(PatchStatus.WRONG_VERSION);
                patch.setReason(
                        "requires version " + patch.getRequiredVersion());
            }
        }
    }

    /**
     * Compares the unboxed numbers, so a patch that needs tool build 45 on a running build 44
     * throws at that patch, and no later patch is checked.
     */
    private static void checkToolVersion(
            Set<Patch> patches, VersionInfo version) {

        Integer buildNumber = version.buildNumber;

        for (Patch patch : patches) {
            Integer patchToolVersion = patch.getToolVersion();

            if (patchToolVersion > buildNumber) {
                logger.debug(
                        "Patch " + patch.getName() +
                                " requires patching-tool version " +
                                    patchToolVersion +
                                		", running Patching Tool is stopped.");

                throw new DataRuntimeException(
                        "'" + patch.getName() +
                                "' is incompatible with Patching Tool version " +
                                    version.versionName + ". " +
                                        patch.getDetails());
            }
        }
    }

    private static Logger logger = LogManager.getLogger(PatchLoader.class);
    public final Verifier verifier = ServiceLocator.getVerifier(false);


}
