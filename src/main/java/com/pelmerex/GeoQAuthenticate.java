/*
 * Keeps the authentication session for a versioned service URL and performs four kinds of login
 * against its JSON auth endpoints. Each login sends its parameters through the Utility singleton
 * and parses the reply with Gson into a SimplifiedMessage. Only a reply of "OK" that carries a
 * non-empty token updates the shared fields: the token, the serializer class and its backup copy,
 * the credentials used and the user type. Any other outcome is only logged. In that case the
 * fields keep the values of the last successful login. Other SDK code reads the session back
 * through the getters.
 */
package com.pelmerex;

import android.util.Log;

import com.pelmerex.commands.ILogin;
import com.pelmerex.util.Utility;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import soa.api.common.services.SimplifiedMessage;

public class GeoQAuthenticate {
	/**
	 * These are the codes kept in userType. The login methods here set APPLICATION_USER_AUTH,
	 * REGISTERED_MOBILE_AUTH, REGISTERED_USER_AUTH and ANONYMOUS_AUTH. No method of this class
	 * assigns PLATFORM_AUTH.
	 */
	public static final int PLATFORM_AUTH = 0;
	public static final int APPLICATION_USER_AUTH = 1;
	public static final int REGISTERED_USER_AUTH = 2;
	public static final int REGISTERED_MOBILE_AUTH = 3;
	public static final int ANONYMOUS_AUTH = 4;

	/**
	 * Used as the tag of every Log.d call in this class.
	 */
	private static final String LOG_TAG = null;
	public static String VERSION_1_0 = "1.0";
	private ILogin m_login = null;
	/**
	 * Stays at -1, which matches none of the auth constants, until a login succeeds or setUserType
	 * is called.
	 */
	private int userType = -1;
	private String m_BaseURL = null;
	/**
	 * Always ends with "/", so endpoint paths such as "json/auth" are appended to it directly.
	 */
	private String m_URL = null;
	private String m_strContext = null;
	private String m_strUser = null;
	private String m_strPassword = null;
	private String m_strApi = null;
	private String m_strApikey = null;
	private String m_strSecretKey = null;
	private String m_strRefreshToken = null;
	private String m_strToken = null;
	private String m_strDeviceId = null;
	/**
	 * The active serializer class, which setDefaultSerializerClass may override for a while.
	 */
	private String m_strDefaultSerializer = null;
	/**
	 * Written only by a successful login. restoreDefaultSerializer copies it back into the active
	 * value after an override.
	 */
	private String m_strDefaultSerializerCopy = null;
	private String m_strEndUserId = null;
	private Gson gson = null;

	/**
	 * Normalizes the slash before the version segment. With version "1.0", both "api" and "api/"
	 * give "api/1.0/". The base URL itself is kept unchanged. A null URL fails at endsWith.
	 */
	public GeoQAuthenticate(String p_strURL, String p_strVersion) {
		m_BaseURL = p_strURL;
		if (p_strURL.endsWith("/")) {
			m_URL = p_strURL + p_strVersion + "/";
		} else {
			m_URL = p_strURL + "/" + p_strVersion + "/";
		}

		gson = new Gson();
	}

	public String getURL() {
		return m_URL;
	}

	public String getBaseURL() {
		return m_BaseURL;
	}

	public String getToken() {
		return m_strToken;
	}

	public void setToken(String m_strToken) {
		this.m_strToken = m_strToken;
	}

	public String getDefaultSerializerClass() {
		return m_strDefaultSerializer;
	}

	public String getDeviceId() {
		return m_strDeviceId;
	}

	public void setDeviceId(String m_strDeviceId) {
		this.m_strDeviceId = m_strDeviceId;
	}

	public void setDefaultSerializerClass(String serializerClass) {
		m_strDefaultSerializer = serializerClass;
	}

