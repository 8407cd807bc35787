package com.pelmerex;

/**
 * Status of the last device start-up: OK, WARNING or ERROR, with the error when there was one.
 */
public class Info {

	private String status = null;
	private Error error = null;

	public void setOK() {
		status = "OK";
	}

	public void setWarning() {
		status = "WARNING";
	}

	public void setError() {
		status = "ERROR";
	}

	public void setError(Error error) {
		this.error = error;
	}
}
