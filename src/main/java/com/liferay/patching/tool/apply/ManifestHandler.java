/*
 * Updates the main attributes of portal-impl.jar's META-INF/MANIFEST.MF, opened inside the jar.
 * The installed-patches attribute lists the given patches. The fixed-issues attribute merges the
 * backed-up manifest's issues with every patch's issues. The base is always the backed-up copy,
 * not the jar's current manifest, so repeated runs do not pile up issues from earlier patch sets.
 */
package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.registry.BackupRegistry;
import com.liferay.patching.tool.settings.ToolSettings;
import com.liferay.patching.tool.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Writes the installed patches and their fixed issues into portal-impl.jar's manifest, keeping
 * the original manifest in the backup.
 */
public class ManifestHandler {

	public void writeManifest(
			ToolSettings toolSettings, BackupRegistry backup, Set<Patch> patches)
		throws IOException, URISyntaxException {

		String portalImplPath = toolSettings.getPortalImplPath();
		// The same token path names the manifest in the backup.
		String tokenPath = "WAR_PATH/" + portalImplPath + "/META-INF/MANIFEST.MF";

		try (FileSystem jarFileSystem = FileOperations.openJarFileSystem(
				toolSettings.getFolderProperty("war.path") + portalImplPath)) {

			Path path = jarFileSystem.getPath("META-INF/MANIFEST.MF");

			// This is called while the manifest is still unchanged; the backed-up copy is read on
			// the next step.
			backup.differs(path, Paths.get(tokenPath));

			Set<String> fixedIssues = new LinkedHashSet<>();

			String originalFixedIssues = _read(
				backup.getBackupPath(tokenPath)
			).getMainAttributes(
			).getValue(
				"Liferay-Portal-Fixed-Issues"
			);

			// Example: the backup holds "A, B" and a patch fixes [B, C], giving "A,B,C". The
			// LinkedHashSet drops duplicates and keeps first-seen order.
			if (!StringUtils.isBlank(originalFixedIssues)) {
				Arrays.stream(
					originalFixedIssues.split(",")
				).map(
					String::trim
				).forEach(
					fixedIssues::add
				);
			}

			for (Patch patch : patches) {
				fixedIssues.addAll(patch.getFixedIssues());
			}

			Manifest manifest = _read(path);

			// Patch names are joined by spaces in the set's iteration order.
			manifest.getMainAttributes().putValue(
				"Liferay-Portal-Installed-Patches",
				patches.stream().map(
					Patch::getName
				).collect(
					Collectors.joining(" ")
				));
			manifest.getMainAttributes().putValue(
				"Liferay-Portal-Fixed-Issues", String.join(",", fixedIssues));

			// The manifest is rewritten in place inside the jar.
			try (OutputStream out = Files.newOutputStream(path)) {
				manifest.write(out);
			}
		}
	}

	private static Manifest _read(Path path) throws IOException {
		try (InputStream in = Files.newInputStream(path)) {
			return new Manifest(in);
		}
	}

}
