/*
 * Shows the camera preview on a SurfaceView and passes preview frames to the matcher's
 * processFrame. The surface callbacks control the camera's lifetime. surfaceCreated opens camera 0
 * and attaches the holder. surfaceChanged sets orientation, focus mode and preview size, then
 * starts the preview with this view as the frame callback. surfaceDestroyed detaches the callback,
 * stops the preview and releases the camera.
 */
package com.solnedex.imagerecognition;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class ImageRecognitionCamera extends SurfaceView implements SurfaceHolder.Callback,Camera.PreviewCallback,Camera.AutoFocusCallback {
	public static int SCREEN_ORIENTATION_PORTRAIT = 0;
	public static int SCREEN_ORIENTATION_LANDSCAPE = 1;
	
	private  Camera camera;
	private  SurfaceHolder holder;
	private  boolean isFirst = false;
	boolean isPreviewRunning;	
	int camWidth = 0;
	int camHeight = 0;
	private ARmatcher recognizer = null;
	private boolean isAutoFocusON = true;
	private int orientationMode;

	@SuppressWarnings("deprecation")
	public ImageRecognitionCamera(Context context, int orientationMode, int widht, int height, ARmatcher matcher, boolean auto_focus) {
		super(context);	
		isAutoFocusON = auto_focus;
		recognizer = matcher;
		camWidth = widht;
		camHeight = height;
		this.orientationMode = orientationMode;
		try
		{
			// Install a SurfaceHolder.Callback so we get notified when the 
			// underlying surface is created and destroyed.
			holder = getHolder();
			holder.addCallback(this);
			// Older Android versions require the push-buffer type to show a camera preview; newer
			// versions ignore it.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}catch (Exception e) {
		}

	}

	public void surfaceCreated(SurfaceHolder holder) {
		try
		{						
			// A camera left open from an earlier surface is released first, because Camera.open
			// fails while the device is still held.
			if (camera!=null)
			{
				try
				{
					camera.stopPreview();
				}
				catch (Exception e) {
				}
				try
				{
					camera.release();
				}
				catch (Exception e) {
				}						
				camera=null;
			}
			camera = Camera.open(0);	
			camera.setPreviewDisplay(holder);		

		}
		catch (Exception e) { 
			// On failure the camera is released and set to null. surfaceChanged then fails inside
			// its own catch, and no preview starts.
			try
			{
				if (camera!=null)
				{
					try
					{
						camera.stopPreview();
					}
					catch (Exception e1) {
					}
					try
					{
						camera.release();
					}
					catch (Exception e1) {
					}						
					camera=null;
				}
			}
			catch (Exception e1) { 
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		try
		{
			if (camera!=null)
			{
				try
				{
					if (isAutoFocusON)
						camera.autoFocus(null);    
					// The preview callback is cleared before stopPreview, so no frame reaches the
					// matcher once the camera is released.
					camera.setPreviewCallback(null);
					camera.stopPreview();
				}
				catch (Exception e) {
				}

				try
				{
					camera.release();
				}
				catch (Exception e) {
				}			
				camera=null;
			}
		}catch (Exception ex) {ex.printStackTrace();}
	}


	public void onAutoFocus(boolean success, Camera camera) {



	}


	public void onPreviewFrame(byte[] data, Camera camera) {	



		// isFirst starts false, so frames are skipped only after something sets it. One frame is
		// then dropped and the flag is cleared.
		if (isFirst) {
			isFirst=false;
		}
		else
		{
			camera.setPreviewCallback(this);
			recognizer.processFrame(data, camWidth, camHeight);			
		}
	}


	@SuppressWarnings("deprecation")
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		try
		{		

			// Preview settings such as the preview size can only be changed while the preview is
			// stopped.
			if (isPreviewRunning) {
				camera.stopPreview();
			}
			if (orientationMode==SCREEN_ORIENTATION_PORTRAIT){
				camera.setDisplayOrientation(90);
			}
			else
				if (orientationMode==SCREEN_ORIENTATION_LANDSCAPE){
					camera.setDisplayOrientation(0);
				}


			Camera.Parameters p = camera.getParameters();          

			if (isAutoFocusON){   
				if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))  
				{  					
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);  
				}  
				else
				{
					// Without continuous-video focus, auto focus stays off for the rest of this
					// view's life, so neither this method nor surfaceDestroyed calls autoFocus.
					isAutoFocusON=false;

				}
			}
			p.setPreviewSize(camWidth, camHeight);			
			// setParameters throws for an unsupported preview size. The catch below then leaves
			// the preview unstarted and isPreviewRunning unchanged.
			camera.setParameters(p);				

			camera.setPreviewDisplay(holder);
			camera.startPreview();
			camera.setPreviewCallback(this);
			if (isAutoFocusON){        
				camera.autoFocus(this); 
			}
			this.isPreviewRunning = true;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}		

	}


}
