/*
 * Reads the launcher's ini file from the install location as Java properties and returns the value
 * under the preview key.
 */
package com.jf.serialscreen.rcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * 从启动器 ini 文件读取预览参数
 */
public class PropertiesUtil {

	public static String getPreviewData() {
		Location location = Platform.getInstallLocation();

		String installPath = location.getURL().getPath();
		String launcherName = System.getProperty("eclipse.launcher.name");
		// No separator is added, so the install path must end with one: "/opt/app/" and launcher
		// "app" give "/opt/app/app.ini".
		String filePath = installPath + launcherName + ".ini";
		Properties properties = new Properties();
		try {
			try (FileInputStream in = new FileInputStream(new File(filePath))) {
				properties.load(in);
			}
		} catch (Exception e) {
			// A missing or unreadable file is only printed, leaving the properties empty, so the
			// method returns null.
			e.printStackTrace();
		}

		// Null when the key is absent.
		return (String) properties.get(previewKey);
	}

	public static final String previewKey = "-preview";
}
