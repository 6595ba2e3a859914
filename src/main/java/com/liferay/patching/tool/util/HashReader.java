package com.liferay.patching.tool.util;

import java.io.IOException;

/**
 * Reads the text of an entry of a patch archive.
 */
public interface HashReader {

	/**
	 * @return the entry's text, or null when the archive has no such entry
	 */
	String readEntry(String zipPath, String entryName) throws IOException;

}
