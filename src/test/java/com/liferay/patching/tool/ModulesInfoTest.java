/*
 * Runs modules-info on a portal from ToolRunner.standInPortal and checks the suite and module
 * version report. It then points the OSGi base path at a folder that does not exist and expects
 * the command to fail.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ModulesInfoTest {

	@Test
	public void testModulesInfo() throws Exception {
		ToolRunner toolRunner = ToolRunner.standInPortal(folder, 7413);

		Path state = Files.createDirectories(folder.resolve("osgi/state/bundles"));

		// A copy of a module placed in osgi/state/bundles must not add to the count; the report
		// still lists two bundles.
		Files.copy(
			folder.resolve("osgi/modules/com.example.alpha.jar"), state.resolve("cached.jar"));

		ToolRunner.Result result = toolRunner.run("modules-info");

		assertEquals(0, result.exitCode, result.output);
		assertTrue(
			result.output.contains(
				"Suite information:\n  * Stand-in: Example Suite:1.0.0\n\nModule versions:\n" +
					"  com.example.alpha:1.0.0\n  com.example.beta:2.1.0\n\n" +
						"  * Number of processed bundles: 2\n"),
			result.output);

		// The appended keys come after the discovered ones, so Properties keeps these values. The
		// base path is absolute and missing, so the tool stops with exit 1.
		Files.writeString(
			toolRunner.toolFolder.resolve("default.properties"),
			"module.framework.base.path=" + folder.resolve("missing") +
				"\nmodule.framework.marketplace.path=../osgi/marketplace\n",
			StandardOpenOption.APPEND);

		ToolRunner.Result missing = toolRunner.run("modules-info");

		assertEquals(1, missing.exitCode);
		assertTrue(missing.output.contains("OSGi folder does not exist: " + folder.resolve("missing") + "/"), missing.output);
	}

	@TempDir
	public Path folder;

}
