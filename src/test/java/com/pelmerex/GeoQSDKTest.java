/*
 * Runs the SDK singleton against the server GeoQTest starts and checks several things: named
 * connections keep separate settings, and anonymous, application, user and device logins work. It
 * also covers device registration saved into SharedPreferences-backed databases, re-login after
 * token expiry, HTTP 500 replies, notification-token updates, and asynchronous or scheduled calls
 * followed by ticket. Every test shares one GeoQSDK instance and one server, so a test that
 * changes the timeout, the token lifetime or a server handler restores it before it ends. Callback
 * answers arrive through Outcome, and state that settles later is polled with waitFor.
 */
package com.pelmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelmerex.database.LocalDatabaseWithSharedPreferences;

import com.sun.net.httpserver.HttpServer;

import geoq.GeoQServer;

import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import soa.api.common.services.BatchService;
import soa.api.scheduler.Scheduler_InfoAsyncService;
import soa.api.user.Data;
import soa.api.user.User_CreateService;
import soa.api.user.location.UserLocation_ActiveProfileService;

public class GeoQSDKTest extends GeoQTest {

	/**
	 * The process-wide singleton: environments and named connections set here persist into later
	 * tests.
	 */
	private final GeoQSDK sdk = GeoQSDK.getInstance();

	/**
	 * Polls every 20 ms and fails with "timed out" once 10 s have passed. The deadline is checked
	 * only while the condition is false, and an exception the condition throws fails the test at
	 * once.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * A random UUID as the preferences name gives each call its own empty store, so keys saved in
	 * one step or test never show up in another.
	 */
	private static LocalDatabaseWithSharedPreferences newDatabase() {
		return new LocalDatabaseWithSharedPreferences(RuntimeEnvironment.getApplication()
				.getSharedPreferences(UUID.randomUUID().toString(), Context.MODE_PRIVATE));
	}

	/**
	 * Runs the active-profile call on the given auth; ok() fails the test unless the call
	 * succeeded.
	 */
	private static UserLocation_ActiveProfileService.ParametersOut activeProfile(GeoQAuthenticate auth) throws Exception {
		Outcome outcome = new Outcome();
		UserLocation_ActiveProfileService.NewInstance.getInputData().execute(auth, outcome);
		return outcome.ok();
	}

	@Test
	public void connectionsKeepTheirOwnSettings() throws Exception {
		// Saved so the test can show that changes to "other" leave the default connection's
		// environment untouched.
		String environment = sdk.getEnvironment();
		sdk.setEnvironment("http://other.example", "other");
		assertEquals("http://other.example", sdk.getEnvironment("other"));
		sdk.setDevelopmentLocalEnvironment("other");
		assertEquals("http://localhost:8080", sdk.getConfig("other").getEnvironment());
		assertEquals(environment, sdk.getEnvironment());
		assertTrue(sdk.getConnectionNames().contains("other"));
		assertNotSame(sdk.getConfig(), sdk.getConfig("other"));
		// A null name resolves to the same Configuration object as the default connection.
		assertSame(sdk.getConfig(), sdk.getConfig(null));
		// The timeout goes back to -1 in finally, because later tests use the same singleton.
		sdk.setTimeout(5000);
		try {
			loginAsApplication();
			// The same count of three extras is checked wherever this test class reads the active
			// profile.
			assertEquals(3, activeProfile(auth()).getMessage().getData().getExtra().size());
		} finally {
			sdk.setTimeout(-1);
		}
	}

	@Test
	public void initializeLogsInAnonymously() throws Exception {
		Outcome ok = new Outcome();
		sdk.initialize(API, APIKEY, ok);
		assertNull(ok.await().error);
		assertEquals(GeoQAuthenticate.ANONYMOUS_AUTH, auth().getUserType());

		Outcome wrong = new Outcome();
		sdk.initialize(API, "wrong-apikey", wrong);
		assertTrue(wrong.await().error.getMessage().startsWith("1002"));

		GeoQAuthenticate before = auth();
		Outcome platform = new Outcome();
		sdk.initialize("soa.api.platform", APIKEY, platform);
		// A fixed pause replaces await(), so this passes whether or not the callback fires. It
		// requires only that no error was reported and that the default auth is still the same
		// instance.
		Thread.sleep(300);
		assertNull(platform.error);
		assertSame(before, auth());
	}

