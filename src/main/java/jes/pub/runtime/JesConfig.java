/*
 * Reads platform settings once, when the class loads, from config.properties on the classpath.
 */
package jes.pub.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 平台配置：类路径上的 config.properties，同名的系统属性优先
 */
public class JesConfig {
	private static final Properties CONFIG = new Properties();

	static {
		try (InputStream in = JesConfig.class.getResourceAsStream("/config.properties")) {
			CONFIG.load(in);
		} catch (IOException e) {
			// A failed load aborts class initialisation, so every later use of the class fails
			// with NoClassDefFoundError.
			throw new IllegalStateException("读取 config.properties 失败", e);
		}
	}

	/** 未配置时为 null */
	public static String getConfigValue(String key) {
		return System.getProperty(key, CONFIG.getProperty(key));
	}

	public static String getConfigValue(String key, String defaultValue) {
		String value = getConfigValue(key);
		// An empty string counts as configured and is returned, not replaced by the default.
		return value == null ? defaultValue : value;
	}
}
