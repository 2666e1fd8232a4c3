package com.jf.serialscreen.core.session;

/**
 * An open project: its session id and the path of its .ea file.
 */
public class WebSession {

	private final String sid;
	private final String path;

	public WebSession(String sid, String path) {
		this.sid = sid;
		this.path = path;
	}

	public String getSid() {
		return sid;
	}

	public String getPath() {
		return path;
	}
}
