/*
 * Checks the tool's help, error and version output by running it in an empty temporary tool
 * folder. The cases cover the general usage, help for one command in both argument orders, unknown
 * help topics and unknown commands. The version is read from a jar manifest that the test writes
 * itself.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CommandLineTest {

	@Test
	public void testHelp() throws Exception {
		ToolRunner toolRunner = new ToolRunner(toolFolder);

		ToolRunner.Result general = toolRunner.run();

		assertEquals(0, general.exitCode, general.output);
		assertTrue(general.output.startsWith("Usage: patching-tool.sh [profile] <command>"));
		// Running with no arguments and running "help" must print exactly the same text.
		assertEquals(general.output, toolRunner.run("help").output);

		ToolRunner.Result install = toolRunner.run("help", "install", "-debug");

		assertEquals(0, install.exitCode, install.output);
		// -debug adds a line naming the help file that was read, which shows the file is looked up
		// under output/help by command name.
		assertTrue(install.output.contains("Reading file output/help/help-install.output"));
		assertTrue(install.output.contains("Usage: patching-tool.sh [profile] install [-force]"));
		// Help also works when "help" comes after the command name.
		assertTrue(toolRunner.run("install", "help").output.contains("[profile] install [-force]"));
		assertTrue(toolRunner.run("apply", "help").output.contains("[profile] apply [-force]"));

		ToolRunner.Result missing = toolRunner.run("help", "nosuch");

		assertEquals(1, missing.exitCode);
		assertTrue(missing.output.contains("Help file cannot be found for 'nosuch'"));

		ToolRunner.Result invalid = toolRunner.run("nosuch");

		assertEquals(1, invalid.exitCode);
		// trim drops the trailing line break, so the whole output is compared exactly.
		assertEquals("Invalid command: nosuch", invalid.output.trim());
	}

	@Test
	public void testVersion() throws Exception {
		// The tool finds its version in lib/patching-tool.jar, so a jar that holds nothing but a
		// manifest is enough.
		Files.createDirectories(toolFolder.resolve("lib"));

		Manifest manifest = new Manifest();

		Attributes attributes = manifest.getMainAttributes();

		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Patching-Tool-Version", "9.8.7");
		attributes.putValue("Patching-Tool-Build-Number", "9870");

		// The empty try body is intended: opening the streams creates the jar with its manifest,
		// and closing them finishes the archive.
		try (OutputStream out = Files.newOutputStream(toolFolder.resolve("lib/patching-tool.jar"));
			JarOutputStream jar = new JarOutputStream(out, manifest)) {
		}

		ToolRunner.Result version = new ToolRunner(toolFolder).run("version");

		assertEquals(0, version.exitCode, version.output);
		// Only the version attribute is printed; the build number is set but does not appear.
		assertEquals("Patching-tool version: 9.8.7", version.output.trim());
	}

	@TempDir
	public Path toolFolder;

}
