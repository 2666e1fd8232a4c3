/*
 * A plain bean that pairs an offered release (version text, numeric code, url, description) with
 * the running one (curVersion, curVersionCode). Every field is a String or an Integer with a plain
 * getter and setter, and there are no checks.
 */
package com.jf.serialscreen.rcp.vo;

/**
 * The newest release the upgrade server offers (empty when there is none) and the running version.
 */
public class IDEUpgradeRecord {

	private String version;
	/**
	 * Integer rather than int, so an absent code stays null instead of reading as 0.
	 */
	private Integer versionCode;
	private String url;
	private String description;
	/**
	 * These two fields describe the installed app, kept apart from the offered release above.
	 */
	private String curVersion;
	private Integer curVersionCode;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCurVersion() {
		return curVersion;
	}

	public void setCurVersion(String curVersion) {
		this.curVersion = curVersion;
	}

	public Integer getCurVersionCode() {
		return curVersionCode;
	}

	public void setCurVersionCode(Integer curVersionCode) {
		this.curVersionCode = curVersionCode;
	}
}
