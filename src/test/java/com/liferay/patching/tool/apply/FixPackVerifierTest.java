/*
 * Builds a signed patch and verifies it in-process through ToolSettings, its patch loader and that
 * loader's verifier. It then corrupts the zip in two ways, each expected to throw DataException.
 * First one binary is rewritten inside the zip. Then, after a rebuild, the signature is swapped
 * for that of another patch.
 */
package com.liferay.patching.tool.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.liferay.patching.tool.TestPatch;
import com.liferay.patching.tool.ToolRunner;
import com.liferay.patching.tool.exception.data.DataException;
import com.liferay.patching.tool.patch.Patch;
import com.liferay.patching.tool.settings.ToolSettings;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FixPackVerifierTest {

	@Test
	public void testVerify() throws Exception {
		ToolRunner toolRunner = ToolRunner.standInPortal(folder, 7310);
		Path patches = toolRunner.toolFolder.resolve("patches");

		// Auto-discovery is given the portal folder explicitly and writes the configuration that
		// ToolSettings reads.
		toolRunner.run("auto-discovery", folder.toString());

		// Appends the absolute patches folder, so the in-process loader finds the zip.
		Files.writeString(
			toolRunner.toolFolder.resolve("default.properties"), "patches.folder=" + patches + "\n",
			StandardOpenOption.APPEND);

		String binary = "WAR_PATH/WEB-INF/lib/portal-impl.jar/com/liferay/portal/util/PortalImpl.class";

		Path patch = new TestPatch(
			"hotfix-1-7310", "hotfix", "1", "7310", "base"
		).binary(
			binary, "PortalImpl hotfix-1"
		).build(patches);

		// The untouched patch must pass.
		verify(toolRunner);

		// Only the binary changes; checksums.json still holds the old SHA-256, so the checksum
		// check fails.
		try (FileSystem zip = FileSystems.newFileSystem(patch)) {
			Files.writeString(zip.getPath("binaries/" + binary), "PortalImpl changed");
		}

		DataException corrupted = assertThrows(DataException.class, () -> verify(toolRunner));

		assertEquals("binaries/" + binary + " is corrupted. [hotfix-1-7310]", corrupted.getMessage());

		// Rebuilding the same id overwrites the zip with a valid one before the next case.
		new TestPatch(
			"hotfix-1-7310", "hotfix", "1", "7310", "base"
		).binary(
			binary, "PortalImpl hotfix-1"
		).build(patches);

		// Built outside the patches folder; it only serves as a source of a valid signature over
		// different documentation.
		Path other = new TestPatch("hotfix-2-7310", "hotfix", "2", "7310", "base").build(
			toolRunner.toolFolder);

		try (FileSystem zip = FileSystems.newFileSystem(patch);
			FileSystem otherZip = FileSystems.newFileSystem(other)) {

			// The documentation stays but its signature now belongs to another patch's
			// documentation, so the checksum check can pass while the signature check fails.
			Files.copy(
				otherZip.getPath("fixpack_documentation.json.sign"),
				zip.getPath("fixpack_documentation.json.sign"),
				StandardCopyOption.REPLACE_EXISTING);
		}

		DataException signature = assertThrows(DataException.class, () -> verify(toolRunner));

		assertEquals("The patch signature is not valid", signature.getMessage());
	}

	/**
	 * Rebuilds the settings on each call, so it sees the current zip. It verifies each loaded
	 * patch in turn and stops at the first DataException.
	 */
	private void verify(ToolRunner toolRunner) {
		ToolSettings toolSettings = new ToolSettings(
			toolRunner.toolFolder.resolve("default").toString());

		for (Patch patch : toolSettings.patchLoader.loadPatches(toolSettings)) {
			toolSettings.patchLoader.verifier.verify(patch, patch.getName());
		}
	}

	/**
	 * A fresh temporary directory per test.
	 */
	@TempDir
	public Path folder;

}
