/*
 * An empty final class with no members, so it carries no behavior.
 */
package com.liferay.patching.tool.command;

public final class CommandCatalog {
}
