package com.tencent.spotmobwin.core.model;

import android.location.Location;
import android.location.LocationListener;

/**
 * Keeps each fix it receives as DeviceInfo's last location.
 */
class DefaultLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		DeviceInfo.lastLocation = location;
	}
}
