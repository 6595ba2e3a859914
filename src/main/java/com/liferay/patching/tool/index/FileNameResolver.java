/*
 * Maps a path to a bare file name by looking it up in lists of old-to-new path renames. Lookups
 * match by substring containment and take the first hit in list order, and each public method ends
 * by keeping only the last path element. resolveFileName follows a rename backwards to the old
 * name, resolveTarget follows it forwards to the new name, and resolveRenamed consults only the
 * second list when one was given.
 */
package com.liferay.patching.tool.index;

import com.liferay.patching.tool.patch.file.FileRename;
import com.liferay.patching.tool.util.ToolUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

/**
 * Resolves the file name of an entry, following the recorded renames.
 *
 */
public final class FileNameResolver {

    /**
     * Constructing a new instance of the FileNameResolver class.
     * @param primary  primary path
     * @param alternate alternate path
     * @param entries the list of entries
     *
     */
    public FileNameResolver(
            String primary, String alternate, List<FileRename> entries) {

        alternatePath = alternate;
        this.entries = entries;
        primaryPath = primary;
    }

    public FileNameResolver(
            String primary, String alternate, List<FileRename> entries,
            List<FileRename> renamed) {

        primaryPath = primary;
        alternatePath = alternate;
        this.entries = entries;
        renamedEntries = renamed;
    }

    /**
     * This method returns the file name.
     * @return the file name
     */
    public final String resolveFileName() {
        // With no renames, the alternate path is used only when the primary path has no Windows
        // separators and ToolUtil.isNotJar accepts it.
        if (entries.isEmpty()) {
            if (ToolUtil.hasWindowsSeparators(primaryPath)) {
                return fileNameOf(primaryPath);
            } else if (ToolUtil.isNotJar(primaryPath)) {
                return fileNameOf(alternatePath);
            } else {
                return fileNameOf(primaryPath);
            }
        }

        // Two-step lookup: find the entry whose old path contains primaryPath, then the renamed
        // entry whose new path contains that entry's new path, and return the renamed entry's old
        // name. Both lookups must match, or Optional.get throws NoSuchElementException.
        if ((renamedEntries != null) && !renamedEntries.isEmpty()) {

            Optional<FileRename> orig =
                    entries.stream().filter(
                    (FileRename e) -> (e.oldPath.contains(primaryPath))).
                    findFirst();

            String renamedPath = orig.get().newPath;

            Optional<FileRename> resolved =
                    renamedEntries.stream().filter(
                    (FileRename e) -> (e.newPath.contains(renamedPath))).
                    findFirst();

            return resolve(resolved.get().oldPath, false);
        }

        // For example, primaryPath "lib/b.jar" and a rename from "WEB-INF/lib/a.jar" to
        // "WEB-INF/lib/b.jar" yield "a.jar".
        Optional<FileRename> orig =
                entries.stream().filter(
                (FileRename e) -> (e.newPath.contains(primaryPath))).
                findFirst();

        if (orig.isPresent()) {
            return resolve(orig.get().oldPath, false);
        }

        String lookForPath;

        if (ToolUtil.isNotJar(primaryPath)) {
            lookForPath = alternatePath;
        } else {
            lookForPath = primaryPath;
        }

        return resolve(lookForPath, false);
    }

    /**
     * This method returns the renamed file name.
     * @return renamed file name
     *
     */
    public final String resolveRenamed() {
        // Without a renamed list this falls back to the whole resolveFileName logic, not simply to
        // primaryPath.
        if (renamedEntries == null) {
            return resolveFileName();
        }

        Optional<FileRename> resolved =
                renamedEntries.stream().filter(
                (FileRename e) -> (e.newPath.contains(primaryPath))).
                findFirst();

        if (resolved.isPresent()) {
            return fileNameOf(resolved.get().oldPath);
        } else {
            return fileNameOf(primaryPath);
        }
    }

    /**
     * This method returns the target file name.
     * @return target file name
     */
    public final String resolveTarget() {
        if (entries.isEmpty()) {
            return fileNameOf(primaryPath);
        }

        Optional<FileRename> orig =
                entries.stream().filter(
                (FileRename e) -> (e.oldPath.contains(primaryPath))).
                findFirst();

        // The forward direction of the example above: primaryPath "lib/a.jar" yields "b.jar", and
        // with no matching rename the primary path's own name is returned.
        return fileNameOf(orig.isPresent() ? orig.get().newPath : primaryPath);
    }

    private String resolve(
            String givenPath, boolean fullPathRequired) {

        if (fullPathRequired) {
            return givenPath;
        } else {
            return fileNameOf(givenPath);
        }
    }

    /**
     * Takes the last path element as split by the default file system's separators.
     */
    private static String fileNameOf(String path) {
        Path p = Paths.get(path);

        return p.getFileName().toString();
    }
    
    private List<FileRename> entries;
    private String alternatePath;
    private String primaryPath;
    private List<FileRename> renamedEntries = null;
}
