/*
 * Groups file renames by key: add creates a key's set on first use and adds each old-to-new path
 * pair to it, and entriesByKey is exposed for reading the result.
 */
package com.liferay.patching.tool.index;

import com.liferay.patching.tool.patch.file.FileRename;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class EntryIndex {

    public EntryIndex() {
        entriesByKey = new HashMap<String, Set<FileRename>>();
    }

    public final void add(
            String key, String oldPath, String newPath) {

        Set<FileRename> renames = entriesByKey.get(key);

        if (renames == null) {
            HashSet<FileRename> newRenames = new HashSet<FileRename>();

            newRenames.add(new FileRename(oldPath, newPath));

            entriesByKey.put(key, newRenames);
        } else {
            renames.add(new FileRename(oldPath, newPath));
        }
    }
    
    
    public Map<String,Set<FileRename>> entriesByKey;
}
