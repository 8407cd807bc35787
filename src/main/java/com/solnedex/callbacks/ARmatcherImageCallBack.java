package com.solnedex.callbacks;

/**
 * Receives the id of the image recognised in a frame, -1 when none is. ARmatcher calls it only
 * when the id changes.
 */
public interface ARmatcherImageCallBack {

	void onImageRecognitionResult(int id);
}
