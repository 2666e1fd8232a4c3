package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.Activator;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class BuildTimeUtil {
	private static final Log log = LogFactory.getLog(BuildTimeUtil.class);

	/**
	 * Computed once, when the class loads. Activator.context must already be set, because the
	 * bundle lookup runs outside the try.
	 */
	private static final String buildTime = initBuildTime();

	private static String initBuildTime() {
		Bundle bundle = Activator.context.getBundle();
		String version = bundle.getVersion().toString();
		try {
			// In development mode there is no installed bundle jar, so the version is used
			// instead.
			if (Platform.inDevelopmentMode()) {
				return version;
			}
			String symbolicName = bundle.getSymbolicName();

			String install = System.getProperty("osgi.install.area");
			if (install.startsWith("file:")) {
				install = install.substring("file:".length());
			}
			// For example, install "file:/opt/app/" gives "/opt/app/plugins/<name>_<version>.jar".
			// The install area must end with a separator.
			String bundleJarURI = install + "plugins" + File.separator + symbolicName + "_" + version + ".jar";

			File bundleJarFile = new File(bundleJarURI);

			Path filePath = FileSystems.getDefault().getPath(bundleJarFile.getPath());
			BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);

			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			FileTime fileTime = attrs.creationTime();
			Instant instant = fileTime.toInstant();
			// The jar's creation time is shown at UTC+8. Any failure above, including a missing
			// install property, falls back to the version.
			return instant.atOffset(ZoneOffset.ofHours(8)).format(formatter);
		} catch (Exception e) {
			log.error("BundleTime:", e);
			return version;
		}
	}

	public static String getBuildTime() {
		return buildTime;
	}

}
