package com.pelmerex;

/**
 * Listener whose call runs on a new thread.
 */
public abstract class AsyncCallbackListener implements ICallbackListener {

	@Override
	public void onWarning(Object response) {
	}
}
