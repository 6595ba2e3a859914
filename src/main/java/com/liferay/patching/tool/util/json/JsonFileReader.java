/*
 * Turns JSON text into the lists the patch code works with. An object of path-to-checksum pairs
 * becomes FileChecksum values, and an array of old/new pairs becomes FileRename values. Plain
 * string arrays become lists of strings through the shared toList helper, which PatchJsonReader
 * also calls. Each method parses only the string it is given and keeps no state between calls.
 */
package com.liferay.patching.tool.util.json;

import com.liferay.patching.tool.patch.file.FileChecksum;
import com.liferay.patching.tool.patch.file.FileRename;
import com.liferay.patching.tool.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the JSON lists that patches and the patched portal keep: checksums.json, renames.json,
 * new_files.json and new_archives.json.
 */
public class JsonFileReader {

	/**
	 * Reads {"path": "sha-256 hex"}; with unixSeparators, Windows separators in the paths become
	 * "/".
	 */
	public List<FileChecksum> readChecksums(
		String content, boolean unixSeparators) {

		JSONObject jsonObject = new JSONObject(content);
		List<FileChecksum> checksums = new ArrayList<>();

		// The result follows whatever order keySet yields, which need not match the order of the
		// keys in the text.
		for (String path : jsonObject.keySet()) {
			String fileName = path;

			if (unixSeparators && ToolUtil.hasWindowsSeparators(path)) {
				fileName = ToolUtil.toUnixSeparators(path);
			}

			checksums.add(
				new FileChecksum(fileName, jsonObject.getString(path)));
		}

		return checksums;
	}

	/**
	 * Reads [{"old": path, "new": path}].
	 */
	public List<FileRename> readRenames(String content) {
		JSONArray jsonArray = new JSONArray(content);
		List<FileRename> renames = new ArrayList<>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject rename = jsonArray.getJSONObject(i);

			// getString throws when an entry lacks "old" or "new", so one incomplete entry fails
			// the whole read.
			renames.add(
				new FileRename(rename.getString("old"), rename.getString("new")));
		}

		return renames;
	}

	public List<String> readNewArchives(String content) {
		return toList(new JSONArray(content));
	}

	public List<String> readNewFiles(String content) {
		return toList(new JSONArray(content));
	}

	protected static List<String> toList(JSONArray jsonArray) {
		List<String> list = new ArrayList<>();

		// A null array, such as optJSONArray returns for an absent key, gives an empty list rather
		// than null.
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.getString(i));
			}
		}

		return list;
	}

}
