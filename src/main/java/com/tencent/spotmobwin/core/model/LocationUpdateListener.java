package com.tencent.spotmobwin.core.model;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Takes one fix for DeviceInfo.getLocation, then stops the updates it was registered for.
 */
class LocationUpdateListener implements LocationListener {
	private final LocationManager manager;

	LocationUpdateListener(LocationManager manager) {
		this.manager = manager;
	}

	@Override
	public void onLocationChanged(Location location) {
		DeviceInfo.lastLocation = location;
		manager.removeUpdates(this);
	}
}
