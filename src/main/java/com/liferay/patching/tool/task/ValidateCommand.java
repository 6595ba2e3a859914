package com.liferay.patching.tool.task;

import com.liferay.patching.tool.apply.FileOperations;
import com.liferay.patching.tool.exception.data.DataRuntimeException;
import com.liferay.patching.tool.command.portal.PortalVersionLoader;
import com.liferay.patching.tool.path.TokenPathResolver;

import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows the index definitions of the installed product: the indexes.sql entry of portal-impl.jar
 * below its SQL dependencies folder.
 */
public final class ValidateCommand extends AbstractTask {

	@Override
	@SneakyThrows
	public void execute() {
		PortalVersionLoader.loadPortalInfo(toolSettings);

		// The resolver sets sqlDependenciesPath, relative to war.path, when nothing has set it yet.
		new TokenPathResolver(toolSettings);

		String portalImplPath = toolSettings.getPortalImplPath();
		String entryName =
			toolSettings.sqlDependenciesPath.substring(portalImplPath.length() + 1) +
				"/indexes.sql";

		try (JarFile jarFile = new JarFile(
				toolSettings.getFolderProperty("war.path") + portalImplPath)) {

			JarEntry entry = jarFile.getJarEntry(entryName);

			if (entry == null) {
				throw new DataRuntimeException(
					entryName + " is not found in " + portalImplPath);
			}

			try (InputStream in = jarFile.getInputStream(entry)) {
				logger.info(FileOperations.readStreamText(in));
			}
		}
	}

	private static Logger logger = LogManager.getLogger(ValidateCommand.class);

}
