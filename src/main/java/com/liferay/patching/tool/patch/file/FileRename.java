package com.liferay.patching.tool.patch.file;

import java.util.Objects;

/**
 * A renamed file: oldPath is the name it has now, newPath the name it had before.
 */
public final class FileRename {

	public FileRename(String oldPath, String newPath) {
		this.oldPath = oldPath;
		this.newPath = newPath;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof FileRename)) {
			return false;
		}

		FileRename fileRename = (FileRename)object;

		return Objects.equals(oldPath, fileRename.oldPath) &&
			Objects.equals(newPath, fileRename.newPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(oldPath, newPath);
	}

	public final String newPath;
	public final String oldPath;

}
