/*
 * Final WrapperException subclass with only the implicit no-argument constructor.
 */
package com.liferay.patching.tool.exception.wrapper;

@SuppressWarnings("serial")
public final class DefaultWrapperException extends WrapperException {
}
