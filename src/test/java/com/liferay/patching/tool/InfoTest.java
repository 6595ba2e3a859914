/*
 * Drives the info command against portals created per test with a chosen build number. Generated
 * patch archives go into the tool's patches folder, and the test checks the printed report:
 * product and service pack lines, the detailed patch list with its status flags, the incompatible
 * list and warnings. testCacheUpdate instead starts stubs/SupportSite.java as a separate Java
 * process and uses it as the HTTP proxy. It checks that the patch information cache is downloaded,
 * then reported as up to date, and that info still works once the proxy is gone. infoRunner and
 * setInstalledPatches share the _portal field, so setInstalledPatches edits the portal from the
 * latest infoRunner call.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.liferay.patching.tool.compare.VersionComparator;

import java.net.ServerSocket;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InfoTest {

	@Test
	public void testCacheUpdate() throws Exception {
		ToolRunner toolRunner = ToolRunner.standInPortal(folder, 7413);

		toolRunner.run("auto-discovery");

		int port;

		// Binding port 0 lets the system choose a free port. The socket is closed right away so
		// the child process can bind that port.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			port = serverSocket.getLocalPort();
		}

		Process supportSite = new ProcessBuilder(
			System.getProperty("java.home") + "/bin/java", "stubs/SupportSite.java",
			String.valueOf(port)).start();

		try {
			// Blocks until the child writes its first byte to stdout, which serves as a ready
			// signal before the tool sends any request.
			supportSite.getInputStream().read();

			// These options send the tool's HTTP requests to the child process. The assertion
			// below expects the cached file to match stubs/patching-tool-info.xml exactly.
			toolRunner.javaOptions.add("-Dhttp.proxyHost=127.0.0.1");
			toolRunner.javaOptions.add("-Dhttp.proxyPort=" + port);

			ToolRunner.Result first = toolRunner.run("info", "-debug");

			assertEquals(0, first.exitCode, first.output);
			assertEquals(
				Files.readString(Path.of("stubs/patching-tool-info.xml")),
				Files.readString(toolRunner.toolFolder.resolve("cache/patching-tool-info.xml")));

			// A second run against the same source finds the cache current and says so in the
			// debug output.
			ToolRunner.Result second = toolRunner.run("info", "-debug");

			assertTrue(second.output.contains("patching-tool-info.xml is up to date."), second.output);
		}
		finally {
			// destroy runs even when an assertion fails, so the child process does not outlive the
			// test.
			supportSite.destroy();
		}

		// With the proxy gone the update fails. The failure is printed first, but the report still
		// follows and the exit code stays 0.
		ToolRunner.Result down = toolRunner.run("info");

		assertEquals(0, down.exitCode, down.output);
		assertTrue(down.output.startsWith("Cannot update the patch information cache: "), down.output);
		assertTrue(down.output.contains("Product information: "), down.output);
	}

	@Test
	public void testInfo() throws Exception {
		ToolRunner toolRunner = infoRunner(7310);
		Path patches = toolRunner.toolFolder.resolve("patches");

		new TestPatch(
			"dxp-2-7310", "fixpack", "2", "7310", ""
		).issues(
			"LPS-100", "LPS-101", "LPS-200"
		).build(patches);
		// hotfix-1 needs fixpack dxp-1-7310, but the only fixpack here is dxp-2-7310, so the
		// detailed list marks it [ x].
		new TestPatch("hotfix-1-7310", "hotfix", "1", "7310", "dxp-1-7310").build(patches);
		new TestPatch(
			"hotfix-3-7310", "hotfix", "3", "7310", "dxp-2-7310"
		).issues(
			"LPS-100", "LPS-101", "LPS-3"
		).build(patches);
		// Build 7413 does not match the portal's 7310, so this patch appears only in the
		// incompatible list, not among the available patches.
		new TestPatch("hotfix-4-7413", "hotfix", "4", "7413", "u13").build(patches);

		ToolRunner.Result result = toolRunner.run("info");

		assertEquals(0, result.exitCode, result.output);
		assertTrue(
			result.output.contains(
				"  * build number: 7310\n  * service pack version:\n" +
					"    - available SP version: 2\n    - installable SP version: 2\n"),
			result.output);
		assertTrue(result.output.contains("Currently installed patches: -\n"));
		// The order follows the version numbers 1, 2 and 3, not the order in which the archives
		// were built or their patch type.
		assertTrue(result.output.contains("Available patches: hotfix-1-7310,dxp-2-7310,hotfix-3-7310\n"));
		assertTrue(
			result.output.contains(
				"Detailed patch list: \n" +
					"  [ x] hotfix-1-7310 :: Currently not installed: It requires dxp-1-7310 but " +
						"dxp-2-7310 will be installed :: Patch hotfix-1-7310\n" +
					"  [ I] dxp-2-7310 :: Currently not installed: Will be installed:  :: Patch dxp-2-7310\n" +
					"  [ I] hotfix-3-7310 :: Currently not installed: Will be installed:  :: Patch hotfix-3-7310\n"),
			result.output);
		assertTrue(
			result.output.contains(
				"Patches that are incompatible with the current product version: \nhotfix-4-7413\n"));
		assertFalse(result.output.contains("WARNING"));
	}

	@Test
	public void testPatchLoading() throws Exception {
		ToolRunner toolRunner = infoRunner(7310);
		Path patches = toolRunner.toolFolder.resolve("patches");

		// The patch asks for tool build 99999, so loading it stops the whole run with exit 1.
		new TestPatch("hotfix-9-7310", "hotfix", "9", "7310", "").toolVersion(99999).build(patches);

		ToolRunner.Result newer = toolRunner.run("info");

		assertEquals(1, newer.exitCode);
		assertTrue(
			newer.output.contains(
				"'hotfix-9-7310' is incompatible with Patching Tool version "),
			newer.output);
		assertTrue(newer.output.contains("It requires Patching Tool build 99999 or newer."));

		Path patch = new TestPatch("hotfix-1-7310", "hotfix", "1", "7310", "").build(patches);

		// The incompatible archive is deleted so that the next run is judged on the broken archive
		// alone.
		Files.delete(patches.resolve("hotfix-9-7310.zip"));

		try (FileSystem zip = FileSystems.newFileSystem(patch)) {
			// Removing new_files.json from inside the zip makes the archive invalid, and the error
			// message names the archive's path.
			Files.delete(zip.getPath("new_files.json"));
		}

		ToolRunner.Result invalid = toolRunner.run("info");

		assertEquals(1, invalid.exitCode);
		assertTrue(invalid.output.contains("Invalid patch file - " + patch), invalid.output);

		// The loaded patches are kept in a set ordered by version: one that compares equal to
		// another is dropped.
		assertEquals(-1, VersionComparator.compareVersions("1", "1.1"));
		// "1" and "1.1" compare as less and greater rather than equal, so both of them survive in
		// that set.
		assertEquals(1, VersionComparator.compareVersions("1.1", "1"));
	}

	@Test
	public void testStatusRules() throws Exception {
		ToolRunner toolRunner = infoRunner(7413);
		Path patches = toolRunner.toolFolder.resolve("patches");

		// Writing the installed-patches manifest attribute before the run makes hotfix-1-7413
		// count as installed.
		setInstalledPatches("hotfix-1-7413");

		// Each patch shows one status. hotfix-0 needs u12 while the portal is at u13. hotfix-1 is
		// installed. hotfix-2 is replaced by the higher hotfix-3 on the same base. hotfix-3 is the
		// patch that will be installed.
		new TestPatch("hotfix-0-7413", "hotfix", "0", "7413", "u12").build(patches);
		new TestPatch("hotfix-1-7413", "hotfix", "1", "7413", "u13").build(patches);
		new TestPatch("hotfix-2-7413", "hotfix", "2", "7413", "u13").build(patches);
		new TestPatch(
			"hotfix-3-7413", "hotfix", "3", "7413", "u13"
		).issues(
			"LPS-100", "LPS-3"
		).build(patches);

		ToolRunner.Result update = toolRunner.run("info");

		assertEquals(0, update.exitCode, update.output);
		assertTrue(update.output.contains("  * product version: 7.4 DXP Update 13\n"));
		assertTrue(update.output.contains("Currently installed patches: hotfix-1-7413\n"));
		assertTrue(
			update.output.contains(
				"  [ !] hotfix-0-7413 :: Currently not installed: Incompatible with u13 :: Patch hotfix-0-7413\n" +
				"  [*-] hotfix-1-7413 :: Installed: Will be removed :: Patch hotfix-1-7413\n" +
				"  [ -] hotfix-2-7413 :: Currently not installed: A newer patch is available: hotfix-3-7413 :: Patch hotfix-2-7413\n" +
				"  [ I] hotfix-3-7413 :: Currently not installed: Will be installed:  :: Patch hotfix-3-7413\n"),
			update.output);
		// The warning names an installed fix that the patches to be installed do not carry. It is
		// only a warning, so the exit code checked above is still 0.
		assertTrue(
			update.output.contains(
				"WARNING: some of the currently installed fixes are not available:\n  * LPS-101\n"));
		assertTrue(update.output.contains("https://help.patches.example/downgrade-warning"));

		// A new portal at build 7310 replaces _portal, so the setInstalledPatches call below edits
		// this portal, not the earlier one.
		toolRunner = infoRunner(7310);
		patches = toolRunner.toolFolder.resolve("patches");

		// On a portal without a fixpack, the patch that needs dxp-1-7310 is marked incompatible
		// with GA1. Of the two patches on "base", the higher one replaces the lower.
		new TestPatch("hotfix-1-7310", "hotfix", "1", "7310", "base").build(patches);
		new TestPatch("hotfix-2-7310", "hotfix", "2", "7310", "dxp-1-7310").build(patches);
		new TestPatch("hotfix-3-7310", "hotfix", "3", "7310", "base").build(patches);

		ToolRunner.Result ga = toolRunner.run("info");

		assertEquals(0, ga.exitCode, ga.output);
		assertTrue(
			ga.output.contains(
				"  [ -] hotfix-1-7310 :: Currently not installed: A newer patch is available: hotfix-3-7310 :: Patch hotfix-1-7310\n" +
				"  [ x] hotfix-2-7310 :: Currently not installed: Incompatible with GA1 :: Patch hotfix-2-7310\n" +
				"  [ I] hotfix-3-7310 :: Currently not installed: Will be installed:  :: Patch hotfix-3-7310\n"),
			ga.output);

		// With only a security patch recorded as installed, the report still prints the plain
		// build number and service pack lines.
		setInstalledPatches("security-1-7310");

		ToolRunner.Result security = toolRunner.run("info");

		assertTrue(
			security.output.contains("  * build number: 7310\n  * service pack version:\n"),
			security.output);
	}

	private ToolRunner infoRunner(int buildNumber) throws Exception {
		// Each build number gets its own subfolder, so two runners in one test do not share portal
		// files.
		_portal = folder.resolve(String.valueOf(buildNumber));

		return ToolRunner.discoveredPortal(_portal, buildNumber);
	}

	private void setInstalledPatches(String installedPatches) throws Exception {
		// A zip file system on portal-impl.jar lets the manifest be rewritten in place. The change
		// is written back into the jar when the file system closes.
		try (FileSystem jar = FileSystems.newFileSystem(
				_portal.resolve("tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar"))) {

			Path path = jar.getPath("META-INF/MANIFEST.MF");

			// The whole manifest is read and written back, so every other attribute is kept.
			Manifest manifest = new Manifest(Files.newInputStream(path));

			manifest.getMainAttributes().putValue("Liferay-Portal-Installed-Patches", installedPatches);

			try (var out = Files.newOutputStream(path)) {
				manifest.write(out);
			}
		}
	}

	@TempDir
	public Path folder;

	private Path _portal;

}
