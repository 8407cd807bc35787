/*
 * Decodes 1D, QR and Data Matrix codes with ZXing. Decoding runs either on demand from YUV frames
 * and int pixel arrays, or continuously from the matcher's own camera view. In camera mode, start
 * launches a thread that asks QRCameraCaptureView for preview frames addressed to
 * FrameReturnHandler. Each delivered frame goes through startDecodingProcces, which decodes the
 * whole frame or every registered ROI, posts the ROI list once to resultCallbackHandler and stops
 * the loop. FrameReturnHandler, PreviewFrameHandler and resultCallbackHandler are static, so all
 * instances share whichever were set last.
 */
package com.solnedex.imagerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

class QRCodeMatcher {

	private static final String TAG = "SOLNEDEX";	
	private QRCameraCaptureView cameraCaptureView = null;


	private boolean autoFocusReadyflag = true;
	private boolean isMatchingInProgress = true;
	/**
	 * Only the first pass after construction delays its frame request by 400 ms through
	 * PreviewFrameHandler. Nothing sets the flag back, so later start calls request frames
	 * directly.
	 */
	private boolean firstRunFlag = true;


	private static Handler FrameReturnHandler = null;
	private static Handler PreviewFrameHandler;

	private MultiFormatReader multiFormatReader;
	private Map<DecodeHintType, Object> hints;
	private Collection<BarcodeFormat> decodeFormats;
	private String characterSet;
	private static final int AUTO_FOCUS = 1;
	private static final int PREVIEW_FRAME = 2;
	private int ScreenHeight;
	private int ScreenWidth;
	private Thread runnerThread;
	private Context mContext;
	private RectHelper rectHelper;
	private static Handler resultCallbackHandler = null;
	private Handler AutoFocusHandler;
	private boolean isFirstMatch = false;
	private boolean isResultSent = false;
	/**
	 * Time of the first newly decoded custom ROI. While it is 0, no custom result is sent.
	 */
	private long firstMatchMillis =0;
	private boolean isCustomRois = false;
	
	/**
	 * Milliseconds after the first custom ROI match at which the result is sent, even if some ROIs
	 * are still undecoded.
	 */
	public static int CUSTOM_REGIONS_SCAN_TIMEOUT = 8000;
	
	/**
	 * Number of custom ROIs still without a result. start resets it to the list size, and it drops
	 * by one when an ROI decodes for the first time.
	 */
	private int numScansLeft;
	private ArrayList<ROI> multipleRoisArray = new ArrayList<ROI>();
	private ArrayList<ROI> singleRoiArray = new ArrayList<ROI>();
	private FrameLayout parentLayout;
	

	
	/**
	 * new Handler() binds each handler to the calling thread's Looper, so the matcher must be
	 * built on a thread that has one.
	 */
	public QRCodeMatcher(Context context, boolean inner_camera, int wantedHeight, int wantedWidth, String api_key){		

		mContext = context;
		this. ScreenHeight = wantedHeight;
		this.ScreenWidth = wantedWidth;
		rectHelper = new RectHelper();
		if (inner_camera){
			cameraCaptureView = new QRCameraCaptureView(context, rectHelper);
			parentLayout = new FrameLayout(context);
			ViewGroup.LayoutParams  params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			parentLayout.setLayoutParams(params);
			parentLayout.addView(cameraCaptureView);
		}				

		else			
			rectHelper.setScreenResolution(ScreenHeight, ScreenWidth);

		// Replaces the wanted width and height with the display's pixel size, so boundary checks
		// use the real screen. In the non-camera case, RectHelper has already received the wanted
		// values.
		FindScreenDimensions();

		initReadFormats();
		initHandlers();		
	}


	protected FrameLayout getviewInstance(){
		return parentLayout;
	}


	protected void setResultCallback(Handler resultHandler){
		// The handler is stored in a static field, so the one set last on any instance receives
		// results from all of them.
		QRCodeMatcher.resultCallbackHandler = resultHandler;	
	}


	protected ArrayList<ROI> getRoiResultArray(){

		if (isCustomRois)
			return multipleRoisArray;

		else return singleRoiArray;
	}


