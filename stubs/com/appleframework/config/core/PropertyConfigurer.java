package com.appleframework.config.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the configuration library that the code imports: reads application.properties
 * once from the classpath.
 */
public class PropertyConfigurer {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = PropertyConfigurer.class.getResourceAsStream("/application.properties")) {
			if (in != null) {
				PROPERTIES.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getString(String key) {
		return PROPERTIES.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return PROPERTIES.getProperty(key, defaultValue);
	}
}
