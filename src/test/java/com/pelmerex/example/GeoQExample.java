/*
 * Walks through the SDK's usual app flow against a local GeoQServer. It registers a device with
 * initDevice, waits for its account id, creates a place through the apikey-named connection, and
 * reads the place back by the id the create callback returned. Results are printed rather than
 * asserted, so the run shows the flow without checking it. The server is stopped in finally.
 */
package com.pelmerex.example;

import android.content.Context;

import com.pelmerex.CallbackListener;
import com.pelmerex.Error;
import com.pelmerex.GeoQSDK;
import com.pelmerex.database.LocalDatabaseWithSharedPreferences;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import geoq.GeoQServer;
import soa.api.place.Place;
import soa.api.place.Place_CreateService;
import soa.api.place.Place_InfoService;

/**
 * The GeoQ SDK as an app uses it, against the stand-in server: register the device, create a
 * place and read it back. Run: mvn -B -q test -Dtest=GeoQExample
 */
@RunWith(RobolectricTestRunner.class)
public class GeoQExample {

	static final String API = "example-app";
	static final String APIKEY = "example-apikey";

	@Test
	public void run() throws Exception {
		// Port 0 lets the system choose a free port, which server.port() then reports.
		GeoQServer server = new GeoQServer(0, new GeoQServer.App(API, APIKEY, "example-secret")).start();
		try {
			GeoQSDK sdk = GeoQSDK.getInstance();
			// initDevice keeps its connection under the apikey's name.
			sdk.setEnvironment("http://127.0.0.1:" + server.port(), APIKEY);
			LocalDatabaseWithSharedPreferences db = new LocalDatabaseWithSharedPreferences(RuntimeEnvironment.getApplication()
					.getSharedPreferences("geoq-example", Context.MODE_PRIVATE));
			// initDevice works in the background; the loop waits up to 500 × 20 ms = 10 s for an
			// account id to appear on the connection.
			sdk.initDevice(API, APIKEY, db, UUID.randomUUID().toString(), "Maker Model", "15", null);
			for (int i = 0; i < 500 && sdk.getConfig(APIKEY).getDeviceId() == null; i++) {
				Thread.sleep(20);
			}
			// If registration never finished, this prints null.
			System.out.println("Device registered as account " + sdk.getConfig(APIKEY).getDeviceId());

			// A one-element array lets the anonymous callback store the created id where the next
			// call can read it.
			final String[] placeId = new String[1];
			Place_CreateService.NewInstance.getInputData().setName("Puerta del Sol").setDescription("Kilometre zero")
					.setLatitude("40.4169").setLongitude("-3.7035").setRadius("100")
					.execute(sdk.getConfig(APIKEY).getAuth(), new CallbackListener() {
						@Override
						public void onSuccess(Object response) {
							placeId[0] = ((Place_CreateService.ParametersOut) response).getMessage().getData().getResourceId();
							System.out.println("Created place " + placeId[0]);
						}

						@Override
						public void onError(Error error) {
							System.out.println("create failed: " + error.getCode() + " - " + error.getMessage());
						}
					});

			// The lookup uses whatever id the create callback has stored in placeId[0] at this
			// point.
			Place_InfoService.NewInstance.getInputData().setResourceId(placeId[0])
					.execute(sdk.getConfig(APIKEY).getAuth(), new CallbackListener() {
						@Override
						public void onSuccess(Object response) {
							Place place = ((Place_InfoService.ParametersOut) response).getMessage().getData();
							System.out.println("Read back: " + place.getName() + " (" + place.getDescription() + ") at "
									+ place.getLatitude() + "," + place.getLongitude() + ", radius " + place.getRadius() + " m");
						}

						@Override
						public void onError(Error error) {
							System.out.println("info failed: " + error.getCode() + " - " + error.getMessage());
						}
					});
		} finally {
			// Stopping in finally frees the server's port even when a step throws.
			server.stop();
		}
	}
}
