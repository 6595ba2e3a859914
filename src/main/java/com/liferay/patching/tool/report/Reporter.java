package com.liferay.patching.tool.report;

/**
 * A interface implemented by a class that generates patch reports 
 */
public interface Reporter {
	/**
	 * Single entry point that prints the whole report.
	 */
	public abstract void report() throws Exception;
}
