package com.liferay.patching.tool.path;

import com.liferay.patching.tool.exception.MessageException;
import com.liferay.patching.tool.settings.ToolSettings;

/**
 * Resolver for paths containing tokens specific to patching operations.
 *
 * <p>This resolver handles tokens such as {@code WAR_PATH}, {@code
 * GLOBAL_LIB_PATH}, {@code TUNNEL_WEB_PATH} and {@code MODULES_BASE_PATH},
 * as well as properties files and index scripts.</p>
 */
public final class TokenPathResolver implements PathResolver {

	public TokenPathResolver(ToolSettings toolSettings) {
		warPath = toolSettings.getFolderProperty("war.path");
		globalLibPath = toolSettings.getFolderProperty("global.lib.path");
		frameworkBasePath = toolSettings.getFolderProperty("module.framework.base.path");
		portalPath = toolSettings.getFolderProperty("module.framework.portal.path");
		modulesPath = toolSettings.getFolderProperty("module.framework.modules.path");
		// The default is written back into the shared settings object, so later readers of
		// sqlDependenciesPath see it too.
		if (toolSettings.sqlDependenciesPath == null){
			toolSettings.sqlDependenciesPath = toolSettings.getPortalImplPath() + "/com/liferay/portal/tools/sql/dependencies";
		}
		sqlDependenciesPath = toolSettings.sqlDependenciesPath;
		portalImplPath = toolSettings.getPortalImplPath();

	}

	@Override
	public final String resolve(String relativePath) throws MessageException {
		String path = null;

		// Each offset is the prefix length plus one separator: "WAR_PATH/lib/a.jar" yields warPath
		// + "/lib/a.jar". A bare "WAR_PATH" with nothing after it makes substring throw.
		if (relativePath.startsWith("WAR_PATH")) {
			path = warPath + "/" + relativePath.substring(
				8 + 1);
		}
		else if (relativePath.startsWith("GLOBAL_LIB_PATH")) {
			path = globalLibPath + "/" +
				relativePath.substring(15 + 1);
		}
		else if (relativePath.startsWith("properties") &&
				 relativePath.endsWith(".properties")) {

			// "properties/portal-ext.properties" yields warPath + "/" + portalImplPath +
			// "/portal-ext.properties".
			path = warPath + "/" + portalImplPath +
				"/" + relativePath.substring(10 + 1);
		}
		else if (relativePath.startsWith("indexes/add.")) {
			// The offset 12 is the length of "indexes/add.", so only the text after the dot is
			// kept. The "indexes/remove." prefix below is 15 long.
			path = warPath + "/" +
				sqlDependenciesPath +
					"/" + relativePath.substring(12);
		}
		else if (relativePath.startsWith("indexes/remove.")) {
			path = warPath + "/" +
				sqlDependenciesPath +
					"/" + relativePath.substring(15);
		}
		else if (relativePath.startsWith("TUNNEL_WEB_PATH")) {
			// No tunnel web base path is configured, so such a path cannot be resolved.
			throw new MessageException(relativePath);
		}
		else if ((path =
				  resolveFrameworkPath(relativePath)) == null) {

			// A path matching no prefix fails here, with the path itself as the message.
			throw new MessageException(relativePath);
		}

		return path;
	}

	private String resolveFrameworkPath(String value) {
		String resolved = null;

		// The longer prefixes are tested first because "MODULES_BASE_PATH" also matches them.
		// Offsets 25 and 24 are their exact lengths, so "MODULES_BASE_PATH/modules/a.jar" yields
		// modulesPath + "/a.jar".
		if (value.startsWith("MODULES_BASE_PATH/modules")) {
			resolved =
				modulesPath + value.substring(25);
		}
		else if (value.startsWith("MODULES_BASE_PATH/portal")) {
			resolved =
				portalPath + value.substring(24);
		}
		else if (value.startsWith("MODULES_BASE_PATH")) {
			// No separator is added here: "MODULES_BASE_PATH/x.jar" yields frameworkBasePath
			// followed directly by "x.jar".
			resolved =
				frameworkBasePath +
					value.substring(17 + 1);
		}

		return resolved;
	}

	private final String globalLibPath;
	private final String portalImplPath;
	private final String portalPath;
	private final String modulesPath;
	private final String frameworkBasePath;
	private final String sqlDependenciesPath;
	private final String warPath;

}
