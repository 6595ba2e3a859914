package com.liferay.patching.tool.i;

/**
 * Declares no members; its only constructor is the implicit public one.
 */
public final class CommandCatalog {
}
