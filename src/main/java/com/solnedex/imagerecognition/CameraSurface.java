package com.solnedex.imagerecognition;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view that shows a CameraPreview. The preview is attached to the surface once it exists.
 */
class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

	final CameraPreview preview;

	@SuppressWarnings("deprecation")
	CameraSurface(Activity activity, CameraPreview preview) {
		super(activity);
		this.preview = preview;
		getHolder().addCallback(this);
		// Push buffers are required for camera preview on old Android versions.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		preview.setPreviewDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
