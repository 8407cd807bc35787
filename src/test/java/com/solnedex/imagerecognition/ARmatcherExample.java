package com.solnedex.imagerecognition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.solnedex.callbacks.ARmatcherImageCallBack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * ARmatcher as an app uses it: the Activity builds it in camera mode, registers an image, adds the
 * camera view to its layout and starts it. Run: mvn -B -q test -Dtest=ARmatcherExample
 */
@RunWith(RobolectricTestRunner.class)
public class ARmatcherExample {

	public static class ScanActivity extends Activity implements ARmatcherImageCallBack {

		ARmatcher matcher;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			matcher = new ARmatcher(this, "YOUR_API_KEY", ARmatcher.SCREEN_ORIENTATION_PORTRAIT, 480, 800, true);
			matcher.addImage(android.R.drawable.star_big_on, 1);
			matcher.setImageRecognitionCallback(this);
			FrameLayout layout = new FrameLayout(this);
			layout.addView(matcher.getCameraViewInstance());
			setContentView(layout);
			matcher.start();
		}

		@Override
		public void onImageRecognitionResult(int id) {
			System.out.println("Recognised image id: " + id);
		}

		@Override
		protected void onDestroy() {
			matcher.stop();
			matcher.releaseResources();
			super.onDestroy();
		}
	}

	@Test
	public void run() {
		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
		ScanActivity activity = controller.get();

		// The device's part: the camera delivers a preview frame (NV21, at the sensor's preview
		// size) that shows the star.
		int w = activity.matcher.camerawidth, h = activity.matcher.cameraheight;
		Bitmap star = BitmapFactory.decodeResource(activity.getResources(), android.R.drawable.star_big_on);
		int[] pixels = new int[w * h];
		Bitmap.createScaledBitmap(star, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			frame[i] = (byte) (((p >> 16 & 255) * 299 + (p >> 8 & 255) * 587 + (p & 255) * 114) / 1000);
		}
		CameraSurface view = (CameraSurface) activity.matcher.getCameraViewInstance().getChildAt(0);
		shadowOf(view.preview.camera).invokePreviewCallback(frame);

		controller.destroy();
	}
}
