/*
 * Runs the tool as a child process against a portal tree built in a JUnit temporary folder and
 * checks two reports: fixed-issues and index-info. Each test first checks the normal output. It
 * then breaks the tree on disk and checks for exit code 1 and the tool's message. In one test a
 * folder is renamed; in the other, an entry is deleted inside a jar.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProductReportTest {

	@Test
	public void testFixedIssues() throws Exception {
		// No configuration exists yet, so this first fixed-issues run performs auto-discovery
		// itself.
		ToolRunner toolRunner = ToolRunner.standInPortal(folder, 7310);

		ToolRunner.Result result = toolRunner.run("fixed-issues");

		// The output is passed as the failure message so a failing run shows what the tool
		// printed.
		assertEquals(0, result.exitCode, result.output);
		assertTrue(result.output.startsWith("No configuration available. Running auto-discovery"));
		// The tail is the last discovered property followed by the two issues that StandInPortal
		// writes into the Liferay-Portal-Fixed-Issues attribute of portal-impl.jar.
		assertTrue(result.output.endsWith("war.path=../tomcat/webapps/ROOT/\nLPS-100\nLPS-101\n"), result.output);

		// With osgi/marketplace gone, the same command must now stop with exit code 1.
		Files.move(folder.resolve("osgi/marketplace"), folder.resolve("osgi/suites"));

		ToolRunner.Result missing = toolRunner.run("fixed-issues");

		assertEquals(1, missing.exitCode);
		assertTrue(
			missing.output.contains(
				"The module.framework.marketplace.path property in the configuration was not set"),
			missing.output);
	}

	@Test
	public void testIndexInfo() throws Exception {
		ToolRunner toolRunner = ToolRunner.standInPortal(folder, 7413);

		// Runs auto-discovery so the configuration exists before index-info; its result is not
		// checked.
		toolRunner.run("auto-discovery");

		ToolRunner.Result result = toolRunner.run("index-info");

		assertEquals(0, result.exitCode, result.output);
		// The expected text is exactly the indexes.sql that StandInPortal puts inside
		// portal-impl.jar, so index-info prints the file unchanged.
		assertEquals(
			"create index IX_USER_EMAIL on User_ (companyId, emailAddress);\n" +
				"create index IX_LAYOUT_GROUP on Layout (groupId, privateLayout);\n",
			result.output);

		// A zip file system is opened over the jar so one entry can be deleted; closing it writes
		// the changed jar back to disk.
		try (FileSystem jar = FileSystems.newFileSystem(
				folder.resolve("tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar"))) {

			Files.delete(jar.getPath("com/liferay/portal/tools/sql/dependencies/indexes.sql"));
		}

		ToolRunner.Result missing = toolRunner.run("index-info");

		assertEquals(1, missing.exitCode);
		assertEquals(
			"com/liferay/portal/tools/sql/dependencies/indexes.sql is not found in " +
				"WEB-INF/lib/portal-impl.jar\n",
			missing.output);
	}

	/**
	 * JUnit injects a fresh directory for each test, so each test builds and breaks its own
	 * portal.
	 */
	@TempDir
	public Path folder;

}
