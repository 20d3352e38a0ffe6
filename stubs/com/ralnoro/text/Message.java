// Stand-in for the platform's text library (com.ralnoro.text).
package com.ralnoro.text;

import java.text.MessageFormat;

/**
 * Formats messages with {@link MessageFormat} patterns.
 */
public final class Message {

	private Message() {
	}

	public static String format(String pattern, Object... arguments) {
		return MessageFormat.format(pattern, arguments);
	}
}
