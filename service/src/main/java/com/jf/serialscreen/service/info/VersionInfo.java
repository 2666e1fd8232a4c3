/*
 * Loads application.properties from the class path root once, at class initialization, and answers
 * trimmed versioninfo.* values.
 */
package com.jf.serialscreen.service.info;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The versioninfo.* values of application.properties.
 */
public class VersionInfo {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = VersionInfo.class.getResourceAsStream("/application.properties")) {
			// Without the resource, every getter answers "0" or 0.
			if (in != null) PROPERTIES.load(in);
		} catch (IOException e) {
			// A read error fails class initialization, so the first use of the class throws.
			throw new UncheckedIOException(e);
		}
	}

	private static String get(String key) {
		return PROPERTIES.getProperty("versioninfo." + key, "0").trim();
	}

	public static String getVersion() {
		return get("version");
	}

	public static int getIdeMainVersionCode() {
		// A non-integer value throws NumberFormatException.
		return Integer.parseInt(get("ideMainVersionCode"));
	}

	public static int getIdeVersionCode() {
		return Integer.parseInt(get("ideVersionCode"));
	}
}
