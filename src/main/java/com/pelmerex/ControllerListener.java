/*
 * Declares the controller contract of the SDK. The mode and environment setters return a GeoQSDK,
 * so configuration calls can be chained. Initialization takes an external object and a key, with
 * or without a key password, and may throw. Each login variant returns nothing and reports its
 * outcome through the ICallbackListener it is given.
 */
package com.pelmerex;

public interface ControllerListener {

	public GeoQSDK setSynchronousMode(String asyncHandler);

	public GeoQSDK setAsynchronousMode(String className);

	public GeoQSDK setProductionEnvironment(String url);

	public GeoQSDK setDevelopmentEnvironment(String url);

	public GeoQSDK setSynchronousMode();

	public GeoQSDK setAsynchronousMode();

	public GeoQSDK setProductionEnvironment();

	public GeoQSDK setDevelopmentEnvironment();

	/**
	 * Only the two initialize overloads declare a checked exception, so callers must handle
	 * failure here, while the login methods deliver any error through the listener.
	 */
	public GeoQSDK initialize(String externalObject, String key,
			ICallbackListener listener) throws Exception;

	public GeoQSDK initialize(String externalObject, String key,
			String keyPassword, ICallbackListener listener) throws Exception;

	public void loginAsApplication(String api, ICallbackListener listener);

	public void loginAsApplication(String api, String apikey,
			ICallbackListener listener);

	public void loginAsDevice(String deviceID, ICallbackListener listener);

	public void loginAsDevice(String api, String devicePassword,
			ICallbackListener listener);

	public void loginAsUser(String user, String password,
			ICallbackListener listener);

	public void loginAsUser(String socialUserId, String refreshToken,
			String typeUserSocialId, ICallbackListener listener);
}
