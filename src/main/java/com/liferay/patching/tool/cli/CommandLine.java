package com.liferay.patching.tool.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits the words: [profile] command [arguments]. The first word is the command unless it names
 * no command and another word follows; then it is the profile's name.
 */
public final class CommandLine {

	public CommandLine(String[] args) {
		List<String> words = new ArrayList<>(Arrays.asList(args));

		if ((words.size() > 1) && !_COMMANDS.contains(words.get(0))) {
			options = words.remove(0);
		}
		else {
			options = "default";
		}

		if (words.isEmpty()) {
			command = "help";
		}
		else {
			command = words.remove(0);
		}

		arguments = words;
	}

	/**
	 * The words after the command.
	 */
	public final List<String> arguments;

	public final String command;

	/**
	 * The profile's name: "default" selects default.properties.
	 */
	public final String options;

	private static final List<String> _COMMANDS = Arrays.asList(
		"apply", "auto-discovery", "fixed-issues", "help", "index-info",
		"info", "install", "modules-info", "revert", "server-status", "setup",
		"version");

}