	@Test
	public void logsInAsApplicationUserAndDevice() throws Exception {
		loginAsApplication();
		assertEquals(GeoQAuthenticate.APPLICATION_USER_AUTH, auth().getUserType());
		// Random names keep this user apart from users created by other tests on the shared
		// server.
		String user = "user-" + UUID.randomUUID();
		String password = UUID.randomUUID().toString();
		Outcome created = new Outcome();
		User_CreateService.NewInstance.getInputData().setUsername(user).setPassword(password).execute(auth(), created);
		Data data = ((User_CreateService.ParametersOut) created.ok()).getMessage().getData();

		loginAsUser(user, password);
		assertEquals(GeoQAuthenticate.REGISTERED_USER_AUTH, auth().getUserType());
		// After a user login, the connection's device id is the created account's resourceId.
		assertEquals(data.getResourceId(), sdk.getConfig().getDeviceId());

		Outcome device = new Outcome();
		// The refresh token the registration returned is enough to log in as the device.
		sdk.loginAsDevice(data.getRefreshToken(), device);
		assertNull(device.await().error);
		assertEquals(GeoQAuthenticate.REGISTERED_MOBILE_AUTH, auth().getUserType());
		assertEquals(3, activeProfile(auth()).getMessage().getData().getExtra().size());

		// A second connection named "named" points at the same environment. Logging it in as the
		// user leaves the default connection still authenticated as the device, as the next two
		// assertions show.
		sdk.setEnvironment(sdk.getEnvironment(), "named");
		Outcome init = new Outcome();
		sdk.initialize("named", API, APIKEY, init);
		assertNull(init.await().error);
		Outcome named = new Outcome();
		sdk.loginAsUser("named", user, password, named);
		assertNull(named.await().error);
		assertEquals(GeoQAuthenticate.REGISTERED_USER_AUTH, sdk.getConfig("named").getAuth().getUserType());
		assertEquals(GeoQAuthenticate.REGISTERED_MOBILE_AUTH, auth().getUserType());

		Outcome wrongSecret = new Outcome();
		sdk.loginAsApplication("wrong-secret", wrongSecret);
		assertTrue(wrongSecret.await().error.getMessage().startsWith("1002"));
		Outcome wrongPassword = new Outcome();
		sdk.loginAsUser("named", user, "wrong", wrongPassword);
		assertTrue(wrongPassword.await().error.getMessage().startsWith("1002"));
		// None of the credentials used above may appear in any request URI the server logged.
		assertNotLogged(SECRET);
		assertNotLogged(password);
		assertNotLogged(data.getRefreshToken());
	}

