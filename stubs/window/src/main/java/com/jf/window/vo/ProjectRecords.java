// Replacement of the maker's window library (com.jf.window).
package com.jf.window.vo;

import java.util.Date;

/** Equality is identity: callers look records up with List.contains. */
public class ProjectRecords {
	private String sid, id, name, path;
	private Date lastUpdateTime;

	public ProjectRecords() {
	}

	public ProjectRecords(String sid, String id, String name, String path, Date lastUpdateTime) {
		this.sid = sid;
		this.id = id;
		this.name = name;
		this.path = path;
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getSid() { return sid; }
	public void setSid(String sid) { this.sid = sid; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public Date getLastUpdateTime() { return lastUpdateTime; }
	public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
