package com.liferay.patching.tool.patch.model;

import java.util.List;

/**
 * One archive entry of a patch's files section: its token path, its file name, what happens to it
 * and the entries it adds, changes and removes.
 */
public class JarPatch {

	public String action;
	public List<String> modifiedFiles;
	public String name;
	public List<String> newFiles;
	public String path;
	public List<String> removedFiles;

}
