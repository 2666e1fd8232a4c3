package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.listener.JFApplicationListener;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens and ends project sessions through the in-app service.
 */
public class ProjectHTTPUtil {

	private static final Log log = LogFactory.getLog(ProjectHTTPUtil.class);

	/**
	 * One client serves every request; HttpClient is built to be reused across calls and threads.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	public static OperateStatus login(String path) {
		return post("login", "path", path);
	}

	public static OperateStatus logout(String sid) {
		return post("logout", "sid", sid);
	}

	private static OperateStatus post(String action, String name, String value) {
		try {
			// The action names the endpoint under /sscreen/project/; logout("x") posts sid=x to
			// /sscreen/project/logout. The value is URL-encoded as UTF-8, so a path with spaces or
			// & stays one field.
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + JFApplicationListener.getPort() + "/sscreen/project/" + action))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)))
					.build();
			return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body(), OperateStatus.class);
		} catch (Exception e) {
			log.error("Project " + action + " error", e);
			return OperateStatus.failure(e.getMessage());
		}
	}
}
