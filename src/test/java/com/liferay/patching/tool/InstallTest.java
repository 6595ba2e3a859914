/*
 * Exercises install and related commands on a portal made by ToolRunner.discoveredPortal,
 * comparing PortalFiles snapshots of the portal tree. Patches are built with TestPatch from paths
 * that start with placeholders such as WAR_PATH and MODULES_BASE_PATH. The snapshot keys show
 * where the tool puts those files in the portal folders. testFailures checks that a corrupted or
 * failing install leaves the tree exactly as it was, and testInstall checks the patched entries,
 * backups, manifest attributes and new_files.json. testRemovedJar and testUpgrade check what a
 * second patch undoes from the first, and hotfix1 builds the first patch they all share.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InstallTest {

	@Test
	public void testFailures() throws Exception {
		ToolRunner toolRunner = ToolRunner.discoveredPortal(folder, 7413);
		Path patches = toolRunner.toolFolder.resolve("patches");

		// The snapshot is taken before any patch exists, so each failure below must restore this
		// exact map, file contents included.
		Map<String, String> before = PortalFiles.snapshot(folder);

		Path patch = hotfix1().build(patches);

		try (FileSystem zip = FileSystems.newFileSystem(patch)) {
			// Overwriting a binary inside the built zip makes the tool report it as corrupted, and
			// the portal tree stays unchanged.
			Files.writeString(zip.getPath("binaries/" + PORTAL_IMPL), "PortalImpl tampered");
		}

		ToolRunner.Result corrupted = toolRunner.run("install");

		assertEquals(1, corrupted.exitCode);
		assertTrue(corrupted.output.contains(PORTAL_IMPL + " is corrupted. [hotfix-1-7413]"), corrupted.output);
		assertEquals(before, PortalFiles.snapshot(folder));

		// Rebuilding hotfix-1 with a removal under UNKNOWN_PATH makes install fail partway. The
		// tool then restores its temporary backup, and the tree must match the first snapshot
		// again.
		hotfix1().otherFile("removed", "UNKNOWN_PATH/readme.txt").build(patches);

		ToolRunner.Result midway = toolRunner.run("install");

		assertEquals(1, midway.exitCode);
		assertTrue(midway.output.contains("Installing the patches has failed"), midway.output);
		assertTrue(midway.output.endsWith("Restoring the temporary backup was successful! Please see the log for details!\n"));
		assertEquals(before, PortalFiles.snapshot(folder));

		// An added file under TUNNEL_WEB_PATH fails as well. Besides leaving the tree unchanged,
		// the run must not create a file named "null" in the tool folder.
		hotfix1().otherFile(
			"added", "TUNNEL_WEB_PATH/tunnel.txt"
		).binary(
			"TUNNEL_WEB_PATH/tunnel.txt", "tunnel"
		).build(patches);

		assertEquals(1, toolRunner.run("install").exitCode);
		assertFalse(Files.exists(toolRunner.toolFolder.resolve("null")));
		assertEquals(before, PortalFiles.snapshot(folder));
	}

	@Test
	public void testInstall() throws Exception {
		ToolRunner toolRunner = ToolRunner.discoveredPortal(folder, 7413);

		hotfix1().build(toolRunner.toolFolder.resolve("patches"));

		ToolRunner.Result result = toolRunner.run("install");

		assertEquals(0, result.exitCode, result.output);
		assertTrue(result.output.endsWith("Installed patches: hotfix-1-7413\n"), result.output);

		Map<String, String> files = PortalFiles.snapshot(folder);

		// Snapshot keys join an archive and its entry with "!", so this key reads a class inside
		// portal-impl.jar.
		assertEquals("PortalImpl hotfix-1", files.get(PORTAL_IMPL_FILE + "!" + PORTAL_IMPL_CLASS));
		assertEquals("NewUtil hotfix-1", files.get(PORTAL_IMPL_FILE + "!" + NEW_UTIL_CLASS));
		// An entry that the patch does not list keeps its original content.
		assertEquals("PropsValues 7.4.13", files.get(PORTAL_IMPL_FILE + "!com/liferay/portal/util/PropsValues.class"));
		assertEquals("hotfix-1 readme", files.get("tomcat/webapps/ROOT/html/hotfix-1.txt"));
		assertEquals("Api hotfix-1", files.get(SUITE_FILE + "!com.example.suite.api.jar!" + API_CLASS));
		// The original portal-impl class is backed up under patching-backup, keyed by its
		// placeholder path.
		assertEquals("PortalImpl 7.4.13", files.get(BACKUP + PORTAL_IMPL));
		assertEquals("Api 1.0.0", files.get(BACKUP + API));
		// The manifest lines end in CRLF, and the fixed issues appear in the order the patch gives
		// them.
		assertTrue(files.get(PORTAL_IMPL_FILE + "!META-INF/MANIFEST.MF").contains(
			"Liferay-Portal-Fixed-Issues: LPS-100,LPS-101,LPS-1\r\nLiferay-Portal-Installed-Patches: hotfix-1-7413\r\n"));
		// new_files.json records the placeholder paths of files the patch added, in the order
		// passed to newFiles. testUpgrade shows that a later patch removes these files.
		assertEquals(
			"[\"" + NEW_UTIL + "\",\"WAR_PATH/html/hotfix-1.txt\"]",
			files.get("tomcat/webapps/ROOT/WEB-INF/new_files.json"));

		ToolRunner.Result info = toolRunner.run("info");

		assertTrue(info.output.contains("Currently installed patches: hotfix-1-7413\n"));
		assertTrue(info.output.contains("  [*AI] hotfix-1-7413 :: Already installed :: Patch hotfix-1-7413\n"), info.output);
		assertTrue(toolRunner.run("fixed-issues").output.endsWith("LPS-100\nLPS-101\nLPS-1\n"));

		// With nothing new to apply, apply exits 0 and names the installed patch together with the
		// product level u13.
		ToolRunner.Result again = toolRunner.run("apply");

		assertEquals(0, again.exitCode);
		assertEquals(
			"The system already has the available patches installed (hotfix-1-7413, u13)\n",
			again.output);
	}

	@Test
	public void testRemovedJar() throws Exception {
		ToolRunner toolRunner = ToolRunner.discoveredPortal(folder, 7413);
		Path patches = toolRunner.toolFolder.resolve("patches");
		String notes = "WAR_PATH/html/com.example.suite.api.txt";

		// This notes file is added and recorded as new, and the second patch below removes the
		// suite's api jar.
		hotfix1().otherFile("added", notes).binary(notes, "notes").newFiles(notes).build(patches);

		toolRunner.run("install");

		// hotfix-2 removes the api jar from the suite. Afterwards the jar's entries are gone, and
		// so is the notes file that hotfix-1 recorded as new.
		new TestPatch(
			"hotfix-2-7413", "hotfix", "2", "7413", "u13"
		).issues(
			"LPS-100", "LPS-101", "LPS-1"
		).lpkg(
			SUITE, "Example Suite.lpkg"
		).jar(
			"com.example.suite.api.jar", "com.example.suite.api.jar", "removed", new String[0],
			new String[0], new String[0]
		).build(patches);

		ToolRunner.Result result = toolRunner.run("install");

		assertEquals(0, result.exitCode, result.output);

		Map<String, String> files = PortalFiles.snapshot(folder);

		assertFalse(files.containsKey(SUITE_FILE + "!com.example.suite.api.jar!" + API_CLASS));
		assertFalse(files.containsKey("tomcat/webapps/ROOT/html/com.example.suite.api.txt"));
	}

	@Test
	public void testUpgrade() throws Exception {
		ToolRunner toolRunner = ToolRunner.discoveredPortal(folder, 7413);
		Path patches = toolRunner.toolFolder.resolve("patches");

		hotfix1().build(patches);

		toolRunner.run("install");

		new TestPatch(
			"hotfix-2-7413", "hotfix", "2", "7413", "u13"
		).issues(
			"LPS-100", "LPS-101", "LPS-2"
		).jar(
			"WAR_PATH/WEB-INF/lib/portal-impl.jar", "portal-impl.jar", "modified",
			new String[0], new String[] {PORTAL_IMPL_CLASS}, new String[0]
		).binary(
			PORTAL_IMPL, "PortalImpl hotfix-2"
		).otherFile(
			"added", "WAR_PATH/html/hotfix-2.txt"
		).binary(
			"WAR_PATH/html/hotfix-2.txt", "hotfix-2 readme"
		).newFiles(
			"WAR_PATH/html/hotfix-2.txt"
		).build(patches);

		// This snapshot is taken after hotfix-1 is installed; the refused install below must leave
		// it untouched.
		Map<String, String> installed = PortalFiles.snapshot(folder);

		ToolRunner.Result guard = toolRunner.run("install");

		assertEquals(0, guard.exitCode);
		// hotfix-2 drops one of the issues hotfix-1 fixed, so a plain install only warns and exits
		// 0 without changing any file.
		assertTrue(guard.output.startsWith("Running install would revert some of the previous fixes\n"));
		assertTrue(guard.output.contains("run \"install -force\" to install anyway."), guard.output);
		assertEquals(installed, PortalFiles.snapshot(folder));

		// -force installs anyway, and hotfix-2 replaces hotfix-1 as a whole.
		ToolRunner.Result forced = toolRunner.run("install", "-force");

		assertEquals(0, forced.exitCode, forced.output);

		Map<String, String> files = PortalFiles.snapshot(folder);

		assertEquals("PortalImpl hotfix-2", files.get(PORTAL_IMPL_FILE + "!" + PORTAL_IMPL_CLASS));
		// Files hotfix-1 added are removed. The suite jar it modified goes back to its original
		// content, and that jar's backup is dropped. The portal-impl backup stays, because
		// hotfix-2 modifies that jar too.
		assertFalse(files.containsKey(PORTAL_IMPL_FILE + "!" + NEW_UTIL_CLASS));
		assertFalse(files.containsKey("tomcat/webapps/ROOT/html/hotfix-1.txt"));
		assertEquals("hotfix-2 readme", files.get("tomcat/webapps/ROOT/html/hotfix-2.txt"));
		assertEquals("Api 1.0.0", files.get(SUITE_FILE + "!com.example.suite.api.jar!" + API_CLASS));
		assertFalse(files.containsKey(BACKUP + API));
		assertEquals("PortalImpl 7.4.13", files.get(BACKUP + PORTAL_IMPL));
		assertTrue(files.get(PORTAL_IMPL_FILE + "!META-INF/MANIFEST.MF").contains(
			"Liferay-Portal-Fixed-Issues: LPS-100,LPS-101,LPS-2\r\nLiferay-Portal-Installed-Patches: hotfix-2-7413\r\n"));

		// hotfix-3 keeps every issue of hotfix-2 and adds one, so no revert guard appears and
		// -force is not needed.
		new TestPatch(
			"hotfix-3-7413", "hotfix", "3", "7413", "u13"
		).issues(
			"LPS-100", "LPS-101", "LPS-2", "LPS-3"
		).build(patches);

		ToolRunner.Result newer = toolRunner.run("install");

		assertEquals(0, newer.exitCode, newer.output);
		assertFalse(newer.output.contains("Running install would revert"), newer.output);
		assertTrue(PortalFiles.snapshot(folder).get(PORTAL_IMPL_FILE + "!META-INF/MANIFEST.MF").contains(
			"Liferay-Portal-Installed-Patches: hotfix-3-7413\r\n"));
	}

	/**
	 * Builds the shared first patch. It modifies one class and adds another in portal-impl.jar,
	 * and adds an html readme. Both added files are recorded with newFiles, and it also modifies a
	 * class in a jar inside the suite lpkg.
	 */
	private static TestPatch hotfix1() {
		return new TestPatch(
			"hotfix-1-7413", "hotfix", "1", "7413", "u13"
		).issues(
			"LPS-100", "LPS-101", "LPS-1"
		).jar(
			"WAR_PATH/WEB-INF/lib/portal-impl.jar", "portal-impl.jar", "modified",
			new String[] {NEW_UTIL_CLASS}, new String[] {PORTAL_IMPL_CLASS}, new String[0]
		).binary(
			PORTAL_IMPL, "PortalImpl hotfix-1"
		).binary(
			NEW_UTIL, "NewUtil hotfix-1"
		).otherFile(
			"added", "WAR_PATH/html/hotfix-1.txt"
		).binary(
			"WAR_PATH/html/hotfix-1.txt", "hotfix-1 readme"
		).newFiles(
			NEW_UTIL, "WAR_PATH/html/hotfix-1.txt"
		).lpkg(
			SUITE, "Example Suite.lpkg"
		).jar(
			"com.example.suite.api.jar", "com.example.suite.api.jar", "modified", new String[0],
			new String[] {API_CLASS}, new String[0]
		).binary(
			API, "Api hotfix-1"
		);
	}

	private static final String API_CLASS = "com/example/suite/api/Api.class";

	private static final String BACKUP = "tomcat/webapps/ROOT/WEB-INF/patching-backup/";

	private static final String NEW_UTIL_CLASS = "com/liferay/portal/util/NewUtil.class";

	private static final String PORTAL_IMPL_CLASS = "com/liferay/portal/util/PortalImpl.class";

	private static final String PORTAL_IMPL_FILE = "tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar";

	/**
	 * Binary paths join the archive's placeholder path and the entry inside it with "/".
	 */
	private static final String NEW_UTIL = "WAR_PATH/WEB-INF/lib/portal-impl.jar/" + NEW_UTIL_CLASS;

	private static final String PORTAL_IMPL = "WAR_PATH/WEB-INF/lib/portal-impl.jar/" + PORTAL_IMPL_CLASS;

	private static final String SUITE = "MODULES_BASE_PATH/marketplace/Example Suite.lpkg";

	private static final String API = SUITE + "/com.example.suite.api.jar/" + API_CLASS;

	/**
	 * Where the suite ends up in the portal tree, used as the prefix of snapshot keys.
	 */
	private static final String SUITE_FILE = "osgi/marketplace/Example Suite.lpkg";

	@TempDir
	public Path folder;

}
