/*
 * The example host app: does what a host app does with the library, under Robolectric (the Android
 * host here), against the stand-in ad server from stubs/. It prints each step and what came back.
 * Run it with: mvn -q -Pexample test-compile exec:exec
 */
package spotexample;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.spotmobwin.SpotActivity;
import com.tencent.spotmobwin.SpotAdManager;
import com.tencent.spotmobwin.ad.SpotAdModel;
import com.tencent.spotmobwin.core.model.SpotAdData;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.time.Duration;

import spotserver.SpotAdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * RobolectricTestRunner runs the test on the JVM with shadowed Android classes, so the body can
 * build activities, query system services and drive the main looper by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	/**
	 * Set only by the listener below, then read by the activity-wait loop and the final check; it
	 * also covers the case where the session ends with nothing to show.
	 */
	private boolean finished = false;

	/**
	 * Runs the single test through JUnitCore, prints each failure's trace, and exits 0 only when
	 * the run succeeded, so a script can read the status.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ExampleHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("example failed: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// The port actually in use is read back with getPort, so the proxy settings below point at
		// whatever port the server holds.
		SpotAdServer server = SpotAdServer.start(0);
		// With these standard proxy properties, any HTTP request that honours them reaches the
		// local server, whatever host its URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		step("ad server stand-in on 127.0.0.1:" + server.getPort() + ", set as the HTTP proxy");

		// setup drives the activity through create, start and resume, so its Application, package
		// manager and window exist before the library uses them.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Granting these up front means any permission check the library makes on this application
		// succeeds.
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
		// Set before SpotAdModel is created, because the library reads the listener whenever a
		// session ends.
		SpotAdManager.setListener(new SpotAdManager.SpotAdListener() {
			@Override
			public void onSpotActivityFinished() {
				finished = true;
				step("listener told: the ad session finished");
			}
		});
		// An installed app is signed; the library sends the signature's digest.
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).signatures = new Signature[] { new Signature("0102030405") };
		// A phone with a ready SIM has its operator code and a cell.
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE));
		// The telephony shadow then returns this operator code and a cell location when the
		// library queries the phone.
		phone.setSimOperator("46000");
		phone.setCellLocation(new GsmCellLocation());
		step("host activity up, permissions granted, listener set");

		SpotAdModel model = new SpotAdModel(host, "example-app", "example");
		step("SpotAdModel created: it registers with the ad server and prefetches an ad");
		// Each round sleeps 25 ms and idles the main looper, so 200 rounds give the prefetch about
		// five seconds to reach the cache.
		for (int i = 0; i < 200 && SpotAdModel.getAdCache().getRecords().isEmpty(); i++) {
			waitABit();
		}
		if (SpotAdModel.getAdCache().getRecords().isEmpty()) {
			throw new AssertionError("no ad was cached");
		}
		// Looks up the full data of the first cached record, to print where its two images were
		// saved.
		SpotAdData cached = SpotAdModel.getAdCache().getSpot(SpotAdModel.getAdCache().getRecords().get(0).getSpotId());
		step("ad " + cached.getSpotId() + " cached, images saved: " + describe(cached.getVerticalImagePath()) + ", "
				+ describe(cached.getHorizontalImagePath()));

		model.fetchAds(host);
		step("fetchAds called");
		Intent intent = null;
		// Stops at the first started-activity intent, or early if the listener already reported
		// the session over, and gives up after 200 rounds.
		for (int i = 0; i < 200 && intent == null && !finished; i++) {
			waitABit();
			intent = shadowOf(host).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError("the library asked for no SpotActivity");
		}
		// The ad travels as the serializable extra "spotAdData"; the same intent is used below to
		// build SpotActivity.
		SpotAdData shown = (SpotAdData) intent.getSerializableExtra("spotAdData");
		step("the library asks for " + intent.getComponent().getShortClassName() + " with ad " + shown.getSpotId() + ", check sid "
				+ shown.getCheckSid());

		SpotActivity spot = Robolectric.buildActivity(SpotActivity.class, intent).setup().get();
		WebView page = findWebView(spot.getWindow().getDecorView());
		step("SpotActivity shows " + shadowOf(page).getLastLoadedUrl());

		// Advances the paused main looper's clock past the ad's duration, for example 5 s becomes
		// 5000 + 500 = 5500 ms, so the countdown's last message runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown.getDurationSeconds() * 1000 + 500));
		// Polls as above until the server has logged a report_spot_play request, or 200 rounds
		// pass.
		for (int i = 0; i < 200 && server.requests("report_spot_play").isEmpty(); i++) {
			waitABit();
		}
		step("countdown over: play reports received " + server.requests("report_spot_play").size() + ", screen finishing "
				+ spot.isFinishing() + ", listener told " + finished);
		// Cleanup runs before the check, so a failed assertion still leaves the server stopped.
		model.destroy();
		server.stop();
		// All three must hold: a play report arrived, the ad screen is finishing, and the listener
		// was called.
		if (server.requests("report_spot_play").isEmpty() || !spot.isFinishing() || !finished) {
			throw new AssertionError("the ad screen did not end as it should");
		}
	}

	private static void step(String text) {
		System.out.println("[example] " + text);
	}

	/**
	 * Appends the file's size in bytes, or "(missing)" when no file is at that path.
	 */
	private static String describe(String path) {
		return path + (new File(path).exists() ? " (" + new File(path).length() + " bytes)" : " (missing)");
	}

	/**
	 * The sleep gives other threads time to run; idle then runs whatever they posted to the main
	 * looper.
	 */
	private static void waitABit() throws InterruptedException {
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView in child order, or null
	 * if there is none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
