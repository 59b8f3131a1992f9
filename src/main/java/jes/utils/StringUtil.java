/*
 * Small text helpers, plus JSON serialisation through one shared Jackson ObjectMapper.
 */
package jes.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 字符串工具
 */
public class StringUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String convertToStr(Object o) {
		// null becomes an empty string instead of the text null.
		return o == null ? "" : o.toString();
	}

	public static boolean isY(String s) {
		// The check ignores case, so y and Y both count; null does not.
		return "Y".equalsIgnoreCase(s);
	}

	/** null 或空白 */
	public static boolean isNullValue(String s) {
		return isEmpty(s);
	}

	/** null 或空白文本 */
	public static boolean isEmpty(Object o) {
		// Whitespace-only text such as "  " counts as empty; any non-null object is judged by its
		// toString.
		return o == null || o.toString().trim().isEmpty();
	}

	public static String jsonFromObject(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			// Serialisation errors are rethrown unchecked.
			throw new IllegalArgumentException(e);
		}
	}
}
