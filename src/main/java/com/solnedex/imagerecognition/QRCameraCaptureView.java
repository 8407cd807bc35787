package com.solnedex.imagerecognition;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview view for QRCodeMatcher's inner camera. It opens the camera when its surface
 * exists, releases it when the surface goes, and hands out single preview frames on request.
 */
class QRCameraCaptureView extends SurfaceView implements SurfaceHolder.Callback {

	private final RectHelper rectHelper;
	private Camera camera;
	private volatile boolean isPreviewRunning = false;

	@SuppressWarnings("deprecation")
	QRCameraCaptureView(Context context, RectHelper rectHelper) {
		super(context);
		this.rectHelper = rectHelper;
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Sends the next preview frame to handler as a what message: obj holds the NV21 bytes, arg1
	 * and arg2 the width and height. Nothing is sent while the preview is not running.
	 */
	void requestPreviewFrame(final Handler handler, final int what) {
		if (isPreviewRunning) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera cam) {
					Camera.Size size = cam.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open(0);
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			// A failed open or display setup leaves no camera held.
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null && !isPreviewRunning) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			rectHelper.setScreenResolution(size.height, size.width);
			camera.startPreview();
			isPreviewRunning = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			isPreviewRunning = false;
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
