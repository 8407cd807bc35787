package com.pelmerex;

/**
 * Error handed to ICallbackListener.onError: the server's message code and message.
 */
public class Error {

	private String code = null;
	private String message = null;

	public Error(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
