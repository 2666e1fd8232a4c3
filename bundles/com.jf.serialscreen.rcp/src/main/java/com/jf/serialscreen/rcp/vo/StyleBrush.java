package com.jf.serialscreen.rcp.vo;

/**
 * The style brush value (JSON from a page) and the sid of the project that set it.
 */
public class StyleBrush {

	private final String sid;
	private final String value;

	public StyleBrush(String sid, String value) {
		this.sid = sid;
		this.value = value;
	}

	public String getSid() {
		return sid;
	}

	public String getValue() {
		return value;
	}
}
