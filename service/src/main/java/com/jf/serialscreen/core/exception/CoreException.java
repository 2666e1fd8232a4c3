/*
 * Unchecked exception with an int status, which ProjectController's error handler puts in its
 * response.
 */
package com.jf.serialscreen.core.exception;

public class CoreException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int status;

	public CoreException(int status, String msg) {
		super(msg);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
