package com.solnedex.imagerecognition;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.solnedex.callbacks.ARmatcherImageCallBack;
import com.solnedex.callbacks.ARmatcherQRCallBack;
import com.solnedex.motion.EADMotion;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;

public class ARmatcher {

	protected static final String TAG = "SOLNEDEX_MSG";

	private boolean bProcess = false;
	/**
	 * Ids currently registered with the native library. They are kept here so uniqueness can be
	 * checked and free ids can be generated without a native call.
	 */
	protected ArrayList<Integer> ids = new ArrayList<Integer>(); // current ids
	private PowerManager.WakeLock wackelock;

	/** installed motion components */
	private EADMotion eadmotion = null;

	private ImageRecognitionCamera camera = null;

	private CameraPreview advancedCamera;
	
	protected FrameLayout parentLayout;

	private static final String TEMP_SD_FILE_DATA_NAME = "temporaryDat.dat";

	public static final int IMAGE_MATCHER = 0;
	public static final int QR_MATCHER = 1;
	public static final int BOTH_IMAGE_AND_QR_MATCHER = 2;

	public static final int SCREEN_ORIENTATION_PORTRAIT = 0;
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 1;

	private Context mContext;
	protected int layoutWidth = 0, layoutHeight = 0;
	int screenheight, screenwidth;
	protected int matchingType = IMAGE_MATCHER;
	private boolean isCustomMatching = true;

	static {
		// isNeonDevice is native and is called before either matching library loads, so its
		// implementation has to come from EADInterface. The matching library variant is chosen by
		// its answer.
		try {
			System.loadLibrary("EADInterface");
			if (isNeonDevice()) {
				System.loadLibrary("EADMatchingNeon");
			} else {
				System.loadLibrary("EADMatching");
			}

		} catch (UnsatisfiedLinkError | Exception e) {
			Log.e(TAG, "Failed to load library: " + e.getMessage());
		}
	}

	/**
	 * Longest side passed to the bitmap scaling helpers when images are added.
	 */
	private static final int IMAGE_MAX_SIZE = 800;
	private static final int RGB_DATA_TYPE = 1;
	private static final int YUV_DATA_TYPE = 2;

	private ARmatcherQRCallBack qrCallback = null;
	private ARmatcherImageCallBack myImageCallback = null;
	private static final int FILTER_BUFFER_SIZE = 5;
	private int[] filterBuff = new int[FILTER_BUFFER_SIZE];
	private int filterPosition = 0;
	/**
	 * Scratch lists for applyMedianFilter, reused between calls to avoid allocating per frame.
	 * They are only valid inside that method.
	 */
	private ArrayList<Integer> LeftList = new ArrayList<Integer>();
	private ArrayList<Integer> foundList = new ArrayList<Integer>();
	/**
	 * -2 is a sentinel no result can equal, so the first result always reaches the callback.
	 */
	private int priveusResult = -2;
	private boolean isMedianFilter = false;
	protected int camerawidth;
	protected int cameraheight;
	protected boolean c23tpr = false;

	private String ret = "", pk = "", m_apiKey = "", strLib = "";

	private Timer m_timer = new Timer();

	private String m_productName = "";
	private int orientationMode = SCREEN_ORIENTATION_PORTRAIT;
	private boolean isAutoFocusON = false;

	protected Rect imageCropRectangle = null;

	private ArrayList<ROI> RoiList = new ArrayList<ROI>();
	private QRCodeMatcher barCodeMatcher;
	private String QRpriveusResult = "";
	private boolean matcherInRunMode = false;

	private HttpConnector mHttpConnector;	
	private int libType = 1;
	
