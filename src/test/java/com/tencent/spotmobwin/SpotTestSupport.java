package com.tencent.spotmobwin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.function.BooleanSupplier;

import spotserver.SpotAdServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in ad server as the HTTP proxy, a host activity on a signed app
 * with the manifest's permissions and a SIM, a listener that counts, and a bounded wait.
 */
public class SpotTestSupport {
	public static int finishedCount = 0;

	public static SpotAdServer startServer() {
		SpotAdServer server = SpotAdServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	public static Activity hostActivity() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).signatures = new Signature[] { new Signature("0102030405") };
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setSimOperator("46000");
		phone.setCellLocation(new GsmCellLocation());
		finishedCount = 0;
		SpotAdManager.setListener(new SpotAdManager.SpotAdListener() {
			@Override
			public void onSpotActivityFinished() {
				finishedCount++;
			}
		});
		return host;
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		fail("condition not reached in time");
	}
}
