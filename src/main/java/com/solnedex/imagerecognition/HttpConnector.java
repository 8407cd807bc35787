/*
 * Runs a single HTTP GET through the Apache client, with a 4.9 second connect timeout and a 7
 * second read timeout, and returns the response or null.
 */
package com.solnedex.imagerecognition;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class HttpConnector {

	Context	mContext;
	HttpClient	client;


	public HttpConnector(Context context) {
		mContext = context;
	}


	/**
	 * Creates a new client on each call and replaces the client field. Protocol and I/O failures
	 * are logged and produce a null return, so callers must check for null before reading the
	 * response.
	 */
	public HttpResponse StartHttpGETConnection(URI url) {


		client = new DefaultHttpClient();
		HttpGet request = new HttpGet();

		HttpParams httpParameters = client.getParams();

		HttpConnectionParams
		.setConnectionTimeout(httpParameters,4900);

		HttpConnectionParams
		.setSoTimeout(httpParameters,7000);

		request.setURI(url);
		HttpResponse response = null;

		try {

			response = client.execute(request);

		} catch (ClientProtocolException e) {

			Log.e("Elipse", "error :" + e.getMessage());

		} catch (IOException e) {

			Log.e("Elipse", "error :" + e.getMessage());

		}

		return response;

	}
}
