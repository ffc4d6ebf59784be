package com.zalvania.sdk;

/**
 * An SDK error: a message and a code (negative for the SDK's own errors, else a GATT status).
 */
public class BRTThrowable extends Throwable {

	private final int errorCode;

	public BRTThrowable(String error, int errorCode) {
		super(error);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the message passed to the constructor, the same as getMessage().
	 */
	public String getError() {
		return getMessage();
	}

	public int getErrorCode() {
		return errorCode;
	}
}
