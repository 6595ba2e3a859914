/*
 * Opens the archive on each call and closes it before returning. readEntry returns one entry's
 * text, or null when it is missing, and listFiles returns the names of entries that are not
 * directories.
 */
package com.liferay.patching.tool.util;

import com.liferay.patching.tool.apply.FileOperations;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a patch archive.
 */
public final class ZipContents implements HashReader {

	@Override
	public String readEntry(String zipPath, String entryName)
		throws IOException {

		try (ZipFile zipFile = new ZipFile(zipPath)) {
			ZipEntry entry = zipFile.getEntry(entryName);

			if (entry == null) {
				// Returning null rather than throwing lets callers treat a missing entry as an
				// ordinary case.
				return null;
			}

			try (InputStream in = zipFile.getInputStream(entry)) {
				return FileOperations.readStreamText(in);
			}
		}
	}

	/**
	 * @return a mutable set of the names of the archive's file entries
	 */
	public static Set<String> listFiles(String zipPath) throws IOException {
		try (ZipFile zipFile = new ZipFile(zipPath)) {
			// The stream is collected inside the try, before the archive is closed.
			return zipFile.stream().filter(
				entry -> !entry.isDirectory()
			).map(
				ZipEntry::getName
			).collect(
				Collectors.toCollection(HashSet::new)
			);
		}
	}

}