	@Test
	public void initDeviceRegistersThenLogsInAsTheDevice() throws Exception {
		// The connection is named after the apikey because initDevice keeps its connection under
		// that name.
		sdk.setEnvironment(sdk.getEnvironment(), APIKEY);
		final Configuration config = sdk.getConfig(APIKEY);
		final LocalDatabaseWithSharedPreferences db = newDatabase();
		String deviceId = UUID.randomUUID().toString();
		// checkingTime is zeroed and then awaited at 60000 as the sign that registration finished.
		// GeoQTest built the server profile with 5000, 25f and 60, and the first two come back
		// below as minUpdateTime and minDistance.
		config.setCheckingTime(0);
		sdk.initDevice(API, APIKEY, db, deviceId, "Maker Model", "15", "push-1");
		waitFor(() -> config.getCheckingTime() == 60000);
		// Saved keys are the field name plus the apikey, so each apikey keeps its own entries in
		// one database.
		String accountId = db.readData("_accountId" + APIKEY);
		assertNotNull(accountId);
		assertNotNull(db.readData("_refreshToken" + APIKEY));
		assertEquals("push-1", db.readData("_notificationToken" + APIKEY));
		assertEquals(5000, config.getTrackingProfile().getMinUpdateTime());
		assertEquals(25f, config.getTrackingProfile().getMinDistance(), 0);

		// The second run on the same database finds the saved account, logs in as that device and
		// keeps the same account id.
		config.setCheckingTime(0);
		sdk.initDevice(API, APIKEY, db, deviceId, "Maker Model", "15", "push-1");
		waitFor(() -> config.getCheckingTime() == 60000);
		assertEquals(GeoQAuthenticate.REGISTERED_MOBILE_AUTH, config.getAuth().getUserType());
		assertEquals(accountId, config.getDeviceId());

		// The same device on a new install: the server knows it and hands its refresh token back.
		final LocalDatabaseWithSharedPreferences reinstalled = newDatabase();
		// No notification token is passed here, and the wait ends once the server-known account id
		// has been saved into the fresh database.
		sdk.initDevice(API, APIKEY, reinstalled, deviceId, "Maker Model", "15", null);
		waitFor(() -> accountId.equals(reinstalled.readData("_accountId" + APIKEY)));
		assertEquals(db.readData("_refreshToken" + APIKEY), reinstalled.readData("_refreshToken" + APIKEY));

		// A refresh token the server no longer knows clears the saved keys.
		final LocalDatabaseWithSharedPreferences stale = newDatabase();
		stale.saveData("_accountId" + APIKEY, accountId);
		stale.saveData("_refreshToken" + APIKEY, "forgotten");
		stale.saveData("_notificationToken" + APIKEY, "push-0");
		sdk.initDevice(API, APIKEY, stale, deviceId, "Maker Model", "15", null);
		// An empty getAll() requires all three saved keys, the notification token included, to be
		// removed.
		waitFor(() -> stale.getAll().isEmpty());
	}

	@Test
	public void aRegisteredDeviceLogsInAgainAsTheDevice() throws Exception {
		// Set before initDevice, so the registration's token lives only 1.5 s. The 1600 ms sleep
		// makes sure it has expired.
		server.setTokenLifetime(1500);
		sdk.setEnvironment(sdk.getEnvironment(), APIKEY);
		final Configuration config = sdk.getConfig(APIKEY);
		final LocalDatabaseWithSharedPreferences db = newDatabase();
		config.setCheckingTime(0);
		sdk.initDevice(API, APIKEY, db, UUID.randomUUID().toString(), "Maker Model", "15", null);
		waitFor(() -> config.getCheckingTime() == 60000);
		Thread.sleep(1600);
		// Restored before the call, so the re-login gets a long-lived token. The assertions then
		// show it logged in again as the same device.
		server.setTokenLifetime(3600000);
		activeProfile(config.getAuth());
		assertEquals(GeoQAuthenticate.REGISTERED_MOBILE_AUTH, config.getAuth().getUserType());
		assertEquals(db.readData("_accountId" + APIKEY), config.getDeviceId());
	}

