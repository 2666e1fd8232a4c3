package com.jf.serialscreen.rcp.communication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Asks the upgrade server, whose address is the system property "upgrade.server" (config.ini).
 */
public class UpgradeHttpInterface {

	private static final Log log = LogFactory.getLog(UpgradeHttpInterface.class);

	/**
	 * The newest release within the main version above versionCode; null when the server can't be reached.
	 */
	public static JSONObject checkIDEUpdate(int mainVersionCode, int versionCode) {
		String server = System.getProperty("upgrade.server");
		if (server == null || server.isBlank()) {
			return null;
		}
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/checkIDEUpdate?mainVersionCode=" + mainVersionCode + "&versionCode=" + versionCode))
					.timeout(Duration.ofSeconds(10)).build();
			return JSON.parseObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
		} catch (Exception e) {
			log.error("Check IDE update error", e);
			return null;
		}
	}
}
