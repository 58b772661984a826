/*
 * Checks that SpotSettings merges successive setting blocks from the server and writes them to the
 * "spot_mobwin" preferences, so that a fresh instance's loadSettings sees the same values. It also
 * checks that the stored sys time stamp is dropped when the saved SDK version differs. Last, it
 * checks how DeviceInfo.updateNetworkType turns the active network into a code. Rates go in as
 * hours and the delete period as days, while the getters answer in milliseconds.
 */
package com.tencent.spotmobwin.core.model;

import MobWinSpot.SpotAppSetting;
import MobWinSpot.SpotSysSetting;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.spotmobwin.ad.SpotAdModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotSettingsTest {
	/**
	 * Milliseconds per hour and per day, the units the getters answer in.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 86400000L;

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void saveSettingsKeepsRejectedValuesAndConvertsRates() {
		// The three saves, traced. The first sets safe level 2, a 3-day period, sys stamp 1, app
		// stamp 5, the URL, and rates of 2, 3 and 4 hours. The second rejects -1 and 0, keeps the
		// URL because the key is missing, and moves the sys stamp to 2 and 3G to 5. The third is
		// not flagged, so it changes nothing. assertStored therefore expects 2, 3 days, stamps 2
		// and 5, and rates of 2, 5 and 4 hours.
		SpotSettings settings = new SpotSettings();
		SpotAppSetting app = new SpotAppSetting();
		app.hasUpdate = true;
		app.timeStamp = 5;
		settings.saveSettings(context, app, sys(2, 3, 1, "http://files.example:8080/res/", Map.of("2G", 2L, "3G", 3L, "WIFI", 4L)));
		// Rejected safe level and period, no "res_spot" key, only the 3G rate.
		settings.saveSettings(context, null, sys(-1, 0, 2, null, Map.of("3G", 5L)));
		// Nothing flagged as an update.
		SpotSysSetting stale = sys(9, 9, 9, "http://files.example:8080/stale/", Map.of("2G", 9L));
		stale.hasUpdate = false;
		app.hasUpdate = false;
		app.timeStamp = 9;
		settings.saveSettings(context, app, stale);

		assertStored(settings);
		SpotSettings loaded = new SpotSettings();
		// A new instance loading from preferences must give the same per-instance values, so they
		// must have been written out, not only kept in memory.
		loaded.loadSettings(context);
		assertStored(loaded);
	}

	@Test
	public void loadSettingsDropsSysTimeStampOfAnotherSdkVersion() {
		// commit writes synchronously, so loadSettings below already sees these values. The stored
		// sdkVersion matches the current one, so sys stamp 7 is expected to be kept.
		context.getSharedPreferences("spot_mobwin", 0).edit().putLong("appTimeStamp", 5).putLong("sysTimeStamp", 7)
				.putString("sdkVersion", SpotAdModel.getSdkVersion()).commit();
		SpotSettings settings = new SpotSettings();
		settings.loadSettings(context);
		assertEquals(7, settings.getSysTimeStamp());

		// Only sdkVersion changes. Reloading into the same instance is then expected to reset the
		// sys stamp to 0 but keep app stamp 5.
		context.getSharedPreferences("spot_mobwin", 0).edit().putString("sdkVersion", "0.9").commit();
		settings.loadSettings(context);
		assertEquals(0, settings.getSysTimeStamp());
		assertEquals(5, settings.getAppTimeStamp());
	}

	@Test
	public void updateNetworkTypeGivesTheCodeOfTheActiveNetwork() {
		// Granting network-state access lets the shadowed ConnectivityManager be queried.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Starting from -1 means a value of 1 can only come from the update.
		DeviceInfo.networkType = -1;
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, null));
		DeviceInfo.updateNetworkType(context);
		assertEquals(1, DeviceInfo.networkType);

		String[] apns = { "internet", "CMNET", "cmwap", "3GNet", "3gwap", "uninet", "uniwap", "ctnet", "ctwap" };
		// Each code pairs by index with the apns array. "internet", a mobile APN that is not one
		// of the named carriers, gives 0, and wifi gave 1 above.
		int[] codes = { 0, 6, 7, 2, 3, 4, 5, 8, 9 };
		for (int i = 0; i < apns.length; i++) {
			shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, apns[i]));
			DeviceInfo.updateNetworkType(context);
			// The APN is the assertion message, so a failure names it.
			assertEquals(apns[i], codes[i], DeviceInfo.networkType);
		}

		shadowOf(cm).setActiveNetworkInfo(null);
		DeviceInfo.updateNetworkType(context);
		// With no active network the code is expected to stay as it was, which is 9 from the last
		// APN, "ctwap".
		assertEquals(9, DeviceInfo.networkType);
	}

	private static void assertStored(SpotSettings s) {
		assertEquals(2, SpotSettings.getSafeLevel());
		assertEquals("http://files.example:8080/res/", SpotSettings.getResourceUrl());
		assertEquals(3 * DAY, s.getTimeFileDeletePeriod());
		assertEquals(2, s.getSysTimeStamp());
		assertEquals(5, s.getAppTimeStamp());
		assertEquals(2 * HOUR, s.getRegetRate2g());
		assertEquals(5 * HOUR, s.getRegetRate3g());
		assertEquals(4 * HOUR, s.getRegetRateWifi());
	}

	private static SpotSysSetting sys(int safeLevel, int days, long timeStamp, String resSpot, Map<String, Long> rates) {
		SpotSysSetting s = new SpotSysSetting();
		s.hasUpdate = true;
		s.safeLevel = safeLevel;
		s.fileDeletePeriodDays = days;
		s.timeStamp = timeStamp;
		s.resourceUrls = new HashMap<String, String>();
		if (resSpot != null) {
			// The URL is put only when one is given, so null models a block without the resource
			// key.
			s.resourceUrls.put(SpotSettings.SPOT_RES_KEY, resSpot);
		}
		s.regetRates = new HashMap<String, Long>(rates);
		return s;
	}

	private static NetworkInfo network(int type, String apn) {
		// Builds a connected network of the given type. Its extra info carries the APN that the
		// mobile codes depend on.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(apn);
		return info;
	}
}
