package com.solnedex.imagerecognition;

import android.util.Log;

/**
 * Writes the library's diagnostic lines to logcat under ARmatcher's tag.
 */
class DebugLogger {

	static void PrintLogI(String msg) {
		Log.i(ARmatcher.TAG, msg);
	}

	static void PrintLogD(String msg) {
		Log.d(ARmatcher.TAG, msg);
	}
}
