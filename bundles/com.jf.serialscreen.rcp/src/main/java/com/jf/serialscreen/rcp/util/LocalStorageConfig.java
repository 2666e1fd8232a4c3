/*
 * Keeps string key/value pairs for page scripts in the plugin's JFace preference store. The JSON
 * forms unpack page arguments: a key list for reads, and [key, value] for writes.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.rcp.Activator;

import org.eclipse.jface.preference.IPreferenceStore;

/**   
 * 本地存储配置
 */
public class LocalStorageConfig {
	
	/**
	 * Fetched once when the class loads, so the plugin's Activator must already be available.
	 */
	private static final IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
	
	/**
	 * 缓存的最近项目名称
	 */
	public static final String recentProjects = "serialscreen_recentProjects";

	public static JSONObject getLocalStorage(JSONArray ids) {
		JSONObject project = new JSONObject();
		for(int i=0;i<ids.size();i++) {
			String id = ids.getString(i);
			project.put(id, getLocalStorage(id));
		}
		return project;
	}
	
	public static String getLocalStorage(String id) {
		String value = preferenceStore.getString(id);
		return value == null ? "" : value;
	}
	
	public static String setLocalStorage(JSONArray array) {
		return setLocalStorage(array.getString(0), array.getString(1));
	}
	
	public static String setLocalStorage(String id, String value) {
		// The stored value is echoed back as the answer to the page.
		preferenceStore.putValue(id, value);
		return value;
	}
}
