package com.pg.exception;

/**
 * Thrown when the client closes the connection while a restore is being streamed to it. The
 * message is read through the inherited getErrMsg().
 */
public class BlukryptClientAbortException extends BaseException {

	private static final long serialVersionUID = 1L;

	public BlukryptClientAbortException(String errMsg) {
		super(errMsg);
	}
}
