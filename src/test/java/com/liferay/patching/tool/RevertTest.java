/*
 * Installs patches built with TestPatch into a discovered portal, reverts them, and compares file
 * snapshots taken with PortalFiles. Patch paths use the tokens WAR_PATH and MODULES_BASE_PATH. The
 * asserts show that these land under tomcat/webapps/ROOT and osgi. Snapshot keys join an archive
 * and its entry with "!", and nested archives are chained the same way. The first test checks that
 * a full revert restores the tree exactly. The second checks that "-hotfix" removes only the
 * hotfix and keeps the fix pack under it.
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RevertTest {

	@Test
	public void testRevert() throws Exception {
		// The discovered portal has a written configuration plus the cached support-site
		// information, so info and revert run without the network.
		ToolRunner toolRunner = ToolRunner.discoveredPortal(folder, 7310);

		// The baseline that the final revert must reproduce entry for entry.
		Map<String, String> before = PortalFiles.snapshot(folder);

		// Reverting with nothing installed only prints a message; its exit code is not checked.
		assertEquals(
			"There are no patches installed on the system!\n", toolRunner.run("revert").output);

		// This jar does not exist in the portal, so the patch adds it as a whole archive.
		String newJar = "WAR_PATH/WEB-INF/lib/new-lib.jar";

		// One patch covers each kind of change: a modified jar with new and modified entries, an
		// added jar, a removed module jar, added, modified and removed other files, and a jar
		// inside an LPKG. Each jar() call after lpkg() lands in that LPKG, not in files.jar_files.
		new TestPatch(
			"hotfix-1-7310", "hotfix", "1", "7310", "base"
		).issues(
			"LPS-100", "LPS-101"
		).jar(
			PORTAL_IMPL_JAR, "portal-impl.jar", "modified", new String[] {"com/liferay/portal/util/NewUtil.class"},
			new String[] {"com/liferay/portal/util/PortalImpl.class"},
			new String[] {"com/liferay/portal/util/PropsValues.class"}
		).binary(
			PORTAL_IMPL_JAR + "/com/liferay/portal/util/NewUtil.class", "NewUtil hotfix-1"
		).binary(
			PORTAL_IMPL, "PortalImpl hotfix-1"
		).jar(
			newJar, "new-lib.jar", "added", new String[] {"META-INF/MANIFEST.MF", "com/x/X.class"},
			new String[0], new String[0]
		).binary(
			newJar + "/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n"
		).binary(
			newJar + "/com/x/X.class", "X hotfix-1"
		).jar(
			"MODULES_BASE_PATH/modules/com.example.alpha.jar", "com.example.alpha.jar", "removed",
			new String[0], new String[0], new String[0]
		).otherFile(
			"added", "WAR_PATH/html/hotfix-1.txt"
		).binary(
			"WAR_PATH/html/hotfix-1.txt", "hotfix-1 readme"
		).otherFile(
			"modified", "WAR_PATH/WEB-INF/web.xml"
		).binary(
			"WAR_PATH/WEB-INF/web.xml", "<web-app hotfix-1/>"
		).otherFile(
			"removed", "WAR_PATH/index.html"
		).newFiles(
			PORTAL_IMPL_JAR + "/com/liferay/portal/util/NewUtil.class", newJar + "/META-INF/MANIFEST.MF",
			newJar + "/com/x/X.class", "WAR_PATH/html/hotfix-1.txt", EXTRA
		).newArchives(
			newJar
		).lpkg(
			"MODULES_BASE_PATH/marketplace/Example Suite.lpkg", "Example Suite.lpkg"
		).jar(
			"com.example.suite.api.jar", "com.example.suite.api.jar", "modified",
			new String[] {"com/example/suite/api/Extra.class"},
			new String[] {"com/example/suite/api/Api.class"}, new String[0]
		).binary(
			"MODULES_BASE_PATH/marketplace/Example Suite.lpkg/com.example.suite.api.jar/com/example/suite/api/Api.class",
			"Api hotfix-1"
		).binary(
			EXTRA, "Extra hotfix-1"
		).build(toolRunner.toolFolder.resolve("patches"));

		// Picks up every zip in the patches folder; here that is only hotfix-1-7310.
		ToolRunner.Result install = toolRunner.run("install");

		assertEquals(0, install.exitCode, install.output);

		// After install the snapshot must show the added jar's classes, no removed module jar, no
		// removed index.html, and the class added inside the jar nested in the LPKG.
		Map<String, String> installed = PortalFiles.snapshot(folder);

		assertEquals("X hotfix-1", installed.get("tomcat/webapps/ROOT/WEB-INF/lib/new-lib.jar!com/x/X.class"));
		assertFalse(installed.containsKey("osgi/modules/com.example.alpha.jar!META-INF/MANIFEST.MF"));
		assertFalse(installed.containsKey("tomcat/webapps/ROOT/index.html"));
		assertEquals(
			"Extra hotfix-1",
			installed.get(
				"osgi/marketplace/Example Suite.lpkg!com.example.suite.api.jar!com/example/suite/api/Extra.class"));

		ToolRunner.Result revert = toolRunner.run("revert");

		assertEquals(0, revert.exitCode, revert.output);
		// "GA1" follows from build 7310: StandInPortal gives builds below 7400 the display name
		// "7.3.10 GA1".
		assertEquals("Reverting to GA1 complete!\n", revert.output);
		// The whole tree must match the baseline. Every added file must therefore be gone, the
		// removed jar and index.html back, and each modified entry restored.
		assertEquals(before, PortalFiles.snapshot(folder));
		// The info report shows "-" when no patch is installed.
		assertTrue(toolRunner.run("info").output.contains("Currently installed patches: -\n"));
	}

	@Test
	public void testRevertHotfix() throws Exception {
		ToolRunner toolRunner = ToolRunner.discoveredPortal(folder, 7310);
		Path patches = toolRunner.toolFolder.resolve("patches");

		// A fix pack whose only changes are PortalImpl.class and web.xml.
		new TestPatch(
			"dxp-1-7310", "fixpack", "1", "7310", ""
		).issues(
			"LPS-100", "LPS-101", "LPS-10"
		).jar(
			PORTAL_IMPL_JAR, "portal-impl.jar", "modified", new String[0],
			new String[] {"com/liferay/portal/util/PortalImpl.class"}, new String[0]
		).binary(
			PORTAL_IMPL, "PortalImpl dxp-1"
		).otherFile(
			"modified", "WAR_PATH/WEB-INF/web.xml"
		).binary(
			"WAR_PATH/WEB-INF/web.xml", "<web-app dxp-1/>"
		).build(patches);
		// The hotfix names the fix pack as its level and carries the fix pack's issues plus LPS-2.
		// It changes PropsValues.class, which the fix pack leaves alone, and adds a file listed in
		// new_files.
		new TestPatch(
			"hotfix-2-7310", "hotfix", "2", "7310", "dxp-1-7310"
		).issues(
			"LPS-100", "LPS-101", "LPS-10", "LPS-2"
		).jar(
			PORTAL_IMPL_JAR, "portal-impl.jar", "modified", new String[0],
			new String[] {"com/liferay/portal/util/PortalImpl.class", "com/liferay/portal/util/PropsValues.class"},
			new String[0]
		).binary(
			PORTAL_IMPL, "PortalImpl hotfix-2"
		).binary(
			PORTAL_IMPL_JAR + "/com/liferay/portal/util/PropsValues.class", "PropsValues hotfix-2"
		).otherFile(
			"added", "WAR_PATH/html/hotfix-2.txt"
		).binary(
			"WAR_PATH/html/hotfix-2.txt", "hotfix-2 readme"
		).newFiles(
			"WAR_PATH/html/hotfix-2.txt"
		).build(patches);

		// Installs both zips of the patches folder together.
		ToolRunner.Result install = toolRunner.run("install");

		assertEquals(0, install.exitCode, install.output);
		// The fix pack is listed before the hotfix built on it.
		assertTrue(install.output.endsWith("Installed patches: dxp-1-7310, hotfix-2-7310\n"), install.output);
		assertEquals("PortalImpl hotfix-2", PortalFiles.snapshot(folder).get(PORTAL_IMPL_FILE));

		// The "-hotfix" option must undo only hotfix-2-7310.
		ToolRunner.Result revert = toolRunner.run("revert", "-hotfix");

		assertEquals(0, revert.exitCode, revert.output);

		Map<String, String> files = PortalFiles.snapshot(folder);

		// PortalImpl goes back to the fix pack's content, not to the portal's own.
		assertEquals("PortalImpl dxp-1", files.get(PORTAL_IMPL_FILE));
		// PropsValues, which only the hotfix changed, returns to the portal's original
		// "PropsValues 7.3.10".
		assertEquals("PropsValues 7.3.10", files.get(PORTAL_IMPL_FILE.replace("PortalImpl", "PropsValues")));
		assertEquals("<web-app dxp-1/>", files.get("tomcat/webapps/ROOT/WEB-INF/web.xml"));
		// The file the hotfix added is removed, not left behind.
		assertFalse(files.containsKey("tomcat/webapps/ROOT/html/hotfix-2.txt"));

		ToolRunner.Result fixedIssues = toolRunner.run("fixed-issues");

		// Only the fix pack's issues remain: LPS-2 leaves with the hotfix. The portal's own
		// LPS-100 and LPS-101 appear once each.
		assertEquals("LPS-100\nLPS-101\nLPS-10\n", fixedIssues.output);
		assertTrue(toolRunner.run("info").output.contains("Currently installed patches: dxp-1-7310\n"));
	}

	/**
	 * A token path that runs through two archives: the LPKG, the jar inside it, then the class.
	 */
	private static final String EXTRA =
		"MODULES_BASE_PATH/marketplace/Example Suite.lpkg/com.example.suite.api.jar/com/example/suite/api/Extra.class";

	private static final String PORTAL_IMPL_JAR = "WAR_PATH/WEB-INF/lib/portal-impl.jar";

	private static final String PORTAL_IMPL = PORTAL_IMPL_JAR + "/com/liferay/portal/util/PortalImpl.class";

	/**
	 * The snapshot key for PortalImpl.class, with tokens resolved and "!" between the jar and the
	 * entry.
	 */
	private static final String PORTAL_IMPL_FILE =
		"tomcat/webapps/ROOT/WEB-INF/lib/portal-impl.jar!com/liferay/portal/util/PortalImpl.class";

	/**
	 * A fresh temporary directory per test.
	 */
	@TempDir
	public Path folder;

}
