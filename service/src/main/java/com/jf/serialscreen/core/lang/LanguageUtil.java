package com.jf.serialscreen.core.lang;

/**
 * The app's language: "zh" for any nl starting with zh, else "en".
 */
public class LanguageUtil {

	private static volatile String language = "en";

	public static void setLanguage(String nl) {
		language = nl != null && nl.startsWith("zh") ? "zh" : "en";
	}

	public static String getLanguage() {
		return language;
	}

	public static boolean isZh() {
		return "zh".equals(language);
	}
}
