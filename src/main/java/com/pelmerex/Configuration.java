/*
 * Holds the settings of one connection as plain mutable fields: where it connects, the
 * credentials, the session tokens, the device's ids, and the local store and authenticator it
 * uses. Every field starts null except asynchronousMode (true), checkingTime (0) and
 * trackingProfile. No getter or setter checks or transforms a value, so anything set, null
 * included, is returned as is.
 */
package com.pelmerex;

/**
 * Settings of one connection of GeoQSDK: where it connects, its keys and the session it holds.
 */
public class Configuration {

	private String environment = null;
	private String baseURL = null;
	private String api = null;
	private String apikey = null;
	private String secretkey = null;
	private String user = null;
	private String password = null;
	private String refreshToken = null;
	private String token = null;
	private String deviceId = null;
	private String uniqueDeviceId = null;
	private String notificationToken = null;
	/**
	 * Null until setLocalDatabase runs, and getLocalDatabase then returns null, so code that reads
	 * or saves keys must check for it first.
	 */
	private ILocalDatabase localDatabase = null;
	private GeoQAuthenticate auth = null;
	/**
	 * On by default, so that a failed login run on its own thread reaches its listener.
	 */
	private boolean asynchronousMode = true;
	/**
	 * Starts at 0 and is stored exactly as given; no range is enforced, so a negative value is
	 * kept.
	 */
	private int checkingTime = 0;
	/**
	 * Created once with the object and never replaced, as it has no setter. getTrackingProfile
	 * hands out this same instance, so a caller's setMinUpdateTime or setMinDistance changes this
	 * configuration's profile directly.
	 */
	private TrackingProfile trackingProfile = new TrackingProfile();

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}

	public String getSecretkey() {
		return secretkey;
	}

	public void setSecretkey(String secretkey) {
		this.secretkey = secretkey;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUniqueDeviceId() {
		return uniqueDeviceId;
	}

	public void setUniqueDeviceId(String uniqueDeviceId) {
		this.uniqueDeviceId = uniqueDeviceId;
	}

	public String getNotificationToken() {
		return notificationToken;
	}

	public void setNotificationToken(String notificationToken) {
		this.notificationToken = notificationToken;
	}

	public ILocalDatabase getLocalDatabase() {
		return localDatabase;
	}

	public void setLocalDatabase(ILocalDatabase localDatabase) {
		this.localDatabase = localDatabase;
	}

	public GeoQAuthenticate getAuth() {
		return auth;
	}

	public void setAuth(GeoQAuthenticate auth) {
		this.auth = auth;
	}

	public boolean isAsynchronousMode() {
		return asynchronousMode;
	}

	public void setAsynchronousMode(boolean asynchronousMode) {
		this.asynchronousMode = asynchronousMode;
	}

	public int getCheckingTime() {
		return checkingTime;
	}

	public void setCheckingTime(int checkingTime) {
		this.checkingTime = checkingTime;
	}

	public TrackingProfile getTrackingProfile() {
		return trackingProfile;
	}
}
