package com.solnedex.imagerecognition;

import android.graphics.Rect;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

/**
 * Turns frames and scan regions into zxing luminance sources. A ROI's rectangle is left, top,
 * right and bottom, as ROI says.
 */
class RectHelper {

	/** The whole preview, as set by setScreenResolution. */
	Rect framingRectInPreview;

	void setScreenResolution(int height, int width) {
		framingRectInPreview = new Rect(0, 0, width, height);
	}

	/**
	 * Returns the luminance (Y plane) of the ROI's region, or null when the region does not fit in
	 * the width x height frame.
	 */
	PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, ROI roi) {
		Rect r = roi.scanRectangle;
		if (r.isEmpty() || !new Rect(0, 0, width, height).contains(r)) {
			return null;
		}
		return new PlanarYUVLuminanceSource(data, width, height, r.left, r.top, r.width(), r.height(), false);
	}

	RGBLuminanceSource buildRGBLuminanceSource(int[] pixels, int width, int height) {
		return new RGBLuminanceSource(width, height, pixels);
	}
}
