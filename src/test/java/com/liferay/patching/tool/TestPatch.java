/*
 * Collects a patch's documentation JSON, its binaries and its new_files and new_archives lists
 * through chained calls. build() then writes them to build/<id> beside the patches folder and runs
 * stubs/SignPatch.java, which zips and signs them into <id>.zip in the patches folder. Where jar()
 * records an entry depends on whether lpkg() was called before it, so the order of calls shapes
 * the documentation.
 */
package com.liferay.patching.tool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays a patch out in a folder as the patch format says and signs it into a zip with the signer
 * of stubs/.
 */
public final class TestPatch {

	/**
	 * Starts every file list empty so the later calls can only append. The required tool version
	 * starts at 0, and included-parts is derived from the version, so version "1" gives
	 * "portal-1".
	 */
	public TestPatch(String id, String type, String version, String productVersion, String level) {
		_documentation.put(
			"patch",
			new JSONObject().put("id", id).put("type", type).put("version", version).put(
				"description", "Patch " + id));
		_documentation.put(
			"build",
			new JSONObject().put("product-version", productVersion).put(
				"fix-pack-level", level).put("target", "LIFERAY").put("included-parts", "portal-" + version));
		_documentation.put("patching-tool", new JSONObject().put("required-version", 0));
		_documentation.put("fixed-issues", new JSONArray());
		_documentation.put(
			"files",
			new JSONObject().put("jar_files", new JSONArray()).put("lpkg_files", new JSONArray()).put(
				"other_files",
				new JSONObject().put("added", new JSONArray()).put("modified", new JSONArray()).put(
					"removed", new JSONArray())));

		_id = id;
	}

	/**
	 * Keyed by token path, so a second call with the same path replaces the content; it is written
	 * as UTF-8 under binaries/.
	 */
	public TestPatch binary(String tokenPath, String content) {
		_binaries.put(tokenPath, content);

		return this;
	}

	/**
	 * The work folder is a sibling of the patches folder. For tool/patches and id hotfix-1-7310 it
	 * is tool/build/hotfix-1-7310, and the zip is tool/patches/hotfix-1-7310.zip. Building the
	 * same id again overwrites the files of the same name and the zip.
	 */
	public Path build(Path patchesFolder) throws Exception {
		Path folder = Files.createDirectories(patchesFolder.resolveSibling("build/" + _id));

		// Indented by 2 for readability.
		Files.writeString(folder.resolve("fixpack_documentation.json"), _documentation.toString(2));
		Files.writeString(folder.resolve("new_files.json"), _newFiles.toString());
		Files.writeString(folder.resolve("new_archives.json"), _newArchives.toString());

		for (String tokenPath : _binaries.keySet()) {
			Path binary = folder.resolve("binaries/" + tokenPath);

			Files.createDirectories(binary.getParent());
			Files.write(binary, _binaries.getString(tokenPath).getBytes(StandardCharsets.UTF_8));
		}

		Path zip = patchesFolder.resolve(_id + ".zip");

		// The relative path is resolved against the test JVM's working directory, since runJava
		// sets none. A signer that exits non-zero makes runJava throw IOException.
		ToolRunner.runJava(
			"stubs/SignPatch.java", folder.toString(), zip.toString());

		return zip;
	}

	/**
	 * Replaces the whole issue list instead of appending.
	 */
	public TestPatch issues(String... issues) {
		_documentation.put("fixed-issues", new JSONArray(Arrays.asList(issues)));

		return this;
	}

	/**
	 * Adds an entry of files.jar_files, or of the jars of the last LPKG when one was added.
	 */
	public TestPatch jar(
		String path, String name, String action, String[] added, String[] modified,
		String[] removed) {

		JSONObject jar = new JSONObject().put("path", path).put("name", name).put(
			"action", action).put("new", new JSONArray(added)).put(
				"modified", new JSONArray(modified)).put("removed", new JSONArray(removed));

		// Once lpkg() has been called, _lpkg stays set, so every later jar goes into that LPKG's
		// "jars".
		if (_lpkg != null) {
			_lpkg.getJSONArray("jars").put(jar);
		}
		else {
			_documentation.getJSONObject("files").getJSONArray("jar_files").put(jar);
		}

		return this;
	}

	/**
	 * The LPKG entry is always marked "modified", with empty own lists; only the jars added after
	 * it fill it.
	 */
	public TestPatch lpkg(String path, String name) {
		_lpkg = new JSONObject().put("path", path).put("name", name).put(
			"action", "modified").put("new", new JSONArray()).put(
				"modified", new JSONArray()).put("removed", new JSONArray()).put(
					"jars", new JSONArray());

		_documentation.getJSONObject("files").getJSONArray("lpkg_files").put(_lpkg);

		return this;
	}

	/**
	 * Appends, so repeated calls add to the list.
	 */
	public TestPatch newArchives(String... paths) {
		_newArchives.putAll(paths);

		return this;
	}

	public TestPatch newFiles(String... paths) {
		_newFiles.putAll(paths);

		return this;
	}

	/**
	 * Adds a file of files.other_files: kind is "added", "modified" or "removed".
	 */
	public TestPatch otherFile(String kind, String tokenPath) {
		// An unknown kind makes getJSONArray throw JSONException.
		_documentation.getJSONObject("files").getJSONObject("other_files").getJSONArray(kind).put(
			tokenPath);

		return this;
	}

	public TestPatch toolVersion(int requiredVersion) {
		_documentation.getJSONObject("patching-tool").put("required-version", requiredVersion);

		return this;
	}

	/**
	 * Used as a map from token path to text content, not as JSON for the patch.
	 */
	private final JSONObject _binaries = new JSONObject();
	private final JSONObject _documentation = new JSONObject();
	private final String _id;
	/**
	 * The LPKG that receives later jar() entries; null until lpkg() is first called.
	 */
	private JSONObject _lpkg;
	private final JSONArray _newArchives = new JSONArray();
	private final JSONArray _newFiles = new JSONArray();

}
