/*
 * Renders Velocity templates found on the classpath into strings, using one engine that is
 * configured when the class loads.
 */
package jes.utils;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Velocity 模板合并，模板在类路径上
 */
public class TextTemplateUtil {
	private static final VelocityEngine ENGINE;

	static {
		Properties props = new Properties();
		// Only the classpath loader is registered, so template paths such as
		// vm/cot/dataCheckNotPassResult.js are resolved against the classpath.
		props.setProperty("resource.loader", "class");
		props.setProperty("class.resource.loader.class",
				"org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		props.setProperty("input.encoding", "UTF-8");
		props.setProperty("output.encoding", "UTF-8");
		// Velocity's own logging goes to the log4j logger named velocity.
		props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
		props.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
		ENGINE = new VelocityEngine(props);
	}

	public static String mergingByClassPath(String path) {
		// A template without variables still needs a context, so it is merged with a fresh empty
		// map.
		return mergingByClassPath(path, new HashMap<String, Object>());
	}

	public static String mergingByClassPath(String path, Map model) {
		StringWriter writer = new StringWriter();
		// Reads the template as UTF-8; a template that cannot be found raises
		// ResourceNotFoundException from Velocity.
		ENGINE.mergeTemplate(path, "UTF-8", new VelocityContext(model), writer);
		return writer.toString();
	}
}
