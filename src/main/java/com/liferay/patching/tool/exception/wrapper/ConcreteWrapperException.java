/*
 * Final ToolWrapperException subclass that declares no constructors, so only the implicit
 * no-argument one exists.
 */
package com.liferay.patching.tool.exception.wrapper;

@SuppressWarnings("serial")
public final class ConcreteWrapperException extends ToolWrapperException {
}
