package com.liferay.patching.tool.apply;

/**
 * Handed out by ServiceLocator; it holds no logic of its own.
 */
public class ConfigHandler {
}