	/**
	 * Constructor for ARmatcher class
	 * 
	 * @param context
	 *            The activity which uses the ARmatcher class
	 * 
	 */
	public ARmatcher(Activity context, String api_key) {
		// This constructor creates no camera layout and no motion detector, and leaves
		// camerawidth/cameraheight at 0. getCameraViewInstance returns null, and frames must be
		// supplied through processFrame.
		mContext = context;
		mHttpConnector = new HttpConnector(mContext);
		strLib = mContext.getPackageName();

		m_apiKey = api_key;
		pk = getPk();
		c23tpr = processSChk();

		if (c23tpr) {
			String sig3 = updateKey(redClean(pk) + pk
					+ mContext.getPackageName() + redClean(pk));

			if (!validLib(pk, sig3)) {
				Log.i(TAG, "Internal Error 42");

			}
			barCodeMatcher = new QRCodeMatcher(context, false, 0, 0, api_key);

			// -1 is the no-match id, so an unfilled buffer slot counts as no match in the filter.
			for (int i = 0; i < FILTER_BUFFER_SIZE; i++) {
				filterBuff[i] = -1;
			}

			// Runs on the Timer's own thread, first after 200 ms and then every 100 s, until
			// confirmDevice returns true and the timer is cancelled.
			TimerTask t = new TimerTask() {
				@Override
				public void run() {
					try {
						GeneralUtilities sender = new GeneralUtilities(
								mContext, m_apiKey, getPN());

						if (sender.confirmDevice()) {
							m_timer.cancel();

						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}

			};

			m_timer.schedule(t, 200, 100000);
		} else {
			Log.i(TAG, "Invalid API Key");
		}

	}

	/**
	 * Class constructor with specified Screen Orientation mode.
	 * 
	 * @param context
	 *            The activity in which the ARmatcher will exexute
	 * @param api_key
	 *            The developer API key for you code
	 * @param OrientationMode
	 *            Define the screen orientation mode: PORTRAIT or LANDSCAPE,
	 *            possible values are <code>ARmatcher.SCREEN_ORIENTATION_PORTRAIT</code>
	 *            or <code>ARmatcher.SCREEN_ORIENTATION_LANDSCAPE</code>.
	 * @param screenWidth
	 *            Specify the params.width of the frameLauout where the Camera
	 *            view
	 * @param screenHeight
	 *            Specify the params.height of the frameLauout where the Camera
	 *            view
	 * @param isAutoFocusON
	 *            indicated if Camera auto-focus is ON or OFF
	 * 
	 **/
	public ARmatcher(Activity context, String api_key, int OrientationMode,
			int screenWidth, int screenHeight, boolean isAutoFocusON) {

		mContext = context;
		this.isAutoFocusON = isAutoFocusON;
		mHttpConnector = new HttpConnector(mContext);
		strLib = mContext.getPackageName();

		orientationMode = OrientationMode;

		if (orientationMode == SCREEN_ORIENTATION_PORTRAIT) {
			((Activity) mContext)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientationMode == SCREEN_ORIENTATION_LANDSCAPE) {
			((Activity) mContext)
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		m_apiKey = api_key;
		pk = getPk();

		c23tpr = processSChk();

		if (c23tpr) {

			String sig3 = updateKey(redClean(pk) + pk
					+ mContext.getPackageName() + redClean(pk));

			if (!validLib(pk, sig3)) {
				Log.i(TAG, "Internal Error 42");

			}

			// The layout stays empty until start() adds the camera surface.
			parentLayout = new FrameLayout(context);

			// store the screen size and calculate the camera view size
			this.screenheight = screenHeight;
			this.screenwidth = screenWidth;
			// Must run before the QRCodeMatcher is built, which takes the preview size computed
			// here.
			calculateCameraViewFrameSize();

			eadmotion = new EADMotion(context, null);
			eadmotion.setAccelerationThreshold(0.2f);
			eadmotion.setMethod(EADMotion.METHOD_DELTA);
			eadmotion.start();

			barCodeMatcher = new QRCodeMatcher(context, false, camerawidth,
					cameraheight, api_key);

			for (int i = 0; i < FILTER_BUFFER_SIZE; i++) {
				filterBuff[i] = -1;
			}

			TimerTask t = new TimerTask() {
				@Override
				public void run() {
					try {
						GeneralUtilities sender = new GeneralUtilities(
								mContext, m_apiKey, getPN());

						if (sender.confirmDevice()) {
							m_timer.cancel();

						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}

			};

			m_timer.schedule(t, 200, 100000);

		} else {
			Log.i(TAG, "Invalid API Key");
		}

	}

	/**
	 * used for developer checking cmds
	 * 
	 * @param string
	 *            The string to hash.
	 * @return The MD5 digest of the string as lower-case hex
	 * */
	public String updateKey(String string) {

		char c = 'M';
		char d = 'D';
		char f = '5';

		String mdf = String.valueOf(c) + String.valueOf(d) + String.valueOf(f);

		byte[] bytes;
		try {
			bytes = MessageDigest.getInstance(mdf).digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(
					"Error 50. Please contact Nimbus support center.", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UTF-8 should be supported?", e);
		}
		// An MD5 digest is 16 bytes, so the result is 32 lower-case hex chars.
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Pad single-digit hex values with a leading zero
			if ((b & 0xff) < 16) {
				result.append("0");
			}
			result.append(Integer.toHexString(b & 0xff));
		}
		return result.toString();
	}

	String validate() {
		return mContext.getPackageName();
	}

	private String getPN() {

		String ret = "";

		if (libType == 1) {
			ret = "IMMAND";
		} else {
			ret = "IMTAND";
		}
		return ret;
	}

	private String getPk() {

		return libType == 1 ? "PLACEHOLDER_LIBRARY_KEY_M_0000"
				: "PLACEHOLDER_LIBRARY_KEY_T_0000";

	}

	private boolean processSChk() {

		pk = getPk();

		return true;
	}

	/**
	 * Takes the chars at even indexes 0 to 28, for example "abcde..." gives "ace...". s needs at
	 * least 29 chars, or charAt throws StringIndexOutOfBoundsException.
	 */
	private String redClean(String s) {
		String r = "";
		for (int i = 0; i < 15; i++) {
			r += s.charAt(i * 2);
		}
		return r;
	}

	/**
	 * Opens the back camera only long enough to read its preview sizes, then sets
	 * camerawidth/cameraheight to the supported size whose aspect is closest to the screen's. The
	 * first size wins ties. layoutWidth/layoutHeight get the largest view of that aspect that fits
	 * the screen.
	 */
	private void calculateCameraViewFrameSize() {
		boolean upsideDown = false;
		// get the camera aspect ratio
		Camera cam = Camera.open(CameraInfo.CAMERA_FACING_BACK);
		camerawidth = cam.getParameters().getPreviewSize().width;
		cameraheight = cam.getParameters().getPreviewSize().height;

		// Preview sizes are reported as landscape. A portrait screen is swapped to match, and
		// screenwidth/screenheight stay swapped after this method returns, which the scan-region
		// checks later rely on.
		if (camerawidth > cameraheight && screenwidth < screenheight) {
			int temp = screenwidth;
			screenwidth = screenheight;
			screenheight = temp;
			upsideDown = true;
		}

		List<Size> camSize = cam.getParameters().getSupportedPreviewSizes();
		cam.release();

		float diff = Float.MAX_VALUE;
		float aspec = (float) screenwidth / (float) screenheight;

		for (int i = 0; i < camSize.size(); i++) {
			float tempaspec = (float) camSize.get(i).width
					/ (float) camSize.get(i).height;

			if (Math.abs(aspec - tempaspec) < diff) {
				diff = Math.abs(aspec - tempaspec);
				camerawidth = camSize.get(i).width;
				cameraheight = camSize.get(i).height;
			}
		}

		// Fit to width first, then to height if that overflows. Example: a 1920x1080 screen and a
		// 640x480 preview give finalh = 480*3 = 1440 > 1080, so finalw = 640*2.25 = 1440 and
		// finalh = 1080.
		float finalw = screenwidth;
		float finalh = cameraheight * ((float) screenwidth / camerawidth);

		if (finalh > screenheight) {
			finalw = camerawidth * ((float) screenheight / cameraheight);
			finalh = screenheight;
		}

		layoutWidth = 0;
		layoutHeight = 0;

		// Swap back so the layout matches the portrait screen the caller asked for.
		if (upsideDown) {
			layoutWidth = (int) finalh;
			layoutHeight = (int) finalw;
		} else {
			layoutWidth = (int) finalw;
			layoutHeight = (int) finalh;
		}

		DebugLogger.PrintLogI("check" + "   finalw: " + finalw + "   finalh: "
				+ finalh);
		DebugLogger.PrintLogI("check" + "   screenw: " + screenwidth
				+ "   screenh: " + screenheight);
		DebugLogger.PrintLogI("check" + "   cameraw: " + camerawidth
				+ "   camerah: " + cameraheight);

	}

	/**
	 * A dim wake lock keeps the screen on while the camera runs. A new lock is created on each
	 * start, so isHeld is false here.
	 */
	private void obtainScreenONlock() {

		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		wackelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"AR MATCHER");

		if (!wackelock.isHeld()) {
			wackelock.acquire();
		}
	}

	private void releaseScreenONlock() {

		if (wackelock.isHeld()) {
			wackelock.release();
		}

	}

	private int generateAndAddNewId() {

		int newID = 0;

		// Finds the smallest non-negative id not in ids. The list is unordered, so every bump of
		// newID restarts the scan from the start. Example: ids [1, 0, 2] bumps 0 to 1 to 2 to 3
		// and returns 3. The cost is quadratic in the number of ids.
		for (int i = 0; i < ids.size(); i++)
			if (newID == ids.get(i).intValue()) {
				newID++;
				// restart the scan from the first id
				i = -1;
				continue;
			}

		ids.add(newID);
		return newID;

	}

	private boolean removeId(int id) {

		boolean res = false;

		// Removes every entry equal to id and reports whether any was removed.
		for (int i = 0; i < ids.size(); i++) {
			if (id == ids.get(i).intValue()) {
				ids.remove(i);
				res = true;
			}
		}
		return res;

	}

	private void addId(int id) {
		ids.add(id);
	}

	private boolean checkIfIdUnique(int id) {

		boolean res = true;

		for (int i = 0; i < ids.size(); i++) {
			if (id == ids.get(i).intValue()) {
				res = false;
				break;
			}
		}

		return res;
	}

	protected void startImageCallback(int res) {

		int result = res;
		
		if (isMedianFilter) {
			result = applyMedianFilter(res);
		}

		// The callback fires only when the (filtered) id changes. priveusResult starts at -2,
		// which no match result equals, so the first result is always reported, even -1.
		if (priveusResult != result) {

			if (myImageCallback != null)
				myImageCallback.onImageRecognitionResult(result);

			priveusResult = result;

		}

	}

	private void startSingleQRCallback(String res) {
		// Fires only on change. QRpriveusResult starts as "", so no-code results are not reported
		// until a code has been seen. start() resets it so a code seen in an earlier session is
		// reported again.
		if (!QRpriveusResult.equals(res)) {
			if (qrCallback != null) {
				qrCallback.onSingleQRrecognitionResult(res);
			}

			QRpriveusResult = res;
		}
	}

	private int MedianFilter(int value1, int value2, int value3) {
		int Median, T;
		T = Max(value1, value2);

		Median = Min(value1, value2);
		Median = Max(Median, Min(T, value3));
		return Median;
	}

	private int Max(int v1, int v2) {
		if (v1 <= v2) {
			return v2;
		} else {
			return v1;
		}
	}

	private int Min(int v1, int v2) {
		if (v1 >= v2) {
			return v2;
		} else {
			return v1;
		}
	}

	private int applyMedianFilter(int res) {

		// Ring buffer over the last FILTER_BUFFER_SIZE raw ids. The index wraps before the write,
		// so after 5 calls the sixth result overwrites slot 0.
		if (filterPosition == FILTER_BUFFER_SIZE) {
			filterPosition = 0;
		}

		filterBuff[filterPosition] = res;
		filterPosition++;

		LeftList.clear();

		for (int i = 0; i < filterBuff.length; i++) {
			LeftList.add(filterBuff[i]);
		}

		// Each pass turns n values into n-2 results, one per three-wide window, so the 5 buffered
		// entries become 3 and then 1, and LeftList.get(0) below is always that single survivor.
		while (LeftList.size() > 2) {

			foundList.clear();

			for (int j = 0; j + 2 < LeftList.size(); j++) {
				foundList
						.add(MedianFilter(LeftList.get(j),
								LeftList.get(j + 1), LeftList.get(j + 2)));

			}

			LeftList.clear();
			LeftList.addAll(foundList);

		}

		return LeftList.get(0);

	}

	private boolean checkIfScanRegionInScreenBoundaries(Rect scanRect) {
		Rect screenRectangle = new Rect(0, 0, screenwidth, screenheight);
		return screenRectangle.contains(scanRect);
	}

	private boolean checkIfScanRegionInScreenBoundaries(Rect scanRect,
			int frameWidth, int frameHeight) {
		Rect screenRectangle = new Rect(0, 0, frameWidth, frameHeight);
		return screenRectangle.contains(scanRect);
	}

	/**
	 * Only clamps each edge into the screen. It does not ensure left < right or top < bottom.
	 */
	private void validateScanRegion(Rect scanRect) {

		if (scanRect.top < 0)
			scanRect.top = 0;

		if (scanRect.bottom > screenheight)
			scanRect.bottom = screenheight;

		if (scanRect.left < 0)
			scanRect.left = 0;

		if (scanRect.right > screenwidth)
			scanRect.right = screenwidth;

	}

	private void validateScanRegion(Rect scanRect, int frameWidth,
			int frameHeight) {

		if (scanRect.top < 0)
			scanRect.top = 0;

		if (scanRect.bottom > frameHeight)
			scanRect.bottom = frameHeight;

		if (scanRect.left < 0)
			scanRect.left = 0;

		if (scanRect.right > frameWidth)
			scanRect.right = frameWidth;

	}

	/**
	 * QR_ROIDecoding_Procces- apply QR/bar code scan for each ROI that was
	 * added to the ROIlist
	 * 
	 * @param YUVdata
	 *            The YUV frame data (may not effect if dataTypeFalg RGB)
	 * @param RGBdata
	 *            The RGB frame data (may not effect if dataTypeFalg YUV)
	 * @param width
	 *            The frame width
	 * @param height
	 *            The frame height
	 * @param dataTypeFalg
	 *            Indicates if using YUV or RGB frames
	 * 
	 **/
	private void startQR_ROIDecoding_Procces(byte[] YUVdata, int[] RGBdata,
			int width, int height, int dataTypeFalg) {
		boolean isChanged = false;

		// The QR callback fires at most once per frame, with the whole list, and only when at
		// least one ROI's result appeared, vanished or changed.
		for (int i = 0; i < RoiList.size(); i++) {
			String Result = null;

			Rect r = new Rect(0, 0, width, height);

			if (r.contains(RoiList.get(i).getScanRectangle())) {

				if (dataTypeFalg == YUV_DATA_TYPE) {
					Result = barCodeMatcher.processCropFrame(YUVdata, width,
							height, RoiList.get(i));
				} else if (dataTypeFalg == RGB_DATA_TYPE) {
					Result = barCodeMatcher.processCropFrame(RGBdata, width,
							height, RoiList.get(i));
				}

			} else {
				Log.e("EADMatcher",
						"Crop rectangle does not fit within image data.");
			}

			// A null result clears the ROI's stored result, so losing a code also counts as a
			// change.
			if (Result == null) {
				if (RoiList.get(i).foundResult != null) {
					RoiList.get(i).foundResult = null;
					isChanged = true;
				}
			} else {
				if (RoiList.get(i).foundResult == null) {
					RoiList.get(i).foundResult = Result;
					isChanged = true;
				} else {
					if (!RoiList.get(i).foundResult.equals(Result)) {
						RoiList.get(i).foundResult = Result;
						isChanged = true;
					}
				}
			}

		}

		if (isChanged && qrCallback != null) {
			qrCallback.onMultipleQRrecognitionResult(RoiList);
		}
	}

	/**
	 * Returns null when the status is not 200 or any exception is thrown. A malformed URL leaves
	 * uri null.
	 */
	public InputStream LoadStreamFromString(String URL) {
		InputStream stream = null;

		InputStream in = null;
		int response = -1;

		URI uri = null;

		try {
			uri = new URI(URL);
		} catch (URISyntaxException e) {

		}

		try {
			HttpResponse h = mHttpConnector.StartHttpGETConnection(uri);
			response = h.getStatusLine().getStatusCode();

			if (response == HttpURLConnection.HTTP_OK) { // 200
				in = h.getEntity().getContent();
			}

			stream = in;

		} catch (IllegalStateException e) {

		} catch (Exception e) {

		}
		return stream;
	}

	/**
	 * setImageRecognitionCallback - set the ImageRecognition callback interface
	 * 
	 * @param ImageCallback
	 *            The ImageRecognition callback interface
	 * 
	 **/
	public void setImageRecognitionCallback(
			ARmatcherImageCallBack ImageCallback) {
		myImageCallback = ImageCallback;
	}

	/**
	 * setQRRecognitionCallback - set the QR recognition callback interface
	 * 
	 * @param QRCallback
	 *            The QR recognition callback interface
	 * 
	 **/
	public void setQRRecognitionCallback(ARmatcherQRCallBack QRCallback) {
		qrCallback = QRCallback;
	}

	/**
	 * getCameraViewInstance - return frameLayout that contains the camera view
	 * 
	 * @return The FrameLayout that contains the camera view
	 * 
	 **/
	public FrameLayout getCameraViewInstance() {
		return parentLayout;
	}

	/**
	 * enableMedianFilter - enable/diable mMdian filter of the image output
	 * 
	 * @param isMedian
	 *            Indicate if mMdian filter in on or off
	 * 
	 **/
	public synchronized void enableMedianFilter(boolean isMedian) {
		isMedianFilter = isMedian;
	}

	/**
	 * addImage - Allow to add images to the library auto Image-ID generation
	 * 
	 * @param resourceId
	 *            Indicate the resurce Id of the image to be added to the
	 *            library
	 * 
	 * @return The ID of the added image(-1 incase of failure)
	 * @see removeImage(int id)
	 * 
	 **/
	public synchronized int addImage(int resourceId) {

		Bitmap bmpImage = BitmapAndDataUtilities.getProperSizeBitmap(mContext
				.getResources().openRawResource(resourceId), IMAGE_MAX_SIZE);

		int res = -1;

		if (bmpImage != null) {
			int imageWidth = bmpImage.getWidth();
			int imagrHeight = bmpImage.getHeight();

			int[] pixels = new int[imagrHeight * imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth,
					imagrHeight);

			// An auto id is reserved before the native add and handed back if the add fails, so
			// ids never holds an id the library lacks.
			int id = generateAndAddNewId();
			if (addImageCore(pixels, imageWidth, imagrHeight, id)) {
				res = id;
			} else {
				removeId(id);
			}
		}

		return res;

	}

	/**
	 * addImage - Allow to add images to the library,with given image Id
	 * 
	 * @param resourceId
	 *            Indicate the resurce Id of the image to be added to the
	 *            library
	 * @param uniqueId
	 *            Indicate the unique id that will be given to the added image
	 * @return if the image add succedded
	 * @see removeImage(int id)
	 * 
	 **/
	public synchronized boolean addImage(int resourceId, int uniqueId) {

		Bitmap bmpImage = BitmapAndDataUtilities.getProperSizeBitmap(mContext
				.getResources().openRawResource(resourceId), IMAGE_MAX_SIZE);

		boolean isImageAdded = false;

		if (bmpImage != null) {
			int imageWidth = bmpImage.getWidth();
			int imagrHeight = bmpImage.getHeight();

			int[] pixels = new int[imagrHeight * imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth,
					imagrHeight);

			// An explicit id is checked against ids first and recorded only after the native add
			// succeeds. A duplicate id returns false without touching the library.
			if (checkIfIdUnique(uniqueId)) {
				isImageAdded = addImageCore(pixels, imageWidth, imagrHeight,
						uniqueId);
				if (isImageAdded) {
					addId(uniqueId);
				}
			}
		}

		return isImageAdded;

	}

	/**
	 * addImage - Allow to add images to the library auto Image-ID generation
	 * and no post or Pre-scaling preference(Internal data optimization)
	 * 
	 * @param imageURL
	 *            Indicate the URL of the image to be added to the library
	 * 
	 * @return The ID of the added image(-1 incase of failure)
	 * @see removeImage(int id)
	 * 
	 **/
	public synchronized int addImage(String imageURL) {

		Bitmap bmpImage = null;

		try {
			bmpImage = BitmapFactory.decodeStream(BitmapAndDataUtilities
					.downloadBitmapFile(imageURL));
		} catch (Exception e) {
		}

		int res = -1;

		if (bmpImage != null) {
			int imageWidth = bmpImage.getWidth();
			int imagrHeight = bmpImage.getHeight();

			int[] pixels = new int[imagrHeight * imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth,
					imagrHeight);

			int id = generateAndAddNewId();
			if (addImageCore(pixels, imageWidth, imagrHeight, id)) {
				res = id;
			} else {
				removeId(id);
			}
		}

		return res;

	}

	/**
	 * addImage - Allow to add images to the library,with given image Id and no
	 * post or Pre-scaling preference(Internal data optimization)
	 * 
	 * @param imageURL
	 *            Indicate the URL of the image to be added to the library
	 * @param uniqueId
	 *            Indicate the unique id that will be given to the added image
	 * @return if the image add succedded
	 * @see removeImage(int id)
	 * 
	 **/
	public synchronized boolean addImage(String imageURL, int uniqueId) {

		Bitmap bmpImage = null;

		try {
			bmpImage = BitmapFactory.decodeStream(BitmapAndDataUtilities
					.downloadBitmapFile(imageURL));
		} catch (Exception e) {
		}

		boolean isImageAdded = false;

		if (bmpImage != null) {
			int imageWidth = bmpImage.getWidth();
			int imagrHeight = bmpImage.getHeight();

			int[] pixels = new int[imagrHeight * imageWidth];
			bmpImage.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth,
					imagrHeight);

			if (checkIfIdUnique(uniqueId)) {
				isImageAdded = addImageCore(pixels, imageWidth, imagrHeight,
						uniqueId);
				if (isImageAdded) {
					addId(uniqueId);
				}
			}
		}

		return isImageAdded;
	}

	/**
	 * addImage - Allow to add images to the library auto Image-ID generation,
	 * with post-scaling
	 * 
	 * @param bmpImage
	 *            The bitmap of the image to be added to the library
	 * 
	 * @return The ID of the added image(-1 incase of failure)
	 * @see removeImage(int id)
	 * 
	 **/
	public synchronized int addImage(Bitmap bmpImage) {

		Bitmap scBitmap = null;
		scBitmap = BitmapAndDataUtilities.postScaleBitmapfile(bmpImage,
				IMAGE_MAX_SIZE);

		int res = -1;

		if (scBitmap != null) {
			int imageWidth = scBitmap.getWidth();
			int imagrHeight = scBitmap.getHeight();

			int[] pixels = new int[imagrHeight * imageWidth];
			scBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth,
					imagrHeight);

			int id = generateAndAddNewId();
			if (addImageCore(pixels, imageWidth, imagrHeight, id)) {
				res = id;
			} else {
				removeId(id);
			}
		}

		return res;

	}

	/**
	 * addImage - Allow to add images to the library, with post and no
	 * Pre-scaling preference(Internal data optimization)
	 * 
	 * @param bmpImage
	 *            The bitmap of the image to be added to the library
	 * @param uniqueId
	 *            Indicate the unique id that will be given to the added image
	 * @return if the image add succedded
	 * @see removeImage(int id)
	 * 
	 **/
	public synchronized boolean addImage(Bitmap bmpImage, int uniqueId) {

		Bitmap scBitmap = null;
		scBitmap = BitmapAndDataUtilities.postScaleBitmapfile(bmpImage,
				IMAGE_MAX_SIZE);

		boolean isImageAdded = false;

		if (scBitmap != null) {

			int imageWidth = scBitmap.getWidth();
			int imagrHeight = scBitmap.getHeight();

			int[] pixels = new int[imagrHeight * imageWidth];
			scBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth,
					imagrHeight);

			if (checkIfIdUnique(uniqueId)) {
				isImageAdded = addImageCore(pixels, imageWidth, imagrHeight,
						uniqueId);

				if (isImageAdded) {
					addId(uniqueId);
				}
			}
		}

		return isImageAdded;
	}

	/**
	 * removeImage - remove image from the library by given ID
	 * 
	 * @param id
	 *            The image ID
	 * 
	 * @return if image is removed successfully
	 * @see addImage()
	 * 
	 **/
	public synchronized boolean removeImage(int id) {
		boolean res = false;
		// The native removal is attempted only for an id this instance has recorded.
		if (removeId(id)) {
			res = removeImageCore(id);
		}

		return res;

	}

	/**
	 * processFrame- apply image or QR recignition on the YUV frame data,this
	 * method is used in case of Custom Matching
	 * 
	 * @param YUVdata
	 *            The YUV frame data
	 * @param width
	 *            The frame width
	 * @param height
	 *            The frame height
	 * 
	 **/
	public synchronized void processFrame(byte[] YUVdata, int width, int height) {

		// Index 3 holds the matched image id, with -1 meaning no match. Indexes 0 to 2 are the
		// detect, compute and match values that the RGB path logs.
		int[] res = { 0, 0, 0, -1, 0 };

		String result = null;

		// Java binds && tighter than ||, so this reads (bProcess && !moving) || isCustomMatching.
		// Frames passed in directly are always processed, while frames from the built-in camera
		// are skipped while the device moves. eadmotion is only dereferenced when bProcess is
		// true, which only start() sets.
		if (c23tpr
				&& (bProcess && !eadmotion.isDeviceMoving() || isCustomMatching)) {

			if (matchingType == IMAGE_MATCHER) {

				if (imageCropRectangle == null) {

					if (!isFNDataArrayEmpty()) {
						res[3] = processYUVFNFrameCore(YUVdata, width, height);
					}

					// Images added from data files are tried first. The plain image set is matched
					// only when they gave no id, and that call replaces the whole array.
					if (res[3] == -1) {
						res = processYUVFrameCore(YUVdata, width, height);
					}

				} else {

					if (!isFNDataArrayEmpty()) {

						res[3] = processYUVFNCropFrameCore(YUVdata, width,
								height, imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

					if (res[3] == -1) {
						res = processYUVCropFrameCore(YUVdata, width, height,
								imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

				}

				startImageCallback(res[3]);

			} else if (matchingType == QR_MATCHER) {

				if (RoiList.isEmpty()) {
					// The buffer has to hold at least the width*height luma plane. A shorter array
					// is logged and treated as no code found.
					if (YUVdata.length < width * height) {
						Log.e("EADmatcher",
								"Frame size and image data do not match!");
					} else {
						result = barCodeMatcher
								.processFrame(YUVdata, width, height);
					}

					// A lost or absent code is reported as "". Because of the change check in
					// startSingleQRCallback, the empty result fires once, not on every frame.
					if (result != null) {
						startSingleQRCallback(result);
					} else {
						startSingleQRCallback("");
					}

				} else {
					startQR_ROIDecoding_Procces(YUVdata, null, width, height,
							YUV_DATA_TYPE);
				}

			} else if (matchingType == BOTH_IMAGE_AND_QR_MATCHER) {

				if (imageCropRectangle == null) {
					if (!isFNDataArrayEmpty()) {
						res[3] = processYUVFNFrameCore(YUVdata, width, height);
					}

					if (res[3] == -1) {
						res = processYUVFrameCore(YUVdata, width, height);
					}

				} else {

					if (!isFNDataArrayEmpty()) {

						res[3] = processYUVFNCropFrameCore(YUVdata, width,
								height, imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

					if (res[3] == -1) {
						res = processYUVCropFrameCore(YUVdata, width, height,
								imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

				}

				startImageCallback(res[3]);

				if (RoiList.isEmpty()) {
					if (YUVdata.length < width * height) {
						Log.e("EADmatcher",
								"Frame size and image data do not match!");
					} else {
						result = barCodeMatcher
								.processFrame(YUVdata, width, height);
					}

					if (result != null) {
						startSingleQRCallback(result);
					} else {
						startSingleQRCallback("");
					}

				} else {
					startQR_ROIDecoding_Procces(YUVdata, null, width, height,
							YUV_DATA_TYPE);
				}

			}
		}

	}

	/**
	 * processFrame- apply image or QR recignition on the RGB frame data,this
	 * method is used in case of Custom Matching
	 * 
	 * @param RGBdata
	 *            The RGB frame data
	 * @param width
	 *            The frame width
	 * @param height
	 *            The frame height
	 * 
	 **/
	public synchronized void processFrame(int[] RGBdata, int width, int height) {

		int[] res = { 0, 0, 0, -1, 0 };

		if (c23tpr
				&& (bProcess && !eadmotion.isDeviceMoving() || isCustomMatching)) {

			if (matchingType == IMAGE_MATCHER) {

				if (imageCropRectangle == null) {

					if (!isFNDataArrayEmpty()) {
						res[3] = processRGBFNFrameCore(RGBdata, width, height);
					}

					if (res[3] == -1) {
						res = processRGBFrameCore(RGBdata, width, height);
					}

				} else {

					if (!isFNDataArrayEmpty()) {

						res[3] = processRGBFNCropFrameCore(RGBdata, width,
								height, imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

					if (res[3] == -1) {
						res = processRGBCropFrameCore(RGBdata, width, height,
								imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

				}

				DebugLogger.PrintLogD("detect: " + String.valueOf(res[0])
						+ "  compute: " + String.valueOf(res[1]) + "  match: "
						+ String.valueOf(res[2]) + "  id: " + res[3]);

				startImageCallback(res[3]);

			} else if (matchingType == QR_MATCHER) {

				if (RoiList.isEmpty()) {

					String result = barCodeMatcher
							.processFrame(RGBdata, width, height);

					if (result != null) {
						startSingleQRCallback(result);
					} else {
						startSingleQRCallback("");
					}

				} else {
					startQR_ROIDecoding_Procces(null, RGBdata, width, height,
							RGB_DATA_TYPE);

				}

			} else if (matchingType == BOTH_IMAGE_AND_QR_MATCHER) {

				if (imageCropRectangle == null) {

					if (!isFNDataArrayEmpty()) {
						res[3] = processRGBFNFrameCore(RGBdata, width, height);
					}

					if (res[3] == -1) {
						res = processRGBFrameCore(RGBdata, width, height);
					}

				} else {

					if (!isFNDataArrayEmpty()) {

						res[3] = processRGBFNCropFrameCore(RGBdata, width,
								height, imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

					if (res[3] == -1) {
						res = processRGBCropFrameCore(RGBdata, width, height,
								imageCropRectangle.left,
								imageCropRectangle.top,
								imageCropRectangle.right,
								imageCropRectangle.bottom);
					}

				}

				DebugLogger.PrintLogD("detect: " + String.valueOf(res[0])
						+ "  compute: " + String.valueOf(res[1]) + "  match: "
						+ String.valueOf(res[2]) + "  id: " + res[3]);

				startImageCallback(res[3]);

				if (RoiList.isEmpty()) {

					String result = barCodeMatcher
							.processFrame(RGBdata, width, height);

					if (result != null) {
						startSingleQRCallback(result);

					} else {
						startSingleQRCallback("");
					}

				} else {
					startQR_ROIDecoding_Procces(null, RGBdata, width, height,
							RGB_DATA_TYPE);

				}

			}

		}
	}

	/**
	 * releaseResources -release all resurces exicuted(including all images and
	 * image Ids)
	 * 
	 **/
	public void releaseResources() {

		emptyImagesCore();
		ids.clear();

	}

	/**
	 * setImageQuality -enable setting library quality for image detection
	 * 
	 **/
	public void setImageQuality(int minQuality) {

		setQuality(minQuality);

	}

	/**
	 * setMatchingType -sets QR, Image or BOTH matchers
	 * 
	 * @param matchingType
	 *            matching type to be used, possible values are <code>IMAGE_MATCHER, QR_MATCHER, BOTH_IMAGE_AND_QR_MATCHER</code>
	 * 
	 **/
	public void setMatchingType(int matchingType) {
		this.matchingType = matchingType;
	}

	/**
	 * start -starts camera and begin matching process
	 * 
	 * 
	 **/
	public void start() {

		// A second start() while running does nothing. Clearing isCustomMatching switches
		// processFrame to the motion-gated camera path.
		if (c23tpr && !matcherInRunMode) {

			obtainScreenONlock();

			bProcess = true;
			isCustomMatching = false;

			if (eadmotion != null) {
				eadmotion.start();
			}

			advancedCamera = new CameraPreview((Activity) mContext, this,
					camerawidth, cameraheight);

			advancedCamera.init();

			advancedCamera.setParameters(camerawidth, cameraheight, 20, 1,
					orientationMode, isAutoFocusON);
			
			CameraSurface cameraSurface = new CameraSurface((Activity) mContext, advancedCamera);
			
			FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(layoutWidth, layoutHeight, Gravity.CENTER);
			
			parentLayout.addView(cameraSurface, frame);
			advancedCamera.start();

			QRpriveusResult = "";

			matcherInRunMode = true;

		}
	}

	/**
	 * stop - stops camera and matching process
	 * 
	 **/
	public void stop() {
		// Only undoes a start(), so the wake lock and camera released here are always the ones
		// start() created.
		if (matcherInRunMode) {

			releaseScreenONlock();

			bProcess = false;
			isCustomMatching = true;

			if (eadmotion != null) {
				eadmotion.stop();
			}

			advancedCamera.stop();
			advancedCamera.deinit();
			advancedCamera = null;

			parentLayout.removeAllViews();

			matcherInRunMode = false;

			// Clears the filter history so ids from the previous session do not leak into the next
			// one.
			for (int i = 0; i < FILTER_BUFFER_SIZE; i++) {
				filterBuff[i] = -1;
			}

		}
	}

	/**
	 * setImageCropRect - sets the crop rectangle (used for limiting the image
	 * detection region of interest)
	 * 
	 * @param xCrop
	 *            Top-left x for crop rectangle
	 * @param yCrop
	 *            Top-left y for crop rectangle
	 * @param widthCrop
	 *            Crop rectangle`s total width
	 * @param heightCrop
	 *            Crop rectangle`s total height
	 * 
	 **/
	public synchronized void setImageCropRect(int xCrop, int yCrop,
			int widthCrop, int heightCrop) {

		if (yCrop < 0)
			yCrop = 0;
		if (xCrop < 0)
			xCrop = 0;

		// In portrait, screen x runs along the sensor's height. The crop is clamped to the sensor
		// and then rotated into landscape sensor coordinates.
		if (orientationMode == SCREEN_ORIENTATION_PORTRAIT) {

			// The clamp shrinks the extent to end at the limit. Example: cameraheight 480, xCrop
			// 400, widthCrop 200 gives widthCrop 80. A rectangle ending exactly on the limit is
			// left unchanged.
			if (xCrop + widthCrop >= cameraheight)
				widthCrop = widthCrop
						- Math.abs(cameraheight - (xCrop + widthCrop));

			if (yCrop + heightCrop >= camerawidth)
				heightCrop = heightCrop
						- Math.abs(camerawidth - (yCrop + heightCrop));

			// Rotated left edge. Example: cameraheight 480, xCrop 100, widthCrop 200 gives 180.
			int transxCrop = cameraheight - xCrop - widthCrop;
			if (transxCrop < 0)
				transxCrop = 0;

			// right and bottom carry extent minus one, not edge coordinates, and the native crop
			// calls receive them in that form.
			imageCropRectangle = new Rect(yCrop, transxCrop, heightCrop - 1,
					widthCrop - 1);

		} else if (orientationMode == SCREEN_ORIENTATION_LANDSCAPE) {

			if (xCrop + widthCrop >= camerawidth)
				widthCrop = widthCrop
						- Math.abs(camerawidth - (xCrop + widthCrop));

			if (yCrop + heightCrop >= cameraheight)
				heightCrop = heightCrop
						- Math.abs(cameraheight - (yCrop + heightCrop));

			// Landscape needs no rotation: the screen and sensor axes already agree.
			imageCropRectangle = new Rect(xCrop, yCrop, widthCrop - 1,
					heightCrop - 1);
		}

	}

	/**
	 * setImageCropRect - sets the crop rectangle (used for limiting the image
	 * detection region of interest) according to given image hight and width
	 * 
	 * @param xCrop
	 *            Top-left x for crop rectangle
	 * @param yCrop
	 *            Top-left y for crop rectangle
	 * @param widthCrop
	 *            Crop rectangle`s total width
	 * @param heightCrop
	 *            Crop rectangle`s total height
	 * 
	 * 
	 **/
	public synchronized void setImageCropRect(int xCrop, int yCrop,
			int widthCrop, int heightCrop, int matched_FrameWidth,
			int matched_FrameHeight) {

		// Same clamp as above, but against the caller's frame size with no orientation mapping.
		if (xCrop + widthCrop >= matched_FrameWidth)
			widthCrop = widthCrop
					- Math.abs(matched_FrameWidth - (xCrop + widthCrop));

		if (yCrop + heightCrop >= matched_FrameHeight)
			heightCrop = heightCrop
					- Math.abs(matched_FrameHeight - (yCrop + heightCrop));

		imageCropRectangle = new Rect(xCrop, yCrop, widthCrop - 1,
				heightCrop - 1);

	}

	/**
	 * addRoi- allow to add single ROI to ROIlist
	 * 
	 * @param scanRoi
	 *            A ROI seted by the uset
	 * @return true ifthe ROI successfully added to ROIlist
	 * 
	 **/
	public boolean addRoi(ROI scanRoi) {

		boolean isAdded = false;

		// Portrait ROIs get the same rotation as setImageCropRect, kept as left, top, right and
		// bottom. A ROI with a null rectangle ends up with right 0 and is rejected below. The ROI
		// passed in is given the new rectangle.
		if (orientationMode == SCREEN_ORIENTATION_PORTRAIT) {
			int xCrop = 0, yCrop = 0, widthCrop = 0, heightCrop = 0;

			Rect tempRect = scanRoi.getScanRectangle();

			if (tempRect != null) {
				xCrop = tempRect.left;
				yCrop = tempRect.top;
				widthCrop = tempRect.width();
				heightCrop = tempRect.height();
			}

			if (xCrop + widthCrop >= cameraheight)
				widthCrop = widthCrop
						- Math.abs(cameraheight - (xCrop + widthCrop));

			if (yCrop + heightCrop >= camerawidth)
				heightCrop = heightCrop
						- Math.abs(camerawidth - (yCrop + heightCrop));

			int transxCrop = cameraheight - xCrop - widthCrop;
			if (transxCrop < 0)
				transxCrop = 0;

			scanRoi.setScanRectangle(new Rect(yCrop, transxCrop, yCrop + heightCrop,
					transxCrop + widthCrop));
		}

		// A ROI is accepted only when right and bottom are at least 100. It is clamped to the
		// screen and rejected if it intersects any ROI already in the list.
		if (scanRoi.getScanRectangle().right >= 100
				&& scanRoi.getScanRectangle().bottom >= 100) {

			if (!checkIfScanRegionInScreenBoundaries(scanRoi.getScanRectangle()))
				validateScanRegion(scanRoi.getScanRectangle());

			if (!RoiList.isEmpty()) {
				for (int i = 0; i < RoiList.size(); i++) {
					isAdded = true;
					if (Rect.intersects(RoiList.get(i).getScanRectangle(),
							scanRoi.getScanRectangle())) {
						isAdded = false;
						break;
					}
				}

				if (isAdded) {
					RoiList.add(scanRoi);
				}

				return isAdded;
			} else {
				RoiList.add(scanRoi);
				isAdded = true;
			}
		} else {
			isAdded = false;
		}

		return isAdded;
	}

	/**
	 * addRoi- allow to add single ROI, according to given image dimensions and
	 * with out orientation matrix, to ROIlist
	 * 
	 * @param scanRoi
	 *            A ROI seted by the user
	 * @return true ifthe ROI successfully added to ROIlist
	 * 
	 * 
	 **/
	public boolean addRoi(ROI scanRoi, int matched_FrameWidth,
			int matched_FrameHeight) {

		boolean isAdded = false;

		// Same acceptance rules as addRoi(ROI), but the ROI is clamped against the given frame
		// size and is not rotated.
		if (scanRoi.getScanRectangle().right >= 100
				&& scanRoi.getScanRectangle().bottom >= 100) {

			if (!checkIfScanRegionInScreenBoundaries(
					scanRoi.getScanRectangle(), matched_FrameWidth,
					matched_FrameHeight))
				validateScanRegion(scanRoi.getScanRectangle(),
						matched_FrameWidth, matched_FrameHeight);

			if (!RoiList.isEmpty()) {

				for (int i = 0; i < RoiList.size(); i++) {
					isAdded = true;
					if (Rect.intersects(RoiList.get(i).getScanRectangle(),
							scanRoi.getScanRectangle())) {
						isAdded = false;
						break;
					}
				}

				if (isAdded) {
					RoiList.add(scanRoi);
				}

				return isAdded;
			} else {
				RoiList.add(scanRoi);
				isAdded = true;
			}
		} else {
			isAdded = false;
		}

		return isAdded;
	}

	/**
	 * decodeScaledImageFromSD - load and pre-scale image by given max width
	 * accroding to given path
	 * 
	 * @param imagePath
	 *            The image path
	 * @param Max_imageSize
	 *            The required image`s max width
	 * @return bitmap of the pre processed image
	 * 
	 **/
	public Bitmap decodeScaledImageFromSD(String imagePath, int Max_imageSize) {

		return BitmapAndDataUtilities.decodeScaledImageFromSD(imagePath,
				Max_imageSize);

	}

	/**
	 * decodeScaledImageFromResource- load and pre-scale image by given max
	 * widthfrom given resource ID
	 * 
	 * @param resourceID
	 *            The resource ID of the image
	 * @param Max_imageSize
	 *            The required image`s max width
	 * @return bitmap of the pre processed image
	 * 
	 **/
	public Bitmap decodeScaledImageFromResource(int resourceID,
			int Max_imageSize) {
		return BitmapAndDataUtilities.decodeScaledImageFromResource(mContext,
				resourceID, Max_imageSize);
	}

	/**
	 * getTrueCameraViewHeight - return camera view real hight
	 * 
	 * @return camera view real hight
	 * 
	 **/
	public int getTrueCameraViewHeight() {
		// Preview sizes are landscape, so in portrait the view's height is the sensor width.
		if (orientationMode == SCREEN_ORIENTATION_PORTRAIT) {
			return camerawidth;
		} else {
			return cameraheight;
		}
	}

	/**
	 * getTrueCameraViewWidth - return camera view real width
	 * 
	 * @return camera view real witdh
	 * 
	 **/
	public int getTrueCameraViewWidth() {
		// Counterpart of getTrueCameraViewHeight: in portrait the view's width is the sensor
		// height.
		if (orientationMode == SCREEN_ORIENTATION_PORTRAIT) {
			return cameraheight;
		} else {
			return camerawidth;
		}
	}

	/**
	 * addImageFromData- allow to add data to the library, auto generating
	 * unique ID.
	 * 
	 * @param dataSdPath
	 *            The SD path of the image data
	 * @return unique ID of the added image
	 * @see addImageFromData(String dataSdPath, int id)
	 * @see addImageFromDataThroughUrl(String url)
	 * @see addImageFromDataThroughStream(InputStream in)
	 * 
	 **/
	public synchronized int addImageFromData(String dataSdPath) {
		int id = -1;

		File file = new File(dataSdPath);
		// An auto id is reserved only when the file exists. It is released again if the native add
		// fails, and the method then returns -1.
		if (file.exists()) {
			id = generateAndAddNewId();
			boolean res = addFNImageCore(dataSdPath, id);
			if (!res) {
				removeId(id);
				id = -1;
			}
		}

		return id;
	}

	/**
	 * addImageFromData- allow to add data with given unique ID.
	 * 
	 * @param dataSdPath
	 *            The SD path of the image data
	 * @param id
	 *            The unique Id for the image data
	 * @return true if done successfully
	 * @see addImageFromData(String dataSdPath)
	 * @see addImageFromDataThroughUrl(String url)
	 * @see addImageFromDataThroughStream(InputStream in)
	 * 
	 **/
	public synchronized boolean addImageFromData(String dataSdPath, int id) {
		boolean isImagedataAdded = false;

		if (checkIfIdUnique(id)) {
			File file = new File(dataSdPath);
			if (file.exists()) {
				isImagedataAdded = addFNImageCore(dataSdPath, id);
				if (isImagedataAdded) {
					addId(id);
				}
			}
		}

		return isImagedataAdded;
	}

	/**
	 * addImageFromDataThroughUrl- allow to add image through data URL, auto
	 * generating unique ID.
	 * 
	 * @param url
	 *            The URL of the image data
	 * @return unique ID of the added image
	 * @see addImageFromData(String dataSdPath)
	 * @see addImageFromData(String dataSdPath, int id)
	 * @see addImageFromDataThroughUrl(String url, int id)
	 * @see addImageFromDataThroughStream(InputStream in)
	 * @see addImageFromDataThrougStream(InputStream in, int id)
	 * 
	 **/
	public synchronized int addImageFromDataThroughUrl(String url) {
		int id = -1;

		if (url != null) {
			InputStream in = LoadStreamFromString(url);
			// All data loads share this one file on external storage, and each call overwrites it.
			// The synchronized methods keep loads from one instance from overlapping.
			String filepath = Environment.getExternalStorageDirectory()
					+ File.separator + TEMP_SD_FILE_DATA_NAME;

			boolean succes = BitmapAndDataUtilities.saveDataToSD(in, filepath);

			if (succes) {
				File dataFile = new File(filepath);
				if (dataFile.exists()) {
					id = generateAndAddNewId();
					boolean res = addFNImageCore(filepath, id);
					if (!res) {
						removeId(id);
						id = -1;
					}
				}
			}
		}

		return id;

	}

	/**
	 * addImageFromDataThroughUrl- allow to add image through data URLWith given
	 * unique ID.
	 * 
	 * @param url
	 *            The URL of the image data
	 * @param id
	 *            The unique ID
	 * @return true if done successfully
	 * @see addImageFromData(String dataSdPath)
	 * @see addImageFromData(String dataSdPath, int id)
	 * @see addImageFromDataThroughUrl(String url)
	 * @see addImageFromDataThroughStream(InputStream in)
	 * @see addImageFromDataThrougStream(InputStream in, int id)
	 * 
	 **/
	public synchronized boolean addImageFromDataThroughUrl(String url, int id) {

		boolean isImagedataAdded = false;
		if (url != null) {
			InputStream in = LoadStreamFromString(url);
			String filepath = Environment.getExternalStorageDirectory()
					+ File.separator + TEMP_SD_FILE_DATA_NAME;

			boolean succes = BitmapAndDataUtilities.saveDataToSD(in, filepath);

			if (succes) {
				if (checkIfIdUnique(id)) {
					File dataFile = new File(filepath);
					if (dataFile.exists()) {
						isImagedataAdded = addFNImageCore(filepath, id);
						if (isImagedataAdded) {
							addId(id);
						}
					}
				}
			}
		}

		return isImagedataAdded;
	}

	/**
	 * addImageFromDataThrougStream- allow to add image through input stream,
	 * elt ID auto generating.
	 * 
	 * @param stream
	 *            The input stream
	 * @return unique ID of the added image
	 * @see addImageFromData(String dataSdPath)
	 * @see addImageFromData(String dataSdPath, int id)
	 * @see addImageFromDataThroughUrl(String url)
	 * @see addImageFromDataThroughUrl(String url, int id)
	 * @see addImageFromDataThrougStream(InputStream in, int id)
	 * 
	 **/
	public synchronized int addImageFromDataThrougStream(InputStream stream) {
		int id = -1;

		if (stream != null) {
			String filepath = Environment.getExternalStorageDirectory()
					+ File.separator + TEMP_SD_FILE_DATA_NAME;
			boolean succes = BitmapAndDataUtilities.saveDataToSD(stream,
					filepath);

			if (succes) {
				File dataFile = new File(filepath);
				if (dataFile.exists()) {
					id = generateAndAddNewId();
					boolean res = addFNImageCore(filepath, id);
					if (!res) {
						removeId(id);
						id = -1;
					}
				}
			}
		}

		return id;

	}

	/**
	 * addImageFromDataThrougStream- allow to add image through input stream
	 * with given unique ID.
	 * 
	 * @param stream
	 *            The input stream
	 * @param id
	 *            The unique ID
	 * @return true if done successfully
	 * @see addImageFromData(String dataSdPath)
	 * @see addImageFromData(String dataSdPath, int id)
	 * @see addImageFromDataThroughUrl(String url)
	 * @see addImageFromDataThroughUrl(String url, int id)
	 * @see addImageFromDataThrougStream(InputStream in)
	 * 
	 **/
	public synchronized boolean addImageFromDataThroughStream(
			InputStream stream, int id) {
		boolean isImagedataAdded = false;

		if (stream != null) {
			String filepath = Environment.getExternalStorageDirectory()
					+ File.separator + TEMP_SD_FILE_DATA_NAME;
			boolean succes = BitmapAndDataUtilities.saveDataToSD(stream,
					filepath);
			if (succes) {
				if (checkIfIdUnique(id)) {
					File dataFile = new File(filepath);
					if (dataFile.exists()) {
						isImagedataAdded = addFNImageCore(filepath, id);
						if (isImagedataAdded) {
							addId(id);
						}
					}
				}
			}
		}
		return isImagedataAdded;
	}

	protected native boolean isFNDataArrayEmpty();

	protected native boolean isSFImageArrayEmpty();

	private static native boolean isNeonDevice();

	private native boolean validLib(String pk, String signature);

	private native boolean addImageCore(int[] pixels, int width, int height,
			int id);

	private native boolean addFNImageCore(String dataPath, int id);

	private native boolean removeImageCore(int id);

	private native void emptyImagesCore();

	/**
	 * The array forms return at least four ints with the matched id at index 3. The FN forms
	 * return the id alone, -1 when nothing matched.
	 */
	private native int[] processYUVFrameCore(byte[] yuvData, int width,
			int height);

	private native int[] processRGBFrameCore(int[] rgbData, int width, int height);

	private native int processYUVFNFrameCore(byte[] yuvData, int width,
			int height);

	private native int processRGBFNFrameCore(int[] rgbData, int width,
			int height);

	private native int[] processRGBCropFrameCore(int[] rgbData, int width,
			int height, int left, int top, int right, int bottom);

	private native int[] processYUVCropFrameCore(byte[] yuvData, int width,
			int height, int left, int top, int right, int bottom);

	private native int processRGBFNCropFrameCore(int[] rgbData, int width,
			int height, int left, int top, int right, int bottom);

	private native int processYUVFNCropFrameCore(byte[] yuvData, int width,
			int height, int left, int top, int right, int bottom);

	private native int setQuality(int minQuality);

}
