package com.liferay.patching.tool.settings;

import com.liferay.patching.tool.exception.PatchingException;
import com.liferay.patching.tool.exception.ServerStatusScriptNotFoundException;
import com.liferay.patching.tool.exception.command.CommandFailureException;
import com.liferay.patching.tool.util.StringUtils;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the status of the Liferay server.
 */
public class ServerStatusChecker {

	/**
	 * {@link org.apache.logging.log4j.Logger}.
	 */
	private static Logger logger =
		LogManager.getLogger(ServerStatusChecker.class);

	/**
	 * {@link ToolSettings} of current context.
	 */
	private ToolSettings toolSettings;

	/**
	 * Constructor.
	 *
	 * @param toolSettingsParam {@link ToolSettings} of current context
	 */
	public ServerStatusChecker(final ToolSettings toolSettingsParam) {
		this.toolSettings = toolSettingsParam;
	}

	/**
	 * Attempts to check the server status using the script.
	 *
	 * @return <code>true</code> if the script exits with <code>0</code>,
	 * <code>false</code> otherwise
	 */
	public final boolean isServerDown() throws ServerStatusScriptNotFoundException {
		final String script;

		try {
			// The path is read as it is written; an unset value comes back as null.
			script = toolSettings.getProperty("server.status.script", null);
		}
		catch (final PatchingException ex) {
			// Property lookup failures are rethrown as CommandFailureException.
			throw new CommandFailureException(ex);
		}

		try {
			// An unset script is reported with the config path and surfaced as
			// CommandFailureException.
			if (StringUtils.isEmpty(script)) {
				throw new ServerStatusScriptNotFoundException(
					toolSettings.configPath);
			}

			final File scriptFile = new File(script);

			// A script that does not exist or cannot be run is reported the same way.
			if (!scriptFile.canExecute()) {
				throw new ServerStatusScriptNotFoundException(
					toolSettings.configPath);
			}
		}
		catch (final ServerStatusScriptNotFoundException ex) {
			logger.error(ex.getMessage());

			throw new CommandFailureException(ex);
		}

		try {
			// The path is passed as a single argument, so a space in it is kept.
			final Process process = Runtime.getRuntime().exec(new String[] {script});

			// The output is read before waiting, so a script that writes more than the pipe holds
			// can finish. Blocks with no timeout until the script exits.
			final String result = toolSettings.resourceReader
				.readStreamText(process.getInputStream());

			process.waitFor();

			// Only exit code 0 counts as success; any other exit code returns false.
			if (process.exitValue() == 0) {
				return true;
			}
			else {
				logger.warn("The server is running, script output:");

				// On a non-zero exit the script's standard output is logged for diagnosis.
				logger.info(result);
			}

			return false;
		}
		catch (final Exception e) {
			logger.error(
				"Problem occurred while running the script: " +
				e.getMessage());

			logger.debug(e);
		}

		return false;
	}
}
