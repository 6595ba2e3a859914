/*
 * Copies the sections of a parsed patch description into one flat map keyed by section and key,
 * and turns the jar and lpkg arrays into JarPatch and LpkgPatch objects stored under "jar_files"
 * and "lpkg_files". The static section methods differ only in the prefix they pass to addSection;
 * fixed issues are stored whole, as a list under "fixed-issues". readArchive fills the fields an
 * LpkgPatch shares with a JarPatch, so an lpkg and the jars nested in it are read by the same
 * code. Every method writes into the caller's map with put, so a later call that writes the same
 * key replaces the earlier value.
 */
package com.liferay.patching.tool.util.json;

import com.liferay.patching.tool.patch.model.JarPatch;
import com.liferay.patching.tool.patch.model.LpkgPatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads fixpack_documentation.json into the flat map a patch is built from: the keys of each
 * section become "section.key", e.g. "patch.type".
 */
public final class PatchJsonReader extends JsonFileReader {

	public static void addBuildSection(
		Map<String, Object> patchRoot, JSONObject section) {

		addSection(patchRoot, "build", section);
	}

	public static void addFileChecksums(
		Map<String, Object> patchRoot, JSONObject section) {

		addSection(patchRoot, "file-checksums", section);
	}

	public static void addFixedIssues(
		Map<String, Object> patchRoot, JSONArray fixedIssues) {

		// toList accepts a null array, so a missing issue list is stored as an empty list.
		patchRoot.put("fixed-issues", toList(fixedIssues));
	}

	public static void addOtherFiles(
		Map<String, Object> patchRoot, JSONObject section) {

		addSection(patchRoot, "other_files", section);
	}

	public static void addPatchingToolSection(
		Map<String, Object> patchRoot, JSONObject section) {

		addSection(patchRoot, "patching-tool", section);
	}

	public static void addPatchSection(
		Map<String, Object> patchRoot, JSONObject section) {

		addSection(patchRoot, "patch", section);
	}

	public void addJarFiles(Map<String, Object> patchRoot, JSONArray jarFiles) {
		List<JarPatch> jarPatches = new ArrayList<>();

		// Entries keep their array order, and each one gets a fresh JarPatch, so no field carries
		// over from the previous entry.
		for (int i = 0; i < jarFiles.length(); i++) {
			jarPatches.add(
				readArchive(jarFiles.getJSONObject(i), new JarPatch()));
		}

		patchRoot.put("jar_files", jarPatches);
	}

	public void addLpkgFiles(
		Map<String, Object> patchRoot, JSONArray lpkgFiles) {

		List<LpkgPatch> lpkgPatches = new ArrayList<>();

		for (int i = 0; i < lpkgFiles.length(); i++) {
			JSONObject lpkgFile = lpkgFiles.getJSONObject(i);

			LpkgPatch lpkgPatch = readArchive(lpkgFile, new LpkgPatch());

			// The jars list is created before any jar is read, so an lpkg without a "jars" key
			// still has an empty list, not null.
			lpkgPatch.jars = new ArrayList<>();

			// The default array covers an absent key; a key whose value is not an array gets the
			// default as well.
			JSONArray jars = lpkgFile.optJSONArray("jars", new JSONArray());

			for (int j = 0; j < jars.length(); j++) {
				lpkgPatch.jars.add(
					readArchive(jars.getJSONObject(j), new JarPatch()));
			}

			lpkgPatches.add(lpkgPatch);
		}

		patchRoot.put("lpkg_files", lpkgPatches);
	}

	/**
	 * Arrays become lists of strings; other values are kept as they are.
	 */
	private static void addSection(
		Map<String, Object> patchRoot, String name, JSONObject section) {

		for (String key : section.keySet()) {
			Object value = section.get(key);

			if (value instanceof JSONArray) {
				value = toList((JSONArray)value);
			}

			// For example, section "patch" with {"type": "hotfix", "ids": ["a"]} stores
			// "patch.type" = "hotfix" and "patch.ids" = a List holding "a".
			patchRoot.put(name + "." + key, value);
		}
	}

	private static <T extends JarPatch> T readArchive(
		JSONObject archive, T jarPatch) {

		// path, name and action are required, because getString throws when any of them is absent.
		// The three file lists are optional and default to empty through optJSONArray and toList.
		jarPatch.path = archive.getString("path");
		jarPatch.name = archive.getString("name");
		jarPatch.action = archive.getString("action");
		jarPatch.newFiles = toList(archive.optJSONArray("new"));
		jarPatch.modifiedFiles = toList(archive.optJSONArray("modified"));
		jarPatch.removedFiles = toList(archive.optJSONArray("removed"));

		return jarPatch;
	}

}
