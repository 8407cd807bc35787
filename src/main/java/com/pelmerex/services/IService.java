/*
 * Runs one remote operation. execute takes the session, the input parameters and the listener that
 * receives the result.
 */
package com.pelmerex.services;

import com.pelmerex.GeoQAuthenticate;
import com.pelmerex.ICallbackListener;

/**
 * A client of one remote operation.
 */
public interface IService {

	public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, ICallbackListener listener);

	public IServiceParametersIn getParemetersInInstance();

	public IServiceParametersOut getParemetersOutInstance();
}
