package com.jf.serialscreen.rcp.communication;

/**
 * The upgrade server's answer: status 0 is success, data the offered release or null.
 */
public class UpgradeOperateStatus {

	private int status;
	private String msg;
	private Object data;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
