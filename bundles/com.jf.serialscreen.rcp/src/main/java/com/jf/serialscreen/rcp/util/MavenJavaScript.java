/*
 * Release step that writes versionInfo.json. It reads application.properties from
 * lib/zk-service.jar under the directory in args[2], then writes versioninfo.version (default
 * 1.0.0) and a numeric qualifier as one JSON object. The file goes to releng/repository beside the
 * bundles folder that holds this class. It does nothing when the system property module is
 * "develop", and any failure is rethrown as IllegalStateException.
 */
package com.jf.serialscreen.rcp.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.jar.JarFile;

/**
 * 发布时更新版本号以及时间信息
 */
public class MavenJavaScript {

	private static final String VERSION_INFO_KEY = "versioninfo";
	// 版本信息文件 - releng/repository/versionInfo.json
	public static final String VERSION_INFO = "versionInfo.json";
	// 时间戳格式
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

	// 时间戳：优先取参数，否则取当前UTC时间
	static private long getQualifier(String[] args) {
		Long qualifier = null;
		// args[0], when given, must parse as a long; otherwise the current UTC minute formatted as
		// a 12-digit number is used.
		if (args.length != 0) {
			qualifier = Long.valueOf(args[0]);
		} else {
			qualifier = Long.valueOf(LocalDateTime.now(ZoneOffset.UTC).format(formatter));
		}
		return qualifier;
	}

	static private String getProperty(Properties properties, String key, String defaultVersion) {
		try {
			// "version" is looked up as "versioninfo.version". The returned fragment drops the
			// prefix again and ends with a comma so the qualifier can follow.
			key = VERSION_INFO_KEY + '.' + key;
			if (properties.containsKey(key)) {
				String version = properties.getProperty(key);
				defaultVersion = version == null ? defaultVersion : version;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "\"" + key.substring(VERSION_INFO_KEY.length() + 1) + "\":\"" + defaultVersion + "\",";
	}
	
	static private boolean inDevelopMode() {
		return "develop".equals(System.getProperty("module"));
	}

	/**
	 * args[2] is always required, even though args[0] is optional; fewer than three arguments end
	 * in IllegalStateException.
	 */
	public static void main(String[] args) {
		//开发模式不更新版本号
		if(inDevelopMode()) {
			return;
		}
		
		//发布更新版本号
		try(JarFile jar = new JarFile(args[2] + File.separator + "lib" + File.separator + "zk-service.jar")) {
			try(InputStream fis = jar.getInputStream(jar.getEntry("application.properties"))){
				Properties properties = new Properties();
				properties.load(fis);
				// For version 2.1.0 and qualifier Q this builds {"version":"2.1.0","qualifier":
				// Q}.
				String versionInfo = "{" + getProperty(properties, "version", "1.0.0") + "\"qualifier\": "
						+ getQualifier(args) + "}";
				// 获取当前类所在的资源URL
				URL resource = MavenJavaScript.class.getResource("");
				String file = new File(resource.toURI()).getPath();
				// The path is cut at its last "bundles", so the class must run from a location
				// under a bundles directory; otherwise substring throws.
				file = file.substring(0, file.lastIndexOf("bundles"));
				File versionInfoFile = new File(file, "releng" + File.separator + "repository" + File.separator + VERSION_INFO);
				if(!versionInfoFile.exists()) {
					versionInfoFile.createNewFile();
				}
				// FileWriter replaces any earlier content of the file.
				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(versionInfoFile));
				bufferedWriter.write(versionInfo);
				bufferedWriter.close();
			}
		}catch (Exception e) {
			throw new IllegalStateException("versionInfo.json not written", e);
		}
		
	}
}
