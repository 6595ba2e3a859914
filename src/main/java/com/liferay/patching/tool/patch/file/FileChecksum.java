package com.liferay.patching.tool.patch.file;

/**
 * The SHA-256 checksum recorded for a file of a patch.
 */
public final class FileChecksum {

	public FileChecksum(String fileName, String checksum) {
		_fileName = fileName;
		_checksum = checksum;
	}

	public String getChecksum() {
		return _checksum;
	}

	public String getFileName() {
		return _fileName;
	}

	private final String _checksum;
	private final String _fileName;

}
