package com.liferay.patching.tool.path;

import com.liferay.patching.tool.exception.MessageException;

/**
 * Interface for resolving relative paths to absolute paths in the file system.
 *
 * <p>Implementations of this interface are responsible for translating
 * relative paths (often containing tokens) into absolute paths that can be
 * used for file operations.</p>
 */
public interface PathResolver {

	/**
	 * Resolves a relative path to an absolute path.
	 *
	 * @param  relativePath the relative path to resolve
	 * @return the resolved absolute path
	 * @throws MessageException if the path cannot be resolved
	 */
	String resolve(String relativePath) throws MessageException;

}
