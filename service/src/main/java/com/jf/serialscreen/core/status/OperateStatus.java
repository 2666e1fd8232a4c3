/*
 * Result body for the service's endpoints: status, message and optional data. It is built by the
 * factories, or filled through the no-arg constructor and setters, as when LoginTest parses a
 * response with fastjson.
 */
package com.jf.serialscreen.core.status;

/**
 * Result of an operation: status 0 = success, -1 = failure.
 */
public class OperateStatus {

	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;

	private int status;
	private String msg;
	private Object data;

	public OperateStatus() {
	}

	public OperateStatus(int status, String msg, Object data) {
		this.status = status;
		this.msg = msg;
		this.data = data;
	}

	/**
	 * The message is always "success"; data may be null, as in defaultSuccess.
	 */
	public static OperateStatus success(Object data) {
		return new OperateStatus(SUCCESS, "success", data);
	}

	/**
	 * A failure never carries data.
	 */
	public static OperateStatus failure(String msg) {
		return new OperateStatus(FAILURE, msg, null);
	}

	public static OperateStatus defaultSuccess() {
		return success(null);
	}

	public static OperateStatus defaultFailure() {
		return failure("failure");
	}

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
