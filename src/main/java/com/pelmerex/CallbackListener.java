package com.pelmerex;

/**
 * Listener whose call runs on the caller's thread.
 */
public abstract class CallbackListener implements ICallbackListener {

	@Override
	public void onWarning(Object response) {
	}
}
