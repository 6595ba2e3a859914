package com.liferay.patching.tool.util;

import com.liferay.patching.tool.apply.ServiceLocator;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes separator lines and the texts of the output resources to the console.
 */
public final class ConsoleUtil {

	public static void printLine() {
		logger.info(
			"----------------------------------------------------------------");
	}

	/**
	 * Logs the text of an output resource, e.g. "output/less-fix.output".
	 */
	public static void redirectOutput(String resource) throws IOException {
		logger.info(ServiceLocator.getFileOperations().readResource(resource));
	}

	public static void setOutputFile(String resource) throws IOException {
		redirectOutput(resource);
	}

	/**
	 * Flushes what was written so far, so the text that follows stands on its own.
	 */
	public static void clear() throws IOException {
		System.out.flush();
		System.err.flush();
	}

	private static Logger logger = LogManager.getLogger(ConsoleUtil.class);

}
