/*
 * Checks that GeoQBroadcastReceiver hands onLocationChanged only the Location carried by a
 * location-changed broadcast. The receiver is subclassed to record every location it gets and is
 * registered for its own action plus an unrelated one. The same location is then sent under both
 * actions, and exactly one must be recorded.
 */
package com.pelmerex.android.service;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GeoQBroadcastReceiverTest {

	@Test
	public void receivesTheLocationOfALocationChangedBroadcastOnly() {
		final List<Location> received = new ArrayList<Location>();
		GeoQBroadcastReceiver receiver = new GeoQBroadcastReceiver() {
			@Override
			public void onLocationChanged(Context context, Location location) {
				received.add(location);
			}
		};
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(GeoQBroadcastReceiver.ACTION_LOCATION_CHANGED);
		// The filter admits "other.action" too, so the receiver does get that broadcast; skipping
		// it is left to the receiver's own code.
		filter.addAction("other.action");
		context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		Location location = new Location("gps");
		location.setLatitude(40.4);
		location.setLongitude(-3.7);
		context.sendBroadcast(new Intent("other.action").putExtra("com.crz.geoq.LOCATION", location));
		context.sendBroadcast(new Intent(GeoQBroadcastReceiver.ACTION_LOCATION_CHANGED)
				.putExtra("com.crz.geoq.LOCATION", location));
		// Robolectric queues broadcasts on the main looper; idling it delivers both before the
		// assertions run.
		ShadowLooper.idleMainLooper();
		assertEquals(1, received.size());
		assertEquals(-3.7, received.get(0).getLongitude(), 0);
	}
}