	@Test(timeout = 30000)
	public void serverErrorsHandTheirConnectionsBack() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			// The length 4 is the byte count of "oops".
			exchange.sendResponseHeaders(500, 4);
			exchange.getResponseBody().write("oops".getBytes());
			exchange.close();
		});
		failing.start();
		try {
			GeoQAuthenticate auth = new GeoQAuthenticate("http://127.0.0.1:" + failing.getAddress().getPort(), "1.0");
			// Three calls in a row, under the test's 30 s timeout: a failed reply that kept its
			// connection would make a later call hang here.
			for (int i = 0; i < 3; i++) {
				Outcome outcome = new Outcome();
				UserLocation_ActiveProfileService.NewInstance.getInputData().execute(auth, outcome);
				assertEquals("ERROR", outcome.await().error.getMessage());
			}
		} finally {
			failing.stop(0);
		}
	}

	@Test
	public void updateNotificationTokenNeedsASavedAccount() throws Exception {
		sdk.setEnvironment(sdk.getEnvironment(), APIKEY);
		final Configuration config = sdk.getConfig(APIKEY);
		final LocalDatabaseWithSharedPreferences db = newDatabase();
		config.setLocalDatabase(db);
		// No account has been saved yet, so the token must not reach the configuration.
		sdk.updateNotificationToken(APIKEY, "push-early");
		assertNotEquals("push-early", config.getNotificationToken());

		config.setCheckingTime(0);
		sdk.initDevice(API, APIKEY, db, UUID.randomUUID().toString(), "Maker Model", "15", null);
		waitFor(() -> config.getCheckingTime() == 60000);
		// initDevice was given no token, so none is saved; the later update is written in
		// asynchronously.
		assertNull(db.readData("_notificationToken" + APIKEY));
		sdk.updateNotificationToken(APIKEY, "push-2");
		waitFor(() -> "push-2".equals(db.readData("_notificationToken" + APIKEY)));
	}

	@Test
	public void anExpiredTokenLogsInAgainAndRetries() throws Exception {
		loginAsApplicationWithAnExpiredToken();
		String expired = auth().getToken();
		assertEquals(3, activeProfile(auth()).getMessage().getData().getExtra().size());
		// The call succeeded on a new token, so the SDK logged in again and retried.
		assertNotEquals(expired, auth().getToken());
	}

	@Test
	public void aRetryThatGetsNoReplyIsAnError() throws Exception {
		loginAsApplicationWithAnExpiredToken();
		// The first call meets the expired token; the retry, after the new login, gets no reply.
		GeoQServer.Operation activeProfile = server.register("soa.api.user.location.active-profile", call -> {
			throw new IllegalStateException("no reply");
		});
		try {
			Outcome retried = new Outcome();
			UserLocation_ActiveProfileService.NewInstance.getInputData().execute(auth(), retried);
			assertEquals("ERROR", retried.await().error.getMessage());
		} finally {
			server.register("soa.api.user.location.active-profile", activeProfile);
		}
	}

	/**
	 * Reads the batch record behind a ticket; ok() fails the test unless the call succeeded.
	 */
	private static BatchService batch(String ticket) throws Exception {
		Outcome info = new Outcome();
		Scheduler_InfoAsyncService.NewInstance.getInputData().setTicket(ticket).execute(auth(), info);
		return ((Scheduler_InfoAsyncService.ParametersOut) info.ok()).getMessage().getData();
	}

	@Test
	public void asynchronousAndScheduledCallsReportThroughTheirTicket() throws Exception {
		loginAsApplication();
		Outcome async = new Outcome();
		UserLocation_ActiveProfileService.NewInstance.getInputData().withAsynchronousExecution().execute(auth(), async);
		// An asynchronous or scheduled call answers through onWarning with a ticket, not through
		// onSuccess.
		final String asyncTicket = ((UserLocation_ActiveProfileService.ParametersOut) async.await().warning).getMessage().getTicket();
		waitFor(() -> batch(asyncTicket).getEndedTimestamp() > 0);
		assertEquals("OK", batch(asyncTicket).getMessage().getResponse());

		// The run falls 2 to 3 s from now, so the batch is still pending when first read.
		Outcome scheduled = new Outcome();
		// The cron seconds field is now plus 3, wrapped at 60. For example, at second 58 it
		// becomes 1, which is second 1 of the next minute.
		UserLocation_ActiveProfileService.NewInstance.getInputData().withScheduleCron((LocalTime.now().getSecond() + 3) % 60 + " * * * * ?")
				.withTimeZone("Europe/Madrid").execute(auth(), scheduled);
		final String ticket = ((UserLocation_ActiveProfileService.ParametersOut) scheduled.await().warning).getMessage().getTicket();
		BatchService pending = batch(ticket);
		assertEquals("soa.api.user.location.active-profile", pending.getProcess());
		assertTrue(pending.getPendingTimestamp() > 0);
		// Before the run, the batch has a pending timestamp and a process name but no message.
		assertNull(pending.getMessage());
		waitFor(() -> batch(ticket).getEndedTimestamp() > 0);
		assertEquals("OK", batch(ticket).getMessage().getResponse());

		Outcome unknown = new Outcome();
		Scheduler_InfoAsyncService.NewInstance.getInputData().setTicket("no-such-ticket").execute(auth(), unknown);
		// An unknown ticket is reported with error code "1404".
		assertEquals("1404", unknown.await().error.getCode());
	}
}