	/**
	 * Accepts a custom ROI that is at least 100 px in each dimension, lies inside the screen and
	 * overlaps no stored ROI; the first accepted ROI skips the overlap test. Rect.intersects
	 * treats shared edges as no overlap. With (0,0,200,200) stored, (200,0,400,200) is accepted
	 * and (150,150,350,350) is rejected.
	 */
	protected boolean addRoi(ROI customROI){
		boolean isAdded = false;


		if ((customROI.scanRectangle.height()<100) || ((customROI.scanRectangle.width()<100)))
			return isAdded;

		if (!checkIfScanRegionInScreenBoundaries(customROI.scanRectangle))
			return isAdded;		


		if (!multipleRoisArray.isEmpty()){
			for (int i =0;i<multipleRoisArray.size();i++){
				isAdded = true;
				if (Rect.intersects(multipleRoisArray.get(i).scanRectangle, customROI.scanRectangle)){
					isAdded = false;
					break;
				}
			}
		}
		else {
			// isCustomRois stays false here; start sets it whenever the list is non-empty.
			multipleRoisArray.add(customROI);
			return true;			
		}
		if (!isAdded && multipleRoisArray.isEmpty()){			
			validateScanRegion(customROI.scanRectangle);
			isAdded = true;
		}
		if (isAdded){
			multipleRoisArray.add(customROI);
			isCustomRois = true;
		}

		return isAdded;
	}


	protected void stop(){
		isMatchingInProgress = false;
	}


	/**
	 * Does nothing without the built-in camera view. Custom mode clears earlier ROI results and
	 * resets the timer and counter; single mode empties the previous single result.
	 */
	protected void start(){

		if (cameraCaptureView!=null){

			if (!multipleRoisArray.isEmpty()){
				isCustomRois = true;
				isFirstMatch = false;
				firstMatchMillis = 0;
				for (ROI roi : multipleRoisArray)
					roi.foundResult = null;
				numScansLeft = multipleRoisArray.size();
			}

			else {
				isCustomRois = false;
				singleRoiArray.clear();	
			}

			isMatchingInProgress = true;
			isResultSent = false;
			runnerThread = new Thread(new Runnable(){

				@Override
				public void run() {
					while (isMatchingInProgress)
					{
						// The flag is cleared after posting, so auto focus is requested only once
						// until FrameReturnHandler receives AUTO_FOCUS and sets the flag again.
						if (isAutoFocusReady()){

							AutoFocusHandler.sendEmptyMessageDelayed(0,300);
							autoFocusReadyflag = false;								
						}								

						if (firstRunFlag){
							PreviewFrameHandler.sendEmptyMessageDelayed(0,400);
							firstRunFlag = false;								
						}
						else {
							cameraCaptureView.requestPreviewFrame(FrameReturnHandler, PREVIEW_FRAME);							
						}																		
					}						
				}

			});
			runnerThread.start();		
		}
	}

	protected boolean checkIfScanRegionInScreenBoundaries(Rect scanRect){
		Rect screenRectangle = new Rect(0,0,ScreenWidth,ScreenHeight);		

		return screenRectangle.contains(scanRect) ? true : false;		


	}

	/**
	 * Changes scanRect in place and assigns only top and left; bottom and right keep their values.
	 * For top -50 and bottom 150, the result has top 0 and a height of 150.
	 */
	protected void validateScanRegion(Rect scanRect){			


		if (scanRect.top<0)
			scanRect.top = 0;
		else
			if (scanRect.top + scanRect.height() > ScreenHeight)
				scanRect.top = ScreenHeight - scanRect.height();

		if (scanRect.left<0)		
			scanRect.left = 0;
		else
			if (scanRect.left + scanRect.width() > ScreenWidth)
				scanRect.left = ScreenWidth - scanRect.width();


	}

	private void FindScreenDimensions(){

		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displaymetrics);

