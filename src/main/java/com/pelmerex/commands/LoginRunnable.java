/*
 * Logs in to the server in one of four modes and stores the resulting token in the SDK
 * configuration. run calls execute, which picks a login method by loginType and then reports
 * success to the listener; failures reach the listener as an Error with code "-1", and only in
 * asynchronous mode. Each login method sends credentials from the selected Configuration, parses
 * the JSON reply into a SimplifiedMessage and checks it. It then writes the token and device id
 * into the config and fills a GeoQAuthenticate that is stored in the config and in this runnable.
 */
package com.pelmerex.commands;

import com.pelmerex.Configuration;
import com.pelmerex.GeoQAuthenticate;
import com.pelmerex.GeoQSDK;
import com.pelmerex.ICallbackListener;
import com.pelmerex.util.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.SimplifiedMessage;

public class LoginRunnable implements Runnable, ILogin {

	/**
	 * Login modes chosen by loginType; any other value makes execute do nothing and call no
	 * listener method.
	 */
	public final static int LOGIN_AS_DEVICE      = 1;
	public final static int LOGIN_AS_USER        = 2;
	public final static int LOGIN_AS_APPLICATION = 3;
	public final static int LOGIN_AS_ANONYMOUS   = 4;
	
	private int loginType = LOGIN_AS_DEVICE;
	private ICallbackListener listener = null;
	/**
	 * Name of the configuration to use; null selects the SDK's default configuration in every
	 * method here.
	 */
	private String connectionName = null;
	private Gson gson = null;

	/**
	 * The GeoQAuthenticate this runnable made; a later login renews its token, so a service holding
	 * it retries with the new one.
	 */
	private GeoQAuthenticate auth = null;

	/**
	 * Uses the default configuration, since connectionName stays null.
	 */
	public LoginRunnable(int loginType, ICallbackListener listener) {
		super();
		this.loginType = loginType;
		this.listener = listener;
		this.gson = new Gson();
	}
	
	public LoginRunnable(String connectionName, int loginType, ICallbackListener listener) {
		super();
		this.connectionName = connectionName;
		this.loginType = loginType;
		this.listener = listener;
		this.gson = new Gson();
	}
	
	@Override
	public void run() {
		try {
			execute();
		} catch (Exception e) {
			Configuration config = null;
			
			if (connectionName != null) {
				config = GeoQSDK.getInstance().getConfig(connectionName);
			} else {
				config = GeoQSDK.getInstance().getConfig();
			}

			// In synchronous mode the exception is swallowed here, so the listener gets neither
			// onSuccess nor onError.
			if (config.isAsynchronousMode()) {
				// The message is that of the caught exception, which may be null.
				com.pelmerex.Error error = new com.pelmerex.Error("-1",e.getMessage());
				listener.onError(error);
			}
		}
	}

	/**
	 * Runs the login on the calling thread and then calls listener.onSuccess with null; unlike
	 * run, it lets exceptions propagate to the caller.
	 */
	public void execute() throws Exception {
		
		switch (this.loginType) {
		case LOGIN_AS_DEVICE:
			loginAsDevice();
			listener.onSuccess(null);
			break;
		case LOGIN_AS_USER:
			loginAsUser();
			listener.onSuccess(null);
			break;
		case LOGIN_AS_APPLICATION:
			loginAsApplication();
			listener.onSuccess(null);
			break;
		case LOGIN_AS_ANONYMOUS:
			loginAsAnonymous();
			listener.onSuccess(null);
			break;
		// Unknown login types end here without any callback.
		default:
			break;
		}
	}

