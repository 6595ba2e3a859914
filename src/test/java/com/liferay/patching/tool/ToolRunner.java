package com.liferay.patching.tool;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs Patcher as a child process in a tool folder, with the test class path, the way
 * patching-tool.sh starts it.
 */
public final class ToolRunner {

	public ToolRunner(Path toolFolder) {
		this.toolFolder = toolFolder;
	}

	/**
	 * Builds the stand-in portal of stubs/ in the folder and returns its tool folder, with an
	 * empty patches folder.
	 */
	public static ToolRunner standInPortal(Path folder, int buildNumber)
		throws IOException, InterruptedException {

		runJava(
			Paths.get("stubs/StandInPortal.java").toAbsolutePath().toString(),
			folder.toString(), String.valueOf(buildNumber));

		return new ToolRunner(
			Files.createDirectories(folder.resolve("patching-tool/patches")).getParent());
	}

	/**
	 * The stand-in portal with the profile that auto-discovery writes. Its info reads the
	 * support site's information of stubs/ from the cache, without the network
	 * (development.mode).
	 */
	public static ToolRunner discoveredPortal(Path folder, int buildNumber)
		throws IOException, InterruptedException {

		ToolRunner toolRunner = standInPortal(folder, buildNumber);

		toolRunner.run("auto-discovery");

		Files.writeString(
			toolRunner.toolFolder.resolve("default.properties"), "development.mode=true\n",
			StandardOpenOption.APPEND);

		Files.createDirectories(toolRunner.toolFolder.resolve("cache"));
		Files.copy(
			Paths.get("stubs/patching-tool-info.xml"),
			toolRunner.toolFolder.resolve("cache/patching-tool-info.xml"));

		return toolRunner;
	}

	/**
	 * Runs a program of stubs/ and fails when it fails.
	 */
	public static void runJava(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();

		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(args));

		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

		String output = new String(
			process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		if (process.waitFor() != 0) {
			throw new IOException(String.join(" ", command) + " failed: " + output);
		}
	}

	public Result run(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();

		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(javaOptions);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Patcher.class.getName());
		command.addAll(Arrays.asList(args));

		Process process = new ProcessBuilder(
			command
		).directory(
			toolFolder.toFile()
		).redirectErrorStream(
			true
		).start();

		String output = new String(
			process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		return new Result(process.waitFor(), output);
	}

	public static final class Result {

		public Result(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}

		@Override
		public String toString() {
			return "exit " + exitCode + File.separator + output;
		}

		public final int exitCode;
		public final String output;

	}

	public final List<String> javaOptions = new ArrayList<>();
	public final Path toolFolder;

}
