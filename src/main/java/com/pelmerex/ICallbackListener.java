package com.pelmerex;

/**
 * Receives the result of a login or a service call.
 */
public interface ICallbackListener {

	public void onSuccess(Object response);

	public void onWarning(Object response);

	public void onError(Error error);
}
