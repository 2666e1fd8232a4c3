package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.vo.StyleBrush;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The style brush shared by all projects, and data copied in one project to paste in another.
 */
public class DataCacheUtil {

	private static volatile StyleBrush styleBrush;

	private static final Map<String, String[]> copyData = new ConcurrentHashMap<>();

	public static StyleBrush getStyleBrush() {
		return styleBrush;
	}

	public static void putStyleBrush(String sid, String value) {
		styleBrush = new StyleBrush(sid, value);
	}

	public static void removeStyleBrush() {
		styleBrush = null;
	}

	public static void putCopyData(String sid, String key, String data) {
		copyData.put(key, new String[] { sid, data });
	}

	public static String getCopyData(String key) {
		String[] entry = copyData.get(key);
		return entry == null ? null : entry[1];
	}

	/**
	 * Drops every entry copied from the project with this sid.
	 */
	public static void removeCopyData(String sid) {
		copyData.values().removeIf(entry -> entry[0].equals(sid));
	}
}