	/**
	 * Returns to the serializer reported by the last successful login. Before any login, the copy
	 * is null.
	 */
	public void restoreDefaultSerializer() {
		m_strDefaultSerializer = m_strDefaultSerializerCopy;
	}

	public String getEndUserId() {
		return m_strEndUserId;
	}

	public void setEndUserId(String p_strEndUserId) {
		m_strEndUserId = p_strEndUserId;
	}

	/**
	 * Application login. It POSTs api, apikey and secretkey to "json/auth". It is the only login
	 * that stores a secret key. It returns the server's token, or null when there was no reply or
	 * the reply was not "OK".
	 */
	public String loginAsAppAuth(String api, String apikey, String secretkey) {
		String l_strToken = null;
		String l_strURL = m_URL + "json/auth";
		SimplifiedMessage l_message = null;

		// Creamos el listado de parametros
		ArrayList<NameValuePair> l_lstParams = new ArrayList<NameValuePair>();

		l_lstParams.add(new BasicNameValuePair("api", api));
		l_lstParams.add(new BasicNameValuePair("apikey", apikey));
		l_lstParams.add(new BasicNameValuePair("secretkey", secretkey));

		InputStream in = Utility.getInstance().retrievePostStream(l_strURL, "", false, null, null, l_lstParams);
		Reader reader = new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0])); // no reply reads as no message

		try {
			// Gson yields null for the empty stream used when there is no reply, which sends
			// control to the last else branch.
			l_message = gson.fromJson(reader, SimplifiedMessage.class);
		} finally {
			// The reader is closed in finally so the connection stream is released even if parsing
			// throws.
			closeQuietly(reader);
		}

		// Fields are written only after both checks pass, so a failed call never leaves a
		// half-updated session.
		if (l_message != null) {
			// The response must be exactly "OK". Any other value is logged together with the
			// server's message code and text.
			if (l_message.getResponse().equals("OK")) {
				l_strToken = l_message.getAuthenticate().getToken();
				// An "OK" reply with a null or empty token changes no state, yet the method still
				// returns that null or empty value.
				if ((l_strToken != null) && l_strToken.length() > 0) {
					m_strToken = l_strToken;
					// The serializer is written to both fields so that a later
					// restoreDefaultSerializer has a value to go back to.
					m_strDefaultSerializer = l_message.getAuthenticate().getSerializerClass();
					m_strDefaultSerializerCopy = l_message.getAuthenticate().getSerializerClass();
					setApi(api);
					setApikey(apikey);
					setSecretKey(secretkey);
					setUserType(APPLICATION_USER_AUTH);
				} else {
					// ERROR DE GENERACION DEL TOKEN
					Log.d(LOG_TAG, "Error en la en la generacion del token, a pesar de estar correcta la llamada");
				}
			} else {
				// NO SE HA REALIZADO LA LLAMADA CORRECTAMENTE
				Log.d(LOG_TAG, "Error debido a: " + l_message.getMessageCode() + " con mensaje: " + l_message.getMessage());
			}
		} else {
			// ERROR ENLA LLAMADA
			Log.d(LOG_TAG, "Error en la llamada, no se ha generado nada");
		}

		return l_strToken;
	}

	/**
	 * Mobile login. It POSTs api, apikey and a refresh token to "json/auth/user". On success it
	 * also takes the device id from the resource id in the reply, so getDeviceId reflects this
	 * login.
	 */
	public String loginAsRegisteredMobile(String api, String apikey, String refreshToken) {
		String l_strToken = null;
		String l_strURL = m_URL + "json/auth/user";
		SimplifiedMessage l_message = null;

		// Creamos el listado de parametros
		ArrayList<NameValuePair> l_lstParams = new ArrayList<NameValuePair>();

		l_lstParams.add(new BasicNameValuePair("api", api));
		l_lstParams.add(new BasicNameValuePair("apikey", apikey));
		l_lstParams.add(new BasicNameValuePair("refreshToken", refreshToken));

		InputStream in = Utility.getInstance().retrievePostStream(l_strURL, "", false, null, null, l_lstParams);
		Reader reader = new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0])); // no reply reads as no message

		try {
			l_message = gson.fromJson(reader, SimplifiedMessage.class);
		} finally {
			closeQuietly(reader);
		}

		if (l_message != null) {
			if (l_message.getResponse().equals("OK")) {
				l_strToken = l_message.getAuthenticate().getToken();
				if ((l_strToken != null) && l_strToken.length() > 0) {
					m_strToken = l_strToken;
					m_strDefaultSerializer = l_message.getAuthenticate().getSerializerClass();
					m_strDefaultSerializerCopy = l_message.getAuthenticate().getSerializerClass();
					m_strDeviceId = l_message.getAuthenticate().getResourceId();
					setApi(api);
					setApikey(apikey);
					setUserType(REGISTERED_MOBILE_AUTH);
				} else {
					// ERROR DE GENERACION DEL TOKEN
					Log.d(LOG_TAG, "Error en la en la generacion del token, a pesar de estar correcta la llamada");
				}
			} else {
				// NO SE HA REALIZADO LA LLAMADA CORRECTAMENTE
				Log.d(LOG_TAG, "Error debido a: " + l_message.getMessageCode() + " con mensaje: " + l_message.getMessage());
			}
		} else {
			// ERROR ENLA LLAMADA
			Log.d(LOG_TAG, "Error en la llamada, no se ha generado nada");
		}

		return l_strToken;
	}

	/**
	 * User login. It POSTs api, apikey, user and password to "json/auth/user". On success it
	 * stores those credentials and sets the context to "webapp".
	 */
	public String loginAsRegisteredUser(String api, String apikey, String user, String password) {
		String l_strToken = null;
		String l_strURL = m_URL + "json/auth/user";
		SimplifiedMessage l_message = null;

		// Creamos el listado de parametros
		ArrayList<NameValuePair> l_lstParams = new ArrayList<NameValuePair>();

		l_lstParams.add(new BasicNameValuePair("api", api));
		l_lstParams.add(new BasicNameValuePair("apikey", apikey));
		l_lstParams.add(new BasicNameValuePair("user", user));
		l_lstParams.add(new BasicNameValuePair("password", password));

		InputStream in = Utility.getInstance().retrievePostStream(l_strURL, "", false, null, null, l_lstParams);
		Reader reader = new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0])); // no reply reads as no message

		try {
			l_message = gson.fromJson(reader, SimplifiedMessage.class);
		} finally {
			closeQuietly(reader);
		}

		if (l_message != null) {
			if (l_message.getResponse().equals("OK")) {
				l_strToken = l_message.getAuthenticate().getToken();
				if ((l_strToken != null) && l_strToken.length() > 0) {
					m_strToken = l_strToken;
					m_strDefaultSerializer = l_message.getAuthenticate().getSerializerClass();
					m_strDefaultSerializerCopy = l_message.getAuthenticate().getSerializerClass();
					setApi(api);
					setApikey(apikey);
					setUser(user);
					setPassword(password);
					setContext("webapp");
					setUserType(REGISTERED_USER_AUTH);
				} else {
					// ERROR DE GENERACION DEL TOKEN
					Log.d(LOG_TAG, "Error en la en la generacion del token, a pesar de estar correcta la llamada");
				}
			} else {
				// NO SE HA REALIZADO LA LLAMADA CORRECTAMENTE
				Log.d(LOG_TAG, "Error debido a: " + l_message.getMessageCode() + " con mensaje: " + l_message.getMessage());
			}
		} else {
			// ERROR ENLA LLAMADA
			Log.d(LOG_TAG, "Error en la llamada, no se ha generado nada");
		}

		return l_strToken;
	}

	/**
	 * Anonymous login. It uses the same "json/auth/user" path as the other user logins, but sends
	 * only api and apikey, and by GET rather than POST. On success the context is set to "webapp",
	 * as in user login.
	 */
	public String loginAsAnonymous(String api, String apikey) {
		String l_strToken = null;
		String l_strURL = m_URL + "json/auth/user";
		SimplifiedMessage l_message = null;

		// Creamos el listado de parametros
		ArrayList<NameValuePair> l_lstParams = new ArrayList<NameValuePair>();

		l_lstParams.add(new BasicNameValuePair("api", api));
		l_lstParams.add(new BasicNameValuePair("apikey", apikey));

		// This is the only call in the class that uses retrieveGetStream.
		InputStream in = Utility.getInstance().retrieveGetStream(l_strURL, "", false, null, null, l_lstParams);
		Reader reader = new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0])); // no reply reads as no message

		try {
			l_message = gson.fromJson(reader, SimplifiedMessage.class);
		} finally {
			closeQuietly(reader);
		}

		if (l_message != null) {
			if (l_message.getResponse().equals("OK")) {
				l_strToken = l_message.getAuthenticate().getToken();
				if ((l_strToken != null) && l_strToken.length() > 0) {
					m_strToken = l_strToken;
					m_strDefaultSerializer = l_message.getAuthenticate().getSerializerClass();
					m_strDefaultSerializerCopy = l_message.getAuthenticate().getSerializerClass();
					setApi(api);
					setApikey(apikey);
					setContext("webapp");
					setUserType(ANONYMOUS_AUTH);
				} else {
					// ERROR DE GENERACION DEL TOKEN
					Log.d(LOG_TAG, "Error en la en la generacion del token, a pesar de estar correcta la llamada");
				}
			} else {
				// NO SE HA REALIZADO LA LLAMADA CORRECTAMENTE
				Log.d(LOG_TAG, "Error debido a: " + l_message.getMessageCode() + " con mensaje: " + l_message.getMessage());
			}
		} else {
			// ERROR ENLA LLAMADA
			Log.d(LOG_TAG, "Error en la llamada, no se ha generado nada");
		}
		return l_strToken;
	}

	/**
	 * A failure to close is only logged, so it never replaces the parsed message or an exception
	 * thrown while parsing.
	 */
	private static void closeQuietly(Reader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			Log.d(LOG_TAG, "Error al cerrar la respuesta", e);
		}
	}

	public String getApi() {
		return m_strApi;
	}

	public void setApi(String p_strApi) {
		m_strApi = p_strApi;
	}

	public String getApikey() {
		return m_strApikey;
	}

	public void setApikey(String p_strApikey) {
		m_strApikey = p_strApikey;
	}

	public String getSecretKey() {
		return m_strSecretKey;
	}

	public void setSecretKey(String p_strSecretKey) {
		m_strSecretKey = p_strSecretKey;
	}

	/**
	 * @return the context
	 */
	public String getContext() {
		return m_strContext;
	}

	/**
	 * @param p_strContext
	 *            the context to set
	 */
	public void setContext(String p_strContext) {
		this.m_strContext = p_strContext;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return m_strUser;
	}

	/**
	 * @param p_strUser
	 *            the user to set
	 */
	public void setUser(String p_strUser) {
		this.m_strUser = p_strUser;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return m_strPassword;
	}

	/**
	 * @param p_strPassword
	 *            the password to set
	 */
	public void setPassword(String p_strPassword) {
		this.m_strPassword = p_strPassword;
	}

	/**
	 * No login method here writes the refresh token. It holds only what setRefreshToken was given.
	 */
	public String getRefreshToken() {
		return m_strRefreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		m_strRefreshToken = refreshToken;
	}

	/**
	 * @return the userType
	 */
	public int getUserType() {
		return userType;
	}

	/**
	 * @param userType
	 *            the userType to set
	 */
	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * The login object is only stored and returned here. No method of this class calls it.
	 */
	public ILogin getLogin() {
		return m_login;
	}

	public void setLogin(ILogin login) {
		m_login = login;
	}
}
