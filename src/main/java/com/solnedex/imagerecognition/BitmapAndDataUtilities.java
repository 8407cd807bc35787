package com.solnedex.imagerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads bitmaps no larger than a given longest side, and copies downloaded data to files.
 * Each bitmap method returns null on failure.
 */
class BitmapAndDataUtilities {

	static Bitmap getProperSizeBitmap(InputStream in, int maxSide) {
		try {
			return postScaleBitmapfile(BitmapFactory.decodeStream(in), maxSide);
		} finally {
			close(in);
		}
	}

	/** Scales down, keeping the aspect, so the longest side is at most maxSide. */
	static Bitmap postScaleBitmapfile(Bitmap bmp, int maxSide) {
		if (bmp == null) {
			return null;
		}
		int longest = Math.max(bmp.getWidth(), bmp.getHeight());
		if (longest <= maxSide) {
			return bmp;
		}
		return Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() * maxSide / longest),
				Math.max(1, bmp.getHeight() * maxSide / longest), true);
	}

	static Bitmap decodeScaledImageFromSD(String path, int max) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inSampleSize = sampleSize(o, max);
		o.inJustDecodeBounds = false;
		return postScaleBitmapfile(BitmapFactory.decodeFile(path, o), max);
	}

	static Bitmap decodeScaledImageFromResource(Context context, int resId, int max) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, o);
		o.inSampleSize = sampleSize(o, max);
		o.inJustDecodeBounds = false;
		return postScaleBitmapfile(BitmapFactory.decodeResource(context.getResources(), resId, o), max);
	}

	/** The largest power of two that keeps the decoded longest side at or above max. */
	private static int sampleSize(BitmapFactory.Options bounds, int max) {
		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= max) {
			sample *= 2;
		}
		return sample;
	}

	static InputStream downloadBitmapFile(String url) throws IOException {
		return new URL(url).openStream();
	}

	/** Copies the stream to the file at path and closes it. False for a null stream or on error. */
	static boolean saveDataToSD(InputStream in, String path) {
		if (in == null) {
			return false;
		}
		try (OutputStream out = new FileOutputStream(path)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
		}
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
	}
}
