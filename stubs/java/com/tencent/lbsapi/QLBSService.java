/*
 * A small stand-in written for this project for an outside location library that can't be had
 * here. It reads the platform's last known location instead of asking a location server.
 */
package com.tencent.lbsapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class QLBSService {
    private Context context;
    private QLBSNotification notification;
    private Location fix;

    /**
     * appName, appKey and channel are accepted for the real library's sake and not used.
     */
    public QLBSService(Context context, QLBSNotification notification, String appName, String appKey,
            String channel) {
        this.context = context;
        this.notification = notification;
    }

    /**
     * Takes the last known fix (GPS, then network) and calls the notification synchronously with
     * 1 when there is one, 0 when there is none. mode is ignored.
     */
    public void startLocation(int mode) {
        fix = null;
        LocationManager manager = locationManager();
        if (manager != null) {
            fix = lastKnown(manager, LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            }
        }
        if (notification != null) {
            notification.onLocationNotification(fix != null ? 1 : 0);
        }
    }

    public void stopLocation() {
    }

    public void release() {
        context = null;
        notification = null;
        fix = null;
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager manager = locationManager();
            return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public String getCarrierId() {
        try {
            TelephonyManager telephony = context == null ? null
                    : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = telephony == null ? null : telephony.getSimOperator();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * The fix as "lat,lon,alt" in UTF-8, or null with no fix.
     */
    public byte[] getDeviceData() {
        if (fix == null) {
            return null;
        }
        String text = String.format(Locale.US, "%f,%f,%f", fix.getLatitude(), fix.getLongitude(),
                fix.getAltitude());
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private LocationManager locationManager() {
        if (context == null) {
            return null;
        }
        try {
            return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A SecurityException or any other failure counts as no fix.
     */
    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
