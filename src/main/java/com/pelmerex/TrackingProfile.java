package com.pelmerex;

/**
 * Tracking profile sent by the server in the active profile.
 */
public class TrackingProfile {

	private long minUpdateTime = 0;
	private float minDistance = 0;

	public long getMinUpdateTime() {
		return minUpdateTime;
	}

	public void setMinUpdateTime(long minUpdateTime) {
		this.minUpdateTime = minUpdateTime;
	}

	public float getMinDistance() {
		return minDistance;
	}

	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}
}