		ScreenHeight = displaymetrics.heightPixels;
		ScreenWidth  = displaymetrics.widthPixels;				
	}

	protected boolean isAutoFocusReady(){
		return autoFocusReadyflag;
	}

	protected void initHandlers(){



		// AUTO_FOCUS turns auto-focus requests back on. PREVIEW_FRAME carries the frame bytes in
		// obj and its width and height in arg1 and arg2. Messages with a null frame are dropped.
		FrameReturnHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);				

				if (msg.what==AUTO_FOCUS)
					autoFocusReadyflag = true;
				else
					if (msg.what==PREVIEW_FRAME) {							

						byte[] b = (byte[]) msg.obj;
						if (b!=null)
							startDecodingProcces(b, msg.arg1, msg.arg2);								

					}					
			}
		};
		if (cameraCaptureView!=null){
			AutoFocusHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) {

					super.handleMessage(msg);					
				}
			};

			PreviewFrameHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) {

					super.handleMessage(msg);
					cameraCaptureView.requestPreviewFrame(FrameReturnHandler, PREVIEW_FRAME);
				}
			};
		}
	}



	/**
	 * Single mode sends a result as soon as a frame decodes. Custom mode sends once all ROIs have
	 * results, or once 8000 ms have passed since the first match. For example, with three ROIs
	 * matched at 1 s and 3 s and the third never matched, the first frame after 9 s that decodes
	 * anything sends the list with the third result null. The check runs only on frames where
	 * something decoded.
	 */
	protected void startDecodingProcces(byte[] data,int width, int height){

		ArrayList<ROI> list  = decodeInnerCameraFrame(data, width, height);

		if (!list.isEmpty()){	
			if (!isCustomRois){
				if (((!isResultSent) && (!singleRoiArray.isEmpty())) && (resultCallbackHandler!=null))	{

					Message resultMsg = new Message();
					resultMsg.obj = singleRoiArray;
					resultCallbackHandler.sendMessage(resultMsg);
					// Clearing the flag ends the runner loop. isResultSent blocks a second send
					// from frames already queued.
					isMatchingInProgress = false;
					isResultSent = true;
				}
			}
			else{ 
				if ((!isResultSent) && 
						(firstMatchMillis > 0) && 
								((System.currentTimeMillis() - firstMatchMillis>CUSTOM_REGIONS_SCAN_TIMEOUT) 
								|| (numScansLeft==0)) && (resultCallbackHandler!=null)){

					Message resultMsg = new Message();
					resultMsg.obj = multipleRoisArray;
					resultCallbackHandler.sendMessage(resultMsg);
					isMatchingInProgress = false;
					isResultSent = true;
				}
			}
		}	
	}



	protected ArrayList<ROI> decodeInnerCameraFrame(byte[] frame, int Width, int Height){			

		ArrayList<ROI> foundList = new ArrayList<ROI>();

		// Single mode decodes the whole frame. On success, singleRoiArray is reduced to one ROI
		// whose rectangle is RectHelper's framingRectInPreview.
		if (!isCustomRois){
			ROI scan = new ROI();				
			Result rawResult = decode(frame, Width, Height, null);	

			if (rawResult!=null){
				singleRoiArray.clear();
				scan.scanRectangle = rectHelper.framingRectInPreview;
				scan.foundResult = rawResult.getText();
				foundList.add(scan);
				singleRoiArray.add(scan);

			}
		} 		

		else  
			for (int i = 0;i<multipleRoisArray.size();i++){

				// Every hit is added to the returned list, even for ROIs found before. The stored
				// ROI keeps its first text, so numScansLeft drops only once per ROI, and the timer
				// starts on the first new hit.
				Result rawResult = decode(frame, Width, Height, multipleRoisArray.get(i));

				if (rawResult!=null){
					ROI scan = new ROI();
					scan.scanRectangle =  multipleRoisArray.get(i).scanRectangle;
					scan.foundResult = rawResult.getText();
					foundList.add(scan);

					if (multipleRoisArray.get(i).foundResult==null){						
						if (!isFirstMatch){
							isFirstMatch = true;
							firstMatchMillis = System.currentTimeMillis();
						}							
						multipleRoisArray.get(i).foundResult = rawResult.getText();
						numScansLeft--;
					}
				}
			}	
		
	return foundList;
	}




	private void initReadFormats(){				

		multiFormatReader = new MultiFormatReader();
		hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
				

		// decodeFormats is null on first use, so the reader is limited to the 1D, QR and Data
		// Matrix sets. The character-set hint is added only when characterSet is non-null.
		if (decodeFormats == null || decodeFormats.isEmpty()) {

			decodeFormats = EnumSet.noneOf(BarcodeFormat.class);

			decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
			decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
			decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);



		}

		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);		

		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}

		multiFormatReader.setHints(hints);		

	}


	/**
	 * A null ROI means the whole frame: ROI(0,0,width,height) spans (0,0) to (width,height). A
	 * null source or a ReaderException gives null. reset in the finally block clears the reader's
	 * state before the next frame.
	 */
	private Result decode(byte[] data, int width, int height, ROI currentROI) {

		PlanarYUVLuminanceSource source;	
		Result rawResult = null;

		if (currentROI==null){

			ROI scanROI = new ROI(0,0,width,height);			
			source = rectHelper.buildLuminanceSource(data, width,height,scanROI);
		}
		else {

			source = rectHelper.buildLuminanceSource(data, width,height,currentROI);
		}

		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));			

			try {			

				rawResult = multiFormatReader.decodeWithState(bitmap);				

			} catch (ReaderException re) {				
				// nothing found in this frame
			} finally {
				multiFormatReader.reset();
			}
		}

		return rawResult;
	}		


	private Result decode(int[] data, int bmpWidth, int bmpHeight) {

		RGBLuminanceSource source;	
		Result rawResult = null;
		source = rectHelper.buildRGBLuminanceSource(data, bmpWidth,bmpHeight);

		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));			

			try {			

				rawResult = multiFormatReader.decodeWithState(bitmap);				

			} catch (ReaderException re) {				
				// nothing found in this image
			} finally {
				multiFormatReader.reset();
			}
		}

		return rawResult;
	}

	
	/**
	 * Decodes a whole YUV frame synchronously, independent of start and the runner thread, and
	 * returns the text or null.
	 */
	protected String processFrame(byte[] frame, int Width, int Height){					
				
		String result = null;				
		Result rawResult = decode(frame, Width, Height, null);				

		if (rawResult!=null){
						
			result = rawResult.getText();
		}

		return result;

	}
	
	protected String processCropFrame(byte[] frame, int Width, int Height, ROI cropRectangle){					
		
		String result = null;				
		Result rawResult = decode(frame, Width, Height, cropRectangle);				

		if (rawResult!=null){
			
			result = rawResult.getText();
		}

		return result;

	}


	protected String processFrame(int[] pixels,int bmpWidth, int bmpHeight) {						

		String result = null;						
		Result rawResult = decode(pixels, bmpWidth, bmpHeight);				
		if (rawResult!=null){
			
			result = rawResult.getText();
		}

		return result;
	}

	protected String processCropFrame(int[] pixels,int bmpWidth, int bmpHeight, ROI scanRoi) {						

		String result = null;		
		Rect cropRectangle = scanRoi.scanRectangle;				
		Rect pic = new Rect(0,0,bmpWidth, bmpHeight);
		
		// A crop that reaches outside the image returns null before any bitmap is created.
		if (!pic.contains(cropRectangle)) {
			return result;
		}
		// pixels must hold at least bmpWidth * bmpHeight values. RGB_565 drops alpha and some
		// colour precision before decoding.
		Bitmap bmp = Bitmap.createBitmap(pixels, bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
			    
		Bitmap croppedBitmap = Bitmap.createBitmap(bmp, cropRectangle.left , cropRectangle.top, cropRectangle.width(), cropRectangle.height());
		
		// A full-size crop is bmp itself.
		if (croppedBitmap != bmp) {
			bmp.recycle();
		}
		
		int imageWidth = croppedBitmap.getWidth();
		int imageHeight = croppedBitmap.getHeight();
		int[] newPixels = new int[imageWidth * imageHeight];
		
		croppedBitmap.getPixels(newPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		// Both bitmaps are recycled once their pixels are copied out, which frees their native
		// memory before decoding.
		croppedBitmap.recycle();
		
		Result rawResult = decode(newPixels, imageWidth, imageHeight);
		
		if (rawResult!=null){
			
			result = rawResult.getText();
		}
		
		return result;
	}
}
