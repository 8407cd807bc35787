/*
 * Tests ARmatcher end to end on the JVM under Robolectric. It registers reference images from
 * resources, bitmaps, URLs, files and streams, and matches frames given as ARGB ints or NV21
 * bytes. It also covers crop rectangles, the median filter, QR decoding over ROIs, frames from the
 * shadow camera and the scaling helpers. The static helpers build synthetic grey pictures and QR
 * codes and encode them as NV21, PNG or PGM. use() routes every result into ids, codes and rois
 * for the assertions. Every test must pass its matcher through use(), because tearDown calls
 * releaseResources on that field.
 */
package com.solnedex.imagerecognition;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnedex.callbacks.ARmatcherQRCallBack;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARmatcherTest {

	/**
	 * The default frame size: 320 × 240.
	 */
	private static final int W = 320, H = 240;
	private Activity activity;
	private ARmatcher matcher;
	private HttpServer server;
	/**
	 * Image ids in callback order; -1 appears for a frame that matched nothing.
	 */
	private final List<Integer> ids = new ArrayList<>();
	private final List<String> codes = new ArrayList<>();
	/**
	 * The last list handed to the multiple-QR callback, one ROI per addRoi call.
	 */
	private ArrayList<ROI> rois;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The native store is shared by every ARmatcher.
		matcher.releaseResources();
		// Only tests that call serve create a server.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Stores the matcher for tearDown and sends both callbacks into this test's lists.
	 */
	private ARmatcher use(ARmatcher m) {
		matcher = m;
		m.setImageRecognitionCallback(ids::add);
		m.setQRRecognitionCallback(new ARmatcherQRCallBack() {
			@Override
			public void onSingleQRrecognitionResult(String result) {
				codes.add(result);
			}

			@Override
			public void onMultipleQRrecognitionResult(ArrayList<ROI> list) {
				rois = list;
			}
		});
		return m;
	}

	/** Grey test pictures: 0 a left-right ramp, 1 a top-bottom ramp, 2 a checkerboard, 3 a ring. */
	static int[] pattern(int kind, int w, int h) {
		int[] p = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// u and v scale x and y to 0..255. For example, x = 160 of w = 320 gives u = 127.
				int u = 255 * x / w, v = 255 * y / h;
				// The checkerboard is a 4 × 4 grid of alternating 0 and 255 cells. The ring is
				// dark at the centre and grows with distance: at a corner, hypot(128, 128) ≈ 181,
				// so 362 is capped at 255.
				int g = kind == 0 ? u : kind == 1 ? v : kind == 2 ? (4 * x / w + 4 * y / h) % 2 * 255
						: (int) Math.min(255, 2 * Math.hypot(u - 128, v - 128));
				// g × 0x010101 puts g into red, green and blue with opaque alpha; g = 0x80 gives
				// 0xff808080.
				p[y * w + x] = 0xff000000 | g * 0x010101;
			}
		}
		return p;
	}

	static Bitmap bitmap(int[] pixels, int w, int h) {
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/** An NV21 frame: the pixels' luma, then neutral chroma. */
	static byte[] nv21(int[] pixels) {
		// NV21 holds w·h luma bytes followed by w·h/2 chroma bytes. Chroma is filled with 128, the
		// value for no colour.
		byte[] f = new byte[pixels.length * 3 / 2];
		Arrays.fill(f, (byte) 128);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Luma weights of 299, 587 and 114 per thousand: white gives 255, pure red 76. The
			// byte cast keeps the bit pattern, so 255 is stored as -1.
			f[i] = (byte) (((p >> 16 & 255) * 299 + (p >> 8 & 255) * 587 + (p & 255) * 114) / 1000);
		}
		return f;
	}

	/** Copies a w x h picture into the frame (frameWidth wide) at x, y. */
	static int[] paste(int[] frame, int frameWidth, int[] picture, int w, int h, int x, int y) {
		// Whole rows are copied, so x + w must not exceed frameWidth or a row spills into the next
		// line. Rows past the array's end throw ArrayIndexOutOfBoundsException. The same frame
		// array is returned so that calls can nest.
		for (int row = 0; row < h; row++) {
			System.arraycopy(picture, row * w, frame, (y + row) * frameWidth + x, w);
		}
		return frame;
	}

	static int[] qr(String text, int side) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		int[] p = new int[side * side];
		for (int i = 0; i < p.length; i++) {
			// For index i, BitMatrix.get takes x = i % side and y = i / side; set modules become
			// black and the rest white.
			p[i] = m.get(i % side, i / side) ? 0xff000000 : 0xffffffff;
		}
		return p;
	}

	static int[] white(int w, int h) {
		int[] p = new int[w * h];
		Arrays.fill(p, 0xffffffff);
		return p;
	}

	/**
	 * Uses java.awt and ImageIO, so the PNG bytes are produced by the JVM, not by Android.
	 */
	static byte[] png(int[] pixels, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Binary PGM, the stand-in matcher's data file format. */
	static byte[] pgm(int[] pixels, int w, int h) {
		// For 64 × 48, the header "P5\n64 48\n255\n" is 13 bytes, so the file is 13 + 3072 = 3085
		// bytes.
		byte[] header = ("P5\n" + w + " " + h + "\n255\n").getBytes();
		// Only the first w·h bytes, the luma plane, are copied after the header.
		byte[] grey = nv21(pixels);
		byte[] data = Arrays.copyOf(header, header.length + w * h);
		System.arraycopy(grey, 0, data, header.length, w * h);
		return data;
	}

	/** Serves the body for every path on a loopback port; returns the URL of "/file". */
	private String serve(byte[] body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same 200 reply; "/file" only gives the URL a path.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
	}

	private static Camera cameraOf(ARmatcher m) {
		// The camera view's first child is the CameraSurface whose preview owns the camera.
		return ((CameraSurface) m.getCameraViewInstance().getChildAt(0)).preview.camera;
	}

	@Test
	public void registersReferenceImages() throws Exception {
		ARmatcher m = use(new ARmatcher(activity, "key"));
		String url = serve(png(pattern(2, 64, 48), 64, 48));

		// Without an explicit id, ids are handed out from 0 upward: the resource gets 0, the
		// bitmap 1 and the URL 2.
		assertEquals(0, m.addImage(android.R.drawable.star_big_on));
		assertEquals(1, m.addImage(bitmap(pattern(0, 64, 48), 64, 48)));
		assertTrue(m.addImage(bitmap(pattern(1, 64, 48), 64, 48), 7));
		// An id that is already taken is refused, even for a different picture.
		assertFalse(m.addImage(bitmap(pattern(3, 64, 48), 64, 48), 7));
		assertEquals(2, m.addImage(url));
		assertTrue(m.addImage(url, 8));
		// The checkerboard frame matches the URL image, which is reported as 2 rather than 8.
		m.processFrame(pattern(2, W, H), W, H);
		assertEquals(asList(2), ids);

		assertTrue(m.removeImage(7));
		// Removing an id that is no longer registered returns false.
		assertFalse(m.removeImage(7));
		m.releaseResources();
		// After releaseResources, id 8, which the URL image held, can be given out again.
		assertTrue(m.addImage(bitmap(pattern(1, 64, 48), 64, 48), 8));
	}

	@Test
	public void registersDataFiles() throws Exception {
		ARmatcher m = use(new ARmatcher(activity, "key"));
		File file = File.createTempFile("ref", ".pgm");
		Files.write(file.toPath(), pgm(pattern(0, 64, 48), 64, 48));
		String url = serve(pgm(pattern(1, 64, 48), 64, 48));
		byte[] streamed = pgm(pattern(2, 64, 48), 64, 48);

		assertEquals(0, m.addImageFromData(file.getPath()));
		assertTrue(m.addImageFromData(file.getPath(), 5));
		assertEquals(1, m.addImageFromDataThroughUrl(url));
		assertTrue(m.addImageFromDataThroughUrl(url, 6));
		assertEquals(2, m.addImageFromDataThrougStream(new ByteArrayInputStream(streamed)));
		assertTrue(m.addImageFromDataThroughStream(new ByteArrayInputStream(streamed), 9));
		// An unreachable URL yields -1 instead of an id.
		assertEquals(-1, m.addImageFromDataThroughUrl("http://bad host/file"));
		for (int kind = 0; kind < 3; kind++) {
			m.processFrame(nv21(pattern(kind, W, H)), W, H);
		}
		// Each ramp or checkerboard frame is reported under its automatic id, not its explicit
		// one.
		assertEquals(asList(0, 1, 2), ids);
	}

	@Test
	public void recognisesFrames() {
		ARmatcher m = use(new ARmatcher(activity, "key"));
		int a = m.addImage(bitmap(pattern(0, 64, 48), 64, 48));
		int b = m.addImage(bitmap(pattern(1, 64, 48), 64, 48));
		// Ring background with the ramp pasted at its centre: (320 − 160) / 2 = 100 and (240 −
		// 120) / 2 = 60.
		int[] framed = paste(pattern(3, W, H), W, pattern(0, 160, 120), 160, 120, 100, 60);

		m.processFrame(nv21(pattern(0, W, H)), W, H);
		m.processFrame(pattern(1, W, H), W, H);
		m.processFrame(nv21(pattern(3, W, H)), W, H);
		m.processFrame(framed, W, H);
		// The crop covers exactly the pasted ramp, which turns the framed picture into a match.
		m.setImageCropRect(100, 60, 160, 120, W, H);
		m.processFrame(framed, W, H);
		// This crop lies beyond a 320 × 240 frame.
		m.setImageCropRect(400, 300, 100, 100, W, H);
		m.processFrame(nv21(pattern(0, W, H)), W, H);
		// Six frames give five callbacks, so one of the unmatched frames reports nothing.
		assertEquals(asList(a, b, -1, a, -1), ids);
	}

	@Test
	public void medianFilterHoldsBackAStrayId() {
		ARmatcher m = use(new ARmatcher(activity, "key"));
		int a = m.addImage(bitmap(pattern(0, 64, 48), 64, 48));
		m.addImage(bitmap(pattern(1, 64, 48), 64, 48));
		m.enableMedianFilter(true);

		for (int i = 0; i < 5; i++) {
			m.processFrame(nv21(pattern(0, W, H)), W, H);
		}
		m.processFrame(nv21(pattern(1, W, H)), W, H);
		// With the filter on, six frames give only two callbacks, -1 then a. The final ramp-1
		// frame is never reported as the other image's id.
		assertEquals(asList(-1, a), ids);
	}

	@Test
	public void decodesQRCodes() throws Exception {
		ARmatcher m = use(new ARmatcher(activity, "key"));
		m.setMatchingType(ARmatcher.QR_MATCHER);
		m.processFrame(nv21(qr("hello", 200)), 200, 200);
		m.processFrame(pattern(3, 200, 200), 200, 200);

		int[] both = qr("both", 200);
		int id = m.addImage(bitmap(both, 200, 200));
		m.setMatchingType(ARmatcher.BOTH_IMAGE_AND_QR_MATCHER);
		m.processFrame(both, 200, 200);
		// A frame with no code is reported as the empty string. In BOTH mode, one frame gives both
		// the decoded text and the image id.
		assertEquals(asList("hello", "", "both"), codes);
		assertEquals(asList(id), ids);

		m.setMatchingType(ARmatcher.QR_MATCHER);
		// addRoi takes the frame size the ROI refers to as extra arguments.
		assertTrue(m.addRoi(new ROI(0, 0, 200, 200), 400, 200));
		assertTrue(m.addRoi(new ROI(200, 0, 400, 200), 400, 200));
		int[] frame = paste(paste(white(400, 200), 400, qr("L", 200), 200, 200, 0, 0), 400, qr("R", 200),
				200, 200, 200, 0);
		m.processFrame(nv21(frame), 400, 200);
		assertEquals(asList("L", "R"), asList(rois.get(0).foundResult, rois.get(1).foundResult));
		int[] swapped = paste(paste(white(400, 200), 400, qr("R", 200), 200, 200, 0, 0), 400, qr("L", 200),
				200, 200, 200, 0);
		m.processFrame(swapped, 400, 200);
		// Results follow the ROIs' regions, so swapping the codes swaps the results.
		assertEquals(asList("R", "L"), asList(rois.get(0).foundResult, rois.get(1).foundResult));
	}

	@Test
	public void roiOutsideTheFrameGetsNoCode() throws Exception {
		ARmatcher m = use(new ARmatcher(activity, "key"));
		m.setMatchingType(ARmatcher.QR_MATCHER);
		ROI whole = new ROI(0, 0, 400, 200), below = new ROI(0, 200, 100, 300);
		assertTrue(m.addRoi(whole, 400, 200));
		// Declared against a 400 × 400 frame, this ROI lies wholly below the 400 × 200 frame
		// processed next.
		assertTrue(m.addRoi(below, 400, 400));

		m.processFrame(nv21(paste(white(400, 200), 400, qr("L", 200), 200, 200, 0, 0)), 400, 200);
		assertEquals("L", whole.foundResult);
		assertNull(below.foundResult);
	}

	@Test
	public void builtInCameraRecognisesFrames() {
		// The shadow camera must list its focus modes before the matcher opens it.
		shadowOf(Camera.open(0).getParameters()).setSupportedFocusModes("auto", "continuous-video");
		ARmatcher m = use(new ARmatcher(activity, "key", ARmatcher.SCREEN_ORIENTATION_PORTRAIT, 480, 800,
				false));
		int a = m.addImage(bitmap(pattern(0, 64, 48), 64, 48));

		m.start();
		CameraSurface view = (CameraSurface) m.getCameraViewInstance().getChildAt(0);
		// 640 is the 480 width scaled by 4 / 3, the 320 × 240 aspect turned upright.
		assertEquals(asList(480, 640), asList(view.getLayoutParams().width, view.getLayoutParams().height));
		Camera camera = cameraOf(m);
		// With continuous-video among the supported modes, no auto-focus has been requested.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		// Held in portrait, the sensor's frame shows the picture turned a quarter.
		shadowOf(camera).invokePreviewCallback(nv21(pattern(1, W, H)));
		assertEquals(asList(a), ids);

		m.stop();
		// stop() removes the surface from the view and releases the camera.
		assertEquals(0, m.getCameraViewInstance().getChildCount());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void helpersScaleImagesAndMeasureTheCameraView() throws Exception {
		ARmatcher m = use(new ARmatcher(activity, "key", ARmatcher.SCREEN_ORIENTATION_PORTRAIT, 480, 800, true));
		File file = File.createTempFile("img", ".png");
		Files.write(file.toPath(), png(pattern(0, 300, 200), 300, 200));

		Bitmap sd = m.decodeScaledImageFromSD(file.getPath(), 100);
		// 300 × 200 scaled to width 100 gives 200 × 100 / 300 = 66.67, truncated to 66.
		assertEquals(asList(100, 66), asList(sd.getWidth(), sd.getHeight()));
		assertEquals(16, m.decodeScaledImageFromResource(android.R.drawable.star_big_on, 16).getWidth());
		// In portrait, the true view size is 240 wide and 320 high.
		assertEquals(240, m.getTrueCameraViewWidth());
		assertEquals(320, m.getTrueCameraViewHeight());
	}
}
