/*
 * Checked exception raised when the server status script cannot be found.
 */
package com.liferay.patching.tool.exception;

@SuppressWarnings("serial")
public final class ServerStatusScriptNotFoundException extends Exception {

	public ServerStatusScriptNotFoundException() {
		super("Server status script file is not found!");
	}
	
	/**
	 * foundIn is a properties file name without its extension: "default" yields "Please set the
	 * server.status.script in the default.properties file to make this function work."
	 */
	public ServerStatusScriptNotFoundException(final String foundIn) {
		super(new StringBuilder(100)
				.append("Please set the server.status.script in the ")
				.append(foundIn)
				.append(".properties file to make this function work.")
				.toString());
	}
}
