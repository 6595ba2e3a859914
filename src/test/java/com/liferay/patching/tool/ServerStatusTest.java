/*
 * Builds a bare tool folder with a patches folder and a default.properties, and no portal. It then
 * runs server-status under four settings of server.status.script. The cases are: the key unset, a
 * missing script, a script that exits 0 (reported as down), and a script that prints and exits 1
 * (reported as running, with the script's output echoed).
 */
package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerStatusTest {

	@Test
	public void testServerStatus() throws Exception {
		Files.createDirectories(toolFolder.resolve("patches"));

		ToolRunner toolRunner = new ToolRunner(toolFolder);

		// The properties name no status script, so the tool must exit 1 with its hint.
		Files.writeString(toolFolder.resolve("default.properties"), "patches.folder=patches/\n");

		ToolRunner.Result unset = toolRunner.run("server-status");

		assertEquals(1, unset.exitCode);
		assertTrue(unset.output.contains(
			"Please set the server.status.script in the default.properties file to make this function work."));

		// The key is set but ./down.sh does not exist, so the same hint is expected.
		Files.writeString(toolFolder.resolve("default.properties"), "server.status.script=./down.sh\n");

		ToolRunner.Result missing = toolRunner.run("server-status");

		assertEquals(1, missing.exitCode, missing.output);
		assertTrue(missing.output.contains("Please set the server.status.script"), missing.output);

		// The folder name holds a space, so the property value must be taken whole for the script
		// to be found.
		writeScript("status scripts/down.sh", "exit 0");
		Files.writeString(
			toolFolder.resolve("default.properties"), "server.status.script=./status scripts/down.sh\n");

		ToolRunner.Result down = toolRunner.run("server-status");

		assertEquals(0, down.exitCode, down.output);
		assertEquals("Server is down", down.output.trim());

		// Exit code 1 with output means the server is running; the echoed pid must appear after
		// the tool's heading.
		writeScript("up.sh", "echo server pid 42\nexit 1");
		Files.writeString(toolFolder.resolve("default.properties"), "server.status.script=./up.sh\n");

		ToolRunner.Result up = toolRunner.run("server-status");

		assertTrue(up.output.contains("The server is running, script output:\nserver pid 42"), up.output);
		assertFalse(up.output.contains("Server is down"));
	}

	/**
	 * Writes a /bin/sh script under the tool folder and marks it executable. Setting POSIX
	 * permissions throws UnsupportedOperationException on file systems without POSIX support.
	 */
	private void writeScript(String name, String body) throws Exception {
		Path script = toolFolder.resolve(name);

		Files.createDirectories(script.getParent());
		Files.writeString(script, "#!/bin/sh\n" + body + "\n");
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
	}

	@TempDir
	public Path toolFolder;

}
