/*
 * Works out once, at class load, a label for this bundle's build: the creation time of its
 * installed jar, or the bundle version in development mode or whenever that time cannot be read.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.Activator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class BuildTimeUtil {
	private static final Log log = LogFactory.getLog(BuildTimeUtil.class);

	/**
	 * Activator.context must be set before this class loads, since the bundle lookup comes before
	 * the try.
	 */
	private static final String buildTime = initBuildTime();

	private static String initBuildTime() {
		Bundle bundle = Activator.context.getBundle();
		String version = bundle.getVersion().toString();
		try {
			if (Platform.inDevelopmentMode()) {
				return version;
			}
			String symbolicName = bundle.getSymbolicName();

			String install = System.getProperty("osgi.install.area");
			// If osgi.install.area is not set, this call throws and the catch falls back to the
			// version.
			if (install.startsWith("file:")) {
				install = install.substring("file:".length());
			}
			String bundleJarPath = install + "plugins" + File.separator + symbolicName + "_" + version + ".jar";

			BasicFileAttributes attrs = Files.readAttributes(new File(bundleJarPath).toPath(), BasicFileAttributes.class);

			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			// Rendered at UTC+8 with the pattern yyyy-MM-dd HH:mm:ss, whatever the local zone.
			return attrs.creationTime().toInstant().atOffset(ZoneOffset.ofHours(8)).format(formatter);
		} catch (Exception e) {
			log.error("BundleTime:", e);
			return version;
		}
	}

	public static String getBuildTime() {
		return buildTime;
	}

}
