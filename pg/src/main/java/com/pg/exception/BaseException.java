package com.pg.exception;

/**
 * Base of the gateway's own exceptions. It is unchecked, so service methods may throw its
 * subclasses without declaring them.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errMsg;

	public BaseException(String errMsg) {
		super(errMsg);
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
