/*
 * Builds a URL by appending key=value query parameters to a starting path through chained calls
 * that end with toUrl.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.service.info.VersionInfo;

public class UrlUtil {

	private String path;
	
	private boolean first=true;
	
	private UrlUtil(String path) {
		this.path=path;
	}
	
	
	private String getJoin() {
		// The first pair gets "?" and each later pair gets "&", so the starting path must not
		// already hold a query.
		String join=first?"?":"&";
		first=false;
		return join;
	}
	
	public UrlUtil language() {
		append("lang", ConfigINIUtil.getNL());
		return this;
	}
	
	public UrlUtil version() {
		append("version", VersionInfo.getVersion());
		return this;
	}
	
	public UrlUtil buildTime() {
		append("buildTime", BuildTimeUtil.getBuildTime());
		return this;
	}
	
	public UrlUtil time() {
		append("t",String.valueOf(System.currentTimeMillis()));
		return this;
	}
	
	public UrlUtil append(String key, String value) {
		// Keys and values are appended exactly as given, with no encoding.
		path=path+getJoin()+key+"="+value;
		return this;
	}

	
	public String toUrl() {
		return path;
	}


	public static UrlUtil create(String url) {
		return new UrlUtil(url);
	}
	
	
	

}
