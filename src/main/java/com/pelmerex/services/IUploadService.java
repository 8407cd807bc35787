package com.pelmerex.services;

import com.pelmerex.GeoQAuthenticate;
import com.pelmerex.ICallbackListener;

import java.io.File;

/**
 * A client of an operation that uploads a file.
 */
public interface IUploadService extends IService {

	public void execute(GeoQAuthenticate auth, IServiceParametersIn p_mapIn, File file, ICallbackListener listener);
}
