package com.liferay.patching.tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of a stand-in portal, with the tool folder left out. An archive is listed by its
 * entries, as "archive!entry", so that two trees compare entry by entry.
 */
public final class PortalFiles {

	public static Map<String, String> snapshot(Path root) throws IOException {
		Map<String, String> files = new TreeMap<>();

		try (Stream<Path> paths = Files.walk(root)) {
			for (Path path : (Iterable<Path>)paths::iterator) {
				String name = root.relativize(path).toString();

				if (Files.isRegularFile(path) && !name.startsWith("patching-tool/")) {
					add(files, name, Files.readAllBytes(path));
				}
			}
		}

		return files;
	}

	private static void add(Map<String, String> files, String name, byte[] bytes)
		throws IOException {

		if (!name.endsWith(".jar") && !name.endsWith(".lpkg")) {
			files.put(name, new String(bytes, StandardCharsets.ISO_8859_1));

			return;
		}

		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
			ZipEntry entry;

			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					add(files, name + "!" + entry.getName(), zip.readAllBytes());
				}
			}
		}
	}

}
