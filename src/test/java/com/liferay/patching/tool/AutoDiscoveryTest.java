/*
 * Runs the auto-discovery command end to end inside a temporary folder. It first uses a layout the
 * tool can resolve and checks the written default.properties. It then checks that setup refuses to
 * run once that file exists, and that discovery into a named profile works. Last, it uses layouts
 * where discovery must fail without writing any profile.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AutoDiscoveryTest {

	@Test
	public void testAutoDiscoveryWritesTheProfile() throws Exception {
		ToolRunner toolRunner = ToolRunner.standInPortal(folder, 7413);

		ToolRunner.Result result = toolRunner.run("auto-discovery");

		// The tool output is passed as the failure message, so a non-zero exit shows what was
		// printed.
		assertEquals(0, result.exitCode, result.output);
		assertTrue(result.output.contains("Configuration has been written into the default.properties:"));

		Properties properties = new Properties();

		try (InputStream in = Files.newInputStream(toolRunner.toolFolder.resolve("default.properties"))) {
			properties.load(in);
		}

		// When no directory argument is given, the paths are written relative, starting with
		// "../". When a directory is passed explicitly, as below, war.path is absolute under that
		// folder.
		assertEquals("../tomcat/webapps/ROOT/", properties.getProperty("war.path"));
		assertEquals("../tomcat/lib/ext/", properties.getProperty("global.lib.path"));
		assertEquals("../", properties.getProperty("liferay.home"));

		ToolRunner.Result again = toolRunner.run("setup");

		assertEquals(1, again.exitCode);
		assertTrue(again.output.contains("Configuration file already exists: default.properties"));

		// "other" is read as the profile name and the folder is passed explicitly, so the result
		// goes to other.properties.
		ToolRunner.Result profile = toolRunner.run("other", "auto-discovery", folder.toString());

		assertEquals(0, profile.exitCode, profile.output);
		assertTrue(profile.output.contains("war.path=" + folder + "/tomcat/webapps/ROOT/"));
		assertTrue(Files.exists(toolRunner.toolFolder.resolve("other.properties")));
	}

	@Test
	public void testAutoDiscoveryFails() throws Exception {
		ToolRunner toolRunner = ToolRunner.standInPortal(folder, 7310);

		Path webapps = folder.resolve("tomcat/webapps");

		// A second copy of ROOT gives two candidate web applications; the tool reports them as
		// ambiguous instead of picking one.
		FileUtils.copyDirectory(webapps.resolve("ROOT").toFile(), webapps.resolve("ROOT2").toFile());

		ToolRunner.Result ambiguous = toolRunner.run("auto-discovery");

		assertEquals(1, ambiguous.exitCode);
		assertTrue(ambiguous.output.contains("The system found more possible locations."));
		assertFalse(Files.exists(toolRunner.toolFolder.resolve("default.properties")));

		// With all web applications deleted there is nothing to find, which gives a different
		// message. Both failures exit with 1 and leave no default.properties behind.
		FileUtils.deleteDirectory(webapps.toFile());

		ToolRunner.Result missing = toolRunner.run("auto-discovery");

		assertEquals(1, missing.exitCode);
		assertTrue(missing.output.contains("The portal-impl.jar has not been detected in the given directory tree."));
		assertTrue(missing.output.contains("Auto discovery has failed."));
		assertFalse(Files.exists(toolRunner.toolFolder.resolve("default.properties")));
	}

	@TempDir
	public Path folder;

}
