/*
 * Hands location-change broadcasts to a subclass: onReceive checks the intent's action and, when
 * it is ACTION_LOCATION_CHANGED, passes the Location in the intent's extra to onLocationChanged;
 * any other action is ignored.
 */
package com.pelmerex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

public abstract class GeoQBroadcastReceiver extends BroadcastReceiver {
	
	public final static String ACTION_LOCATION_CHANGED = "com.crz.geoq.action.LOCATION_CHANGED";

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (ACTION_LOCATION_CHANGED.equals(action)) {
			// The extra is null if the intent lacks it, so implementations can receive a null
			// Location.
			onLocationChanged(context, (Location) intent.getParcelableExtra("com.crz.geoq.LOCATION"));
		}
	}

	public abstract void onLocationChanged(Context context, Location location);
}
