package com.solnedex.imagerecognition;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Runs camera 0, the first the system lists, for ARmatcher and hands every preview frame, as
 * width x height NV21, to ARmatcher.processFrame. CameraSurface shows the preview.
 */
class CameraPreview implements Camera.PreviewCallback, Camera.AutoFocusCallback {

	private final ARmatcher matcher;
	private int width;
	private int height;
	private int buffers;
	private boolean isAutoFocusON;
	Camera camera;

	CameraPreview(Activity activity, ARmatcher matcher, int width, int height) {
		this.matcher = matcher;
		this.width = width;
		this.height = height;
	}

	/** Camera id 0 is the first camera the system lists. */
	void init() {
		camera = Camera.open(0);
	}

	/**
	 * buffers is the number of preview callback buffers to queue. Autofocus stays off when the
	 * camera lacks continuous video focus. The camera must support the size, or the parameters are
	 * refused and the error logged.
	 */
	@SuppressWarnings("deprecation")
	void setParameters(int width, int height, int fps, int buffers, int orientationMode,
			boolean autoFocus) {
		this.width = width;
		this.height = height;
		this.buffers = buffers;
		isAutoFocusON = autoFocus;

		if (orientationMode == ARmatcher.SCREEN_ORIENTATION_PORTRAIT) {
			camera.setDisplayOrientation(90);
		} else if (orientationMode == ARmatcher.SCREEN_ORIENTATION_LANDSCAPE) {
			camera.setDisplayOrientation(0);
		}

		Camera.Parameters p = camera.getParameters();
		if (isAutoFocusON) {
			if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else {
				isAutoFocusON = false;
			}
		}
		p.setPreviewSize(width, height);
		p.setPreviewFrameRate(fps);
		try {
			camera.setParameters(p);
		} catch (RuntimeException e) {
			Log.e(ARmatcher.TAG, "Camera parameters refused: " + e.getMessage());
		}
		Camera.Size actual = camera.getParameters().getPreviewSize();
		this.width = actual.width;
		this.height = actual.height;
	}

	/** Called by CameraSurface once its surface exists. */
	void setPreviewDisplay(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			Log.e(ARmatcher.TAG, "Camera preview display failed: " + e.getMessage());
		}
	}

	void start() {
		int size = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		for (int i = 0; i < buffers; i++) {
			camera.addCallbackBuffer(new byte[size]);
		}
		camera.setPreviewCallbackWithBuffer(this);
		camera.startPreview();
		if (isAutoFocusON) {
			camera.autoFocus(this);
		}
	}

	/** Callbacks are cleared before stopping so no frame reaches the matcher afterwards. */
	void stop() {
		if (isAutoFocusON) {
			camera.cancelAutoFocus();
		}
		camera.setPreviewCallbackWithBuffer(null);
		camera.stopPreview();
	}

	/** Releases the camera so other code can open it again. */
	void deinit() {
		camera.release();
		camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		matcher.processFrame(data, width, height);
		cam.addCallbackBuffer(data);
	}

	@Override
	public void onAutoFocus(boolean success, Camera cam) {
		// Focus is locked after an autoFocus call in continuous video mode; resume continuous focus.
		cam.cancelAutoFocus();
	}
}
