package com.solnedex.callbacks;

import com.solnedex.imagerecognition.ROI;

import java.util.ArrayList;

/**
 * Receives decoded QR/bar codes: the whole frame's code ("" once none is seen), or the list of
 * scan regions, each with its own foundResult.
 */
public interface ARmatcherQRCallBack {

	void onSingleQRrecognitionResult(String result);

	void onMultipleQRrecognitionResult(ArrayList<ROI> rois);
}
