package com.pelmerex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geoq.GeoQServer;
import soa.api.user.User_CreateService;

/**
 * Base of the tests that run the SDK against the stand-in server: one server for all of them,
 * and the SDK's default connection pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GeoQTest {

	protected static final String API = "test-project";
	protected static final String APIKEY = "test-apikey";
	protected static final String SECRET = "test-secret";

	protected static GeoQServer server;

	/** Records what a call answered; the call may answer on another thread. */
	public static class Outcome extends CallbackListener {
		private final CountDownLatch done = new CountDownLatch(1);
		public volatile Object success;
		public volatile Object warning;
		public volatile Error error;

		@Override
		public void onSuccess(Object response) {
			success = response;
			done.countDown();
		}

		@Override
		public void onWarning(Object response) {
			warning = response;
			done.countDown();
		}

		@Override
		public void onError(Error error) {
			this.error = error;
			done.countDown();
		}

		public Outcome await() throws InterruptedException {
			assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
			return this;
		}

		/** The reply of a call that must have succeeded. */
		@SuppressWarnings("unchecked")
		public <T> T ok() throws InterruptedException {
			await();
			assertTrue("not OK: " + (error == null ? warning : error.getCode() + " " + error.getMessage()), success != null);
			return (T) success;
		}
	}

	@Before
	public void pointAtServer() throws Exception {
		if (server == null) {
			server = new GeoQServer(0, new GeoQServer.App(API, APIKEY, SECRET).profile(5000, 25f, 60)).start();
		}
		server.setTokenLifetime(3600000);
		GeoQSDK.getInstance().setEnvironment("http://127.0.0.1:" + server.port());
		Configuration config = GeoQSDK.getInstance().getConfig();
		config.setApi(API);
		config.setApikey(APIKEY);
		config.setBaseURL(GeoQSDK.getInstance().getEnvironment() + "/1.0/");
	}

	/** Logs the default connection in as the application. */
	protected static void loginAsApplication() throws Exception {
		Outcome login = new Outcome();
		GeoQSDK.getInstance().loginAsApplication(SECRET, login);
		login.await();
		assertTrue(login.error == null);
	}

	/** Logs the default connection in as the application with a token that has expired by the next call. */
	protected static void loginAsApplicationWithAnExpiredToken() throws Exception {
		server.setTokenLifetime(1);
		loginAsApplication();
		Thread.sleep(20);
		server.setTokenLifetime(3600000);
	}

	/** Fails when a request URI in the server's access log holds the secret. */
	protected static void assertNotLogged(String secret) {
		for (String uri : server.accessLog) {
			assertFalse(uri, uri.contains(secret));
		}
	}

	/** Logs the default connection in as a registered user. */
	protected static void loginAsUser(String user, String password) throws Exception {
		Outcome login = new Outcome();
		GeoQSDK.getInstance().loginAsUser(user, password, login);
		login.await();
		assertTrue(login.error == null);
	}

	/** Registers a user with password "pw" through the default connection and answers its id. */
	public static String newUser(String username, String platform) throws Exception {
		Outcome created = new Outcome();
		User_CreateService.NewInstance.getInputData().setUsername(username).setPassword("pw").setPlatform(platform)
				.execute(auth(), created);
		return ((User_CreateService.ParametersOut) created.ok()).getMessage().getData().getResourceId();
	}

	/** The value that each item answers, in the items' order. */
	protected static <T> List<String> each(List<T> items, Function<T, String> value) {
		List<String> values = new ArrayList<String>();
		for (T item : items) {
			values.add(value.apply(item));
		}
		return values;
	}

	protected static GeoQAuthenticate auth() {
		return GeoQSDK.getInstance().getConfig().getAuth();
	}
}
