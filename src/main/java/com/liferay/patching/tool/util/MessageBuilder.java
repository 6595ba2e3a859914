/*
 * Wraps a StringBuilder; append returns this so calls chain, and toString gives the text appended
 * so far.
 */
package com.liferay.patching.tool.util;

/**
 * Builds a log message piece by piece.
 */
public final class MessageBuilder {

	public MessageBuilder() {
		_sb = new StringBuilder();
	}

	/**
	 * The capacity only presizes the buffer.
	 */
	public MessageBuilder(int capacity) {
		_sb = new StringBuilder(capacity);
	}

	public MessageBuilder append(String text) {
		_sb.append(text);

		return this;
	}

	@Override
	public String toString() {
		return _sb.toString();
	}

	private final StringBuilder _sb;

}
