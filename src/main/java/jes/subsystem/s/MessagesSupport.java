/*
 * Ignores the key, arguments and locale and always returns defaultMessage, which may be null.
 */
package jes.subsystem.s;

import java.util.Locale;

/**
 * 国际化消息：本子系统没有消息资源，返回默认消息
 */
public class MessagesSupport {

	public static String getMessage(String key, Object[] args, String defaultMessage, Locale locale) {
		return defaultMessage;
	}
}
