/*
 * Exposes the fields of one patch from a shared map. Documentation values are stored under
 * "section.key", and lists sit under their own keys. String getters return the value's text or
 * null. List getters return an empty list when the key is absent. Status and reason are separate
 * mutable state, starting as INSTALLABLE and empty.
 */
package com.liferay.patching.tool.patch;

import com.liferay.patching.tool.patch.file.FileChecksum;
import com.liferay.patching.tool.patch.file.FileRename;
import com.liferay.patching.tool.patch.model.JarPatch;
import com.liferay.patching.tool.patch.model.LpkgPatch;
import com.liferay.patching.tool.status.PatchStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A patch archive, read from the map PatchLoader fills: the documentation's keys as
 * "section.key", plus the lists of its other JSON files.
 */
public class Patch {

	public Patch(HashMap<String, Object> data) {
		_data = data;
	}

	public void addMessage(String message) {
		// Messages are concatenated with no separator.
		_reason = _reason + message;
	}

	public String getBuildTarget() {
		return _getString("build.target");
	}

	@SuppressWarnings("unchecked")
	public List<FileChecksum> getChecksumEntries() {
		// Unlike _getList, this returns null when the key is absent.
		return (List<FileChecksum>)_data.get("file-checksums");
	}

	public FileChecksum getChecksumsFileEntry() {
		return new FileChecksum(
			"checksums.json", _getString("file-checksums.checksums.json"));
	}

	public String getDescription() {
		return _getString("patch.description");
	}

	public String getDetails() {
		// This calls getToolVersion, so it throws whenever that does.
		return "It requires Patching Tool build " + getToolVersion() +
			" or newer.";
	}

	public String getDisplayName() {
		// getDisplayName and getPatchName both return the patch.id value.
		return getName();
	}

	public String getFixPackLevel() {
		return _getString("build.fix-pack-level");
	}

	public List<String> getFixedIssues() {
		return _getList("fixed-issues");
	}

	public String getIncludedParts() {
		return _getString("build.included-parts");
	}

	public List<JarPatch> getJarFiles() {
		return _getList("jar_files");
	}

	public String getLocation() {
		return _getString("zip-path");
	}

	public List<LpkgPatch> getLpkgFiles() {
		return _getList("lpkg_files");
	}

	public String getName() {
		return _getString("patch.id");
	}

	public List<String> getNewArchives() {
		return _getList("new_archives_list");
	}

	public List<String> getNewFiles() {
		return _getList("new_files_list");
	}

	/**
	 * @param kind "added", "modified" or "removed"
	 */
	public List<String> getOtherFiles(String kind) {
		return _getList("other_files." + kind);
	}

	public String getPatchName() {
		return getName();
	}

	public String getReason() {
		return _reason;
	}

	public List<FileRename> getRenames() {
		return _getList("renames_list");
	}

	public String getRequiredVersion() {
		return _getString("build.product-version");
	}

	public PatchStatus getStatus() {
		return _status;
	}

	public Integer getToolVersion() {
		// Integer.valueOf throws NumberFormatException when the key is absent or not a number.
		return Integer.valueOf(_getString("patching-tool.required-version"));
	}

	public String getType() {
		return _getString("patch.type");
	}

	public String getVersion() {
		return _getString("patch.version");
	}

	public void setReason(String reason) {
		_reason = reason;
	}

	public void setStatus(PatchStatus status) {
		_status = status;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> _getList(String key) {
		// When the key is absent, each call gets a new empty list, so additions to it are not
		// stored.
		return (List<T>)_data.getOrDefault(key, new ArrayList<>());
	}

	private String _getString(String key) {
		Object value = _data.get(key);

		// This check is needed because String.valueOf(null) would give the text "null" instead of
		// null.
		if (value == null) {
			return null;
		}

		return String.valueOf(value);
	}

	private final HashMap<String, Object> _data;
	private String _reason = "";
	private PatchStatus _status = PatchStatus.INSTALLABLE;

}
