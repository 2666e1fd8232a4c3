/*
 * Reads and writes keys in the installation's configuration/config.ini, chiefly the osgi.nl
 * language, turning any value that starts with "zh" into "zh". In development mode the language
 * comes from the system property instead, defaulting to "zh", and the file is not read.
 */
package com.jf.serialscreen.rcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;

public class ConfigINIUtil {
    private static final Log log = LogFactory.getLog(ConfigINIUtil.class);
    public static final String OSGI_NL = "osgi.nl";
    /**
     * Resolved once at class load from the path part of the install location URL.
     */
    private static final String INI_PATH = Platform.getInstallLocation().getURL().getFile() + "configuration" + File.separator + "config.ini";

    /**
     * 获取配置文件当前设置的语言
     */
    public static String getNL() {
        if (Platform.inDevelopmentMode()) {
            return System.getProperty(OSGI_NL, "zh");
        }
        // The file is consulted only when osgi.nl is also set as a system property; otherwise the
        // JVM's default language is used, e.g. "en".
        return tfNL(getConfig(OSGI_NL, Locale.getDefault().getLanguage()));
    }

    /**
     * 设置配置文件的语言
     *
     * @param language-语言
     */
    public static String setNL(String language) {
        // setNL("zh_CN") writes zh_CN but returns "zh".
        return tfNL(saveConfig(OSGI_NL, language));
    }

    public static String tfNL(String nl) {
        // Null throws NullPointerException; values such as "zh_TW" become "zh", and others pass
        // unchanged.
        return nl.startsWith("zh") ? "zh" : nl;
    }

    /**
     * 将键值对配置信息保存到config.ini配置文件中
     */
    public static String saveConfig(String key, String value) {
        // Rewrites the whole file through Properties, so the comments and key order in the file
        // are lost. When reading or writing fails, UncheckedIOException is thrown.
        Properties props = new Properties();
        try {
            try (FileInputStream fis = new FileInputStream(INI_PATH)) {// 读
                props.load(fis);
            }
            // 调用 Hashtable 的方法 put
            // 发现key以后,改其内容
            props.setProperty(key, value);

            try (FileOutputStream fos = new FileOutputStream(INI_PATH)) {// 写
                props.store(fos, "This configuration file was written by: org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxFwConfigFileParser");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Error saving config.ini", e);
        }
        return value;
    }

    /**
     * 从config.ini配置文件中获取键对应的值
     */
    public static String getConfig(String key, String defaultValue) {
        // A null key, or a blank system property for the key, returns defaultValue without opening
        // the file.
        if (key == null || StringUtils.isBlank(System.getProperty(key))) {
            return defaultValue;
        }
        Properties props = new Properties();
        try {
            try (FileInputStream fis = new FileInputStream(INI_PATH)) {// 读
                props.load(fis);
            }
            if (!props.containsKey(key)) {
                return defaultValue;
            }
            return props.getProperty(key);

        } catch (IOException e) {
            // Read errors are logged and give defaultValue, whereas saveConfig throws.
            log.error("Error loading config.ini", e);
        }
        return defaultValue;
    }
}