	@Override
	public void loginAsApplication() throws Exception {
		
		Configuration config = null;
		
		if (connectionName != null) {
			config = GeoQSDK.getInstance().getConfig(connectionName);
		} else {
			config = GeoQSDK.getInstance().getConfig();
		}
		
		// The path is appended directly, so the base URL must end with a separator; for example a
		// base ending in "api/" gives "api/json/auth".
		String url = config.getBaseURL() + "json/auth";
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

		// Application login sends api, apikey and secretkey as form pairs.
		pairs.add(new BasicNameValuePair("api", config.getApi()));
		pairs.add(new BasicNameValuePair("apikey", config.getApikey()));
		pairs.add(new BasicNameValuePair("secretkey", config.getSecretkey()));

		InputStream source = Utility.getInstance().retrievePostStream(url, "", false, null, null, pairs);
		// The whole response is buffered into a string before parsing.
		String response = readFullyAsString(source, "UTF-8");
		
		try {
			SimplifiedMessage message;
			
			try {
				// Gson returns null for an empty body, and the null check below turns that into
				// "Connection error".
				message = gson.fromJson(response, SimplifiedMessage.class);
			} catch (JsonParseException e){
				// Parse errors are rethrown unchanged, so run reports the Gson message.
				throw e;
			}
			
			if (message == null) {
				throw new Exception("Connection error");
			}
			
			// Any reply other than OK becomes an exception whose text is the server's message
			// code, a colon and its message.
			if (!message.getResponse().equals("OK")) {
				throw new Exception(message.getMessageCode() + ": " + message.getMessage());
			}
			
			String token = message.getAuthenticate().getToken();
			
			// An OK reply without a non-empty token is still treated as a failure.
			if (token == null || token.length() <= 0) {
				throw new Exception("Connection error");
			}
			
			config.setToken(token);
			// The reply's resource id is stored as the device id in every login mode.
			config.setDeviceId(message.getAuthenticate().getResourceId());
			
			// The first success builds a GeoQAuthenticate for the config's environment at
			// GeoQSDK.VERSION_1_0; later successes update that same instance in place.
			GeoQAuthenticate auth = this.auth != null ? this.auth : new GeoQAuthenticate(config.getEnvironment(), GeoQSDK.VERSION_1_0);
			auth.setApi(config.getApi());
			auth.setApikey(config.getApikey());
			auth.setDefaultSerializerClass(message.getAuthenticate().getSerializerClass());
			auth.setToken(token);
			auth.setSecretKey(config.getSecretkey());
			auth.setUserType(GeoQAuthenticate.APPLICATION_USER_AUTH);
			// Gives the auth object this runnable, whose login methods update it again when
			// called.
			auth.setLogin(this);
			
			config.setAuth(auth);
			this.auth = auth;
		} catch (Exception exc) {
			// Errors propagate unchanged once the finally block has closed the stream.
			throw exc;
		} finally {
			try {
				// Close failures are ignored, so they cannot replace the login result or its
				// exception.
				source.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void loginAsUser() throws Exception {

		Configuration config = null;
		
		if (connectionName != null) {
			config = GeoQSDK.getInstance().getConfig(connectionName);
		} else {
			config = GeoQSDK.getInstance().getConfig();
		}
		
		// User login posts the configured user name and password instead of the secret key.
		String url = config.getBaseURL() + "json/auth/user";
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

		pairs.add(new BasicNameValuePair("api", config.getApi()));
		pairs.add(new BasicNameValuePair("apikey", config.getApikey()));
		pairs.add(new BasicNameValuePair("user", config.getUser()));
		pairs.add(new BasicNameValuePair("password", config.getPassword()));

		InputStream source = Utility.getInstance().retrievePostStream(url, "", false, null, null, pairs);
		String response = readFullyAsString(source, "UTF-8");
		
		try {
			SimplifiedMessage message;
			
			try {
				message = gson.fromJson(response, SimplifiedMessage.class);
			} catch (JsonParseException e){
				throw e;
			}
			
			if (message == null) {
				throw new Exception("Connection error");
			}
			
			if (!message.getResponse().equals("OK")) {
				throw new Exception(message.getMessageCode() + ": " + message.getMessage());
			}
			
			String token = message.getAuthenticate().getToken();
			
			if (token == null || token.length() <= 0) {
				throw new Exception("Connection error");
			}
			
			config.setToken(token);
			config.setDeviceId(message.getAuthenticate().getResourceId());
			
			GeoQAuthenticate auth = this.auth != null ? this.auth : new GeoQAuthenticate(config.getEnvironment(), GeoQSDK.VERSION_1_0);
			auth.setApi(config.getApi());
			auth.setApikey(config.getApikey());
			auth.setDefaultSerializerClass(message.getAuthenticate().getSerializerClass());
			auth.setToken(token);
			// The credentials are copied into the auth object; application login copies the secret
			// key in their place.
			auth.setUser(config.getUser());
			auth.setPassword(config.getPassword());
			auth.setUserType(GeoQAuthenticate.REGISTERED_USER_AUTH);
			auth.setLogin(this);
			
			config.setAuth(auth);
			this.auth = auth;
		} catch (Exception exc) {
			throw exc;
		} finally {
			try {
				source.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void loginAsDevice() throws Exception {

		Configuration config = null;
		
		if (connectionName != null) {
			config = GeoQSDK.getInstance().getConfig(connectionName);
		} else {
			config = GeoQSDK.getInstance().getConfig();
		}
		
		// Device login posts to the same path as user login, but sends the stored refresh token
		// instead of the user name and password.
		String url = config.getBaseURL() + "json/auth/user";
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

		pairs.add(new BasicNameValuePair("api", config.getApi()));
		pairs.add(new BasicNameValuePair("apikey", config.getApikey()));
		pairs.add(new BasicNameValuePair("refreshToken", config.getRefreshToken()));

		InputStream source = Utility.getInstance().retrievePostStream(url, "", false, null, null, pairs);
		String response = readFullyAsString(source, "UTF-8");
		
		try {
			SimplifiedMessage message;
			
			try {
				message = gson.fromJson(response, SimplifiedMessage.class);
			} catch (JsonParseException e){
				throw e;
			}
			
			if (message == null) {
				throw new Exception("Connection error");
			}
			
			if (!message.getResponse().equals("OK")) {
				throw new Exception(message.getMessageCode() + ": " + message.getMessage());
			}
			
			String token = message.getAuthenticate().getToken();
			
			if (token== null || token.length() <= 0) {
				throw new Exception("Connection error");
			}
			
			config.setToken(token);
			config.setDeviceId(message.getAuthenticate().getResourceId());
			
			GeoQAuthenticate auth = this.auth != null ? this.auth : new GeoQAuthenticate(config.getEnvironment(), GeoQSDK.VERSION_1_0);
			auth.setApi(config.getApi());
			auth.setApikey(config.getApikey());
			auth.setDefaultSerializerClass(message.getAuthenticate().getSerializerClass());
			auth.setToken(token);
			// Device login copies no credentials into the auth object beyond api and apikey.
			auth.setUserType(GeoQAuthenticate.REGISTERED_MOBILE_AUTH);
			auth.setLogin(this);
			
			config.setAuth(auth);
			this.auth = auth;
		} catch (Exception exc) {
			throw exc;
		} finally {
			try {
				source.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void loginAsAnonymous() throws Exception {
		
		Configuration config = null;
		
		if (connectionName != null) {
			config = GeoQSDK.getInstance().getConfig(connectionName);
		} else {
			config = GeoQSDK.getInstance().getConfig();
		}
		
		String url = config.getBaseURL() + "json/auth/user";
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

		pairs.add(new BasicNameValuePair("api", config.getApi()));
		pairs.add(new BasicNameValuePair("apikey", config.getApikey()));

		// Anonymous login is the only mode that uses a GET request, and it sends just api and
		// apikey.
		InputStream source = Utility.getInstance().retrieveGetStream(url, "", false, null, null, pairs);
		String response = readFullyAsString(source, "UTF-8");
		
		try {
			SimplifiedMessage message;
			
			try {
				message = gson.fromJson(response, SimplifiedMessage.class);
			} catch (JsonParseException e){
				throw e;
			}
			
			if (message == null) {
				throw new Exception("Connection error");
			}
			
			if (!message.getResponse().equals("OK")) {
				throw new Exception(message.getMessageCode() + ": " + message.getMessage());
			}
			
			String token = message.getAuthenticate().getToken();
			
			if (token == null || token.length() <= 0) {
				throw new Exception("Connection error");
			}
			
			config.setToken(token);
			config.setDeviceId(message.getAuthenticate().getResourceId());
			
			GeoQAuthenticate auth = this.auth != null ? this.auth : new GeoQAuthenticate(config.getEnvironment(), GeoQSDK.VERSION_1_0);
			auth.setApi(config.getApi());
			auth.setApikey(config.getApikey());
			auth.setDefaultSerializerClass(message.getAuthenticate().getSerializerClass());
			auth.setToken(token);
			auth.setUserType(GeoQAuthenticate.ANONYMOUS_AUTH);
			auth.setLogin(this);
			
			config.setAuth(auth);
			this.auth = auth;
		} catch (Exception exc) {
			throw exc;
		} finally {
			try {
				source.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Lee completamente el Stream de entrada como String
	 * @param inputStream
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public String readFullyAsString(InputStream inputStream, String encoding) throws IOException {
		// Decodes the buffered bytes with the named charset; the login methods pass UTF-8.
		return readFully(inputStream).toString(encoding);
	}

	/**
	 * Lee completamente el Stream de entrada como arrays de bytes
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public byte[] readFullyAsBytes(InputStream inputStream) throws IOException {
		// Uses the same buffering as readFullyAsString but returns the raw bytes.
		return readFully(inputStream).toByteArray();
	}

	/**
	 * Lee un stream completamente
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	private ByteArrayOutputStream readFully(InputStream inputStream) throws IOException {
		// The stream is read until read returns -1 and is not closed here; callers close it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The stream is read in 1024-byte chunks; a 2500-byte reply takes reads of 1024, 1024 and
		// 452 bytes, each copied only up to its length.
		byte[] buffer = new byte[1024];
		int length = 0;
		while ((length = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, length);
		}
		return baos;
	}
}
