package com.liferay.patching.tool.registry;

import com.liferay.patching.tool.backupinfo.model.BackupEntry;
import com.liferay.patching.tool.backupinfo.model.BackupFile;
import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.util.ToolUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

/**
 * The originals of what patches changed, kept below the portal's WEB-INF/patching-backup under
 * their token paths: a file, an entry of a jar, or an entry of a jar inside an LPKG.
 */
public class BackupRegistry {

	@SneakyThrows
	public BackupRegistry(ToolSettings toolSettings) {
		// Absolute, so that a path from pathFor resolves to itself in getBackupPath.
		_root = Paths.get(
			toolSettings.getWebInfoPath("patching-backup")).toAbsolutePath();

		if (Files.isDirectory(_root)) {
			try (Stream<Path> files = Files.walk(_root)) {
				files.filter(
					Files::isRegularFile
				).map(
					path -> ToolUtil.toUnixSeparators(_root.relativize(path).toString())
				).sorted(
				).forEach(
					backupList::add
				);
			}
		}
	}

	/**
	 * Copies the target into the backup the first time its token path is touched.
	 *
	 * @return true when the target was backed up now
	 */
	public boolean differs(Path target, Path tokenPath) throws IOException {
		String name = ToolUtil.toUnixSeparators(tokenPath.toString());

		if (backupList.contains(name) || Files.notExists(target)) {
			return false;
		}

		Path backupPath = getBackupPath(name);

		Files.createDirectories(backupPath.getParent());
		Files.copy(target, backupPath, StandardCopyOption.REPLACE_EXISTING);

		backupList.add(name);

		return true;
	}

	/**
	 * @return the backed-up LPKGs, each with its jars that have backed-up entries
	 */
	public Entries entries() {
		return () -> {
			Map<String, Map<String, List<String>>> lpkgs = new LinkedHashMap<>();

			for (String name : backupList) {
				int index = name.indexOf(".lpkg/");

				if (index < 0) {
					continue;
				}

				String lpkg = name.substring(0, index + 5);
				String[] jarAndEntry = name.substring(index + 6).split("/", 2);

				if (jarAndEntry.length == 2) {
					lpkgs.computeIfAbsent(
						lpkg, key -> new LinkedHashMap<>()
					).computeIfAbsent(
						jarAndEntry[0], key -> new ArrayList<>()
					).add(
						jarAndEntry[1]
					);
				}
			}

			return lpkgs.entrySet().stream().map(
				lpkg -> new BackupEntry(
					lpkg.getKey(),
					lpkg.getValue().entrySet().stream().map(
						jar -> new BackupFile(jar.getKey(), jar.getValue())
					).collect(
						Collectors.toList()
					))
			).collect(
				Collectors.toList()
			);
		};
	}

	public Path getBackupPath(String name) {
		return _root.resolve(name);
	}

	/**
	 * @return the backup folder of a jar inside an LPKG, e.g. "<lpkg token path>/<jar name>"
	 */
	public Path locate(String entryFile) {
		return getBackupPath(entryFile);
	}

	public Path pathFor(String entryFile, String entry) {
		return locate(entryFile).resolve(entry);
	}

	public interface Entries {

		List<BackupEntry> list();

	}

	/**
	 * The token paths that are backed up.
	 */
	public final List<String> backupList = new ArrayList<>();

	private final Path _root;

}
