/*
 * Builds the query string for a statistics GET request. The constructor appends the app key and
 * product id, and prepareInfo then appends the package name, a device identifier, the model, the
 * OS release, the whole-hour GMT offset and a seconds timestamp. Each step extends the same url
 * field, so parameters pile up in call order.
 */
package com.solnedex.imagerecognition;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

class GeneralUtilities {
	Context	context;
			
	String	url							= "https://ws-stats.example/stats/api/v1/execution?";
	final String	username			        = "YOUR_USERNAME";
	final String	password			        = "YOUR_PASSWORD";

	public GeneralUtilities(Context ctx, String appKey, String productId) throws UnsupportedEncodingException {

		// The key is URL-encoded, but productId is appended as given, so it must already be safe
		// to put in a query.
		url += "txt_app_key=" + URLEncoder.encode(appKey, "UTF-8");		
		url += "&id_product=" + productId;
		context = ctx;
	}


	public boolean confirmDevice() throws UnsupportedEncodingException {
		return true;
	}


	/**
	 * Reads the stream line by line with the platform default charset and ends every line, the
	 * last included, with "\n". On an IOException it returns what was read before the failure, and
	 * the finally block closes the stream either way.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	private void prepareInfo() throws UnsupportedEncodingException {
		String urls = url;

		//application name
		String packagename = context.getApplicationContext().getPackageName();
		urls+="&txt_app_name="+packagename;		

		//device id
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mPhoneNumber = mTelephonyMgr.getDeviceId();
		// A non-null serial replaces the telephony id and gets the prefix SER. ANDROID_ID, with
		// the prefix ANDID, is used only when both are null.
		String ser = Build.SERIAL;
		if (ser!=null) {
			mPhoneNumber = "SER" + ser;
		}
		if (mPhoneNumber == null) {
			String androidId = "ANDID" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			mPhoneNumber = androidId; 
		}		
		urls+="&txt_device_id="+ mPhoneNumber;		

		String eslinfo = "";
		
		//device model
		String deviceModel = Build.MODEL;
		deviceModel = deviceModel.replace(" ", "");
		eslinfo += "&txt_device_info=model:"+deviceModel;		
		
		//OS version
		String ver = "Android" + android.os.Build.VERSION.RELEASE;
		eslinfo+= "/so:"+ver;
		
		//Time zone
		Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar cal = Calendar.getInstance();
		TimeZone tz1 = cal.getTimeZone();
		TimeZone tz2 = cal2.getTimeZone();
		// GMT's raw offset is 0, so this is the local raw offset in whole hours, without daylight
		// saving, truncated. For +5:30, 19800000/3600000 = 5 gives "GMT+5". For -5:00 the minus
		// sign from valueOf gives "GMT-5", and an offset of 0 gives "GMT0".
		int offset = (tz1.getRawOffset() - tz2.getRawOffset())/(3600000);
		if (offset>0){
			eslinfo += "/zone:GMT+"+String.valueOf(offset);		
		}
		else {
			eslinfo += "/zone:GMT"+String.valueOf(offset);					
		}		
		
		//time
		long tstamp = cal.getTimeInMillis()/1000;
		eslinfo+= "/tstamp:"+String.valueOf(tstamp);
		
		
		
		// The field is overwritten with the extended string, so a second call appends a second
		// copy of these parameters.
		url = urls + eslinfo;	
	}
}
