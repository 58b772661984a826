/*
 * Drives SpotMessageHandler by calling handleMessage directly on the test thread with hand-built
 * Messages, so each effect can be checked as soon as the call returns and no looper has to run.
 * The tests read or set static state that the model works with: the ad cache
 * SpotAdModel.selectAdCache, the settings in SpotAdModel.config and the network code in
 * DeviceInfo.networkType. setUp points the JVM's HTTP proxy at a dead port before it builds the
 * model, and tearDown destroys the model after each test.
 */
package com.tencent.spotmobwin.ad;

import MobWinSpot.ResCheckSpot;
import MobWinSpot.SpotInfo;
import MobWinSpot.SpotSysSetting;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import com.tencent.spotmobwin.SpotTestSupport;
import com.tencent.spotmobwin.ad.cache.AdCache;
import com.tencent.spotmobwin.core.model.DeviceInfo;
import com.tencent.spotmobwin.core.model.SpotAdData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import static com.tencent.spotmobwin.ad.SpotRequester.MSG_CHECK_SUCCESS;
import static com.tencent.spotmobwin.ad.SpotRequester.MSG_HORIZONTAL_DOWNLOAD;
import static com.tencent.spotmobwin.ad.SpotRequester.MSG_VERTICAL_DOWNLOAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpotMessageHandlerTest {
	private Activity host;
	private SpotAdModel model;
	private SpotMessageHandler handler;

	@Before
	public void setUp() throws IOException {
		// Nothing listens on the proxy port, so the model's own requests fail and change nothing.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		host = SpotTestSupport.hostActivity();
		model = new SpotAdModel(host, "test-app", "test");
		model.context = host;
		handler = new SpotMessageHandler(model);
	}

	@After
	public void tearDown() {
		model.destroy();
	}

	/**
	 * prepareSpot's own downloads fail, and their answers wait in the main looper, which these
	 * tests never run.
	 */
	@Test
	public void adIsCachedOnceWhenBothCurrentImagesArrived() {
		AdCache cache = SpotAdModel.selectAdCache;
		// The expected cache after each step: spot 7 gets both images and is cached once. Spot 8's
		// vertical download fails, so spot 8 is never cached. Spot 9 gets only its horizontal
		// image plus spot 8's stale vertical one, so it is not cached. After an empty SpotInfo,
		// even spot 9's own vertical image leaves it uncached.
		model.prepareSpot(spot(7));
		// With only the vertical image in, nothing may be cached yet; the ad is expected to be
		// stored only once its second image arrives.
		download(MSG_VERTICAL_DOWNLOAD, url(7, "vertical"), "v");
		assertTrue(cache.getRecords().isEmpty());
		download(MSG_HORIZONTAL_DOWNLOAD, url(7, "horizontal"), "h");
		assertEquals(1, cache.getRecords().size());
		assertNotNull(cache.getSpot(7));

		model.prepareSpot(spot(8));
		// A null path is how a failed download is passed, so the horizontal success that follows
		// must not be enough to cache spot 8.
		download(MSG_VERTICAL_DOWNLOAD, url(8, "vertical"), null);
		download(MSG_HORIZONTAL_DOWNLOAD, url(8, "horizontal"), "h");
		assertNull(cache.getSpot(8));

		// The vertical image of spot 8 arrives late, while spot 9 is current.
		model.prepareSpot(spot(9));
		// The URL still names spot 8, so this image must not count toward spot 9, whose own
		// vertical image never arrives in this step.
		download(MSG_VERTICAL_DOWNLOAD, url(8, "vertical"), "v");
		download(MSG_HORIZONTAL_DOWNLOAD, url(9, "horizontal"), "h");
		assertNull(cache.getSpot(9));

		// A spot without images leaves none current, and the late image of spot 9 is dropped.
		model.prepareSpot(new SpotInfo());
		download(MSG_VERTICAL_DOWNLOAD, url(9, "vertical"), "v");
		assertNull(cache.getSpot(9));
	}

	@Test
	public void checkSuccessDeletesTheListedAds() throws IOException {
		// Both ads get real, empty image files, so the test can see whether deleting an ad removes
		// its files as well as its cache record.
		SpotAdData kept = cached(1);
		SpotAdData listed = cached(2);
		ResCheckSpot res = new ResCheckSpot();
		res.deleteList.add(2);
		check(res);
		assertNull(SpotAdModel.selectAdCache.getSpot(2));
		// Deleting a listed ad is expected to remove both of its image files, not only its cache
		// entry.
		assertFalse(new File(listed.getVerticalImagePath()).exists());
		assertFalse(new File(listed.getHorizontalImagePath()).exists());
		assertNotNull(SpotAdModel.selectAdCache.getSpot(1));
		assertTrue(new File(kept.getVerticalImagePath()).exists());
	}

	@Test
	public void recommendWithoutLocalAdShowsNothing() {
		ResCheckSpot res = new ResCheckSpot();
		// No ad 5 was cached, so the recommendation has nothing local to show.
		res.recommendSpotId = 5;
		check(res);
		assertNull(shadowOf(host).getNextStartedActivity());
		assertEquals(1, SpotTestSupport.finishedCount);
	}

	/**
	 * The last request was just now, so only a rate of 0 asks for a refresh. With no active
	 * network, DeviceInfo keeps the network code set here.
	 */
	@Test
	public void shouldRefreshUsesTheRateOfTheNetwork() {
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// This stamps the last request as now, so the elapsed time is close to zero: a rate of 1
		// hour is not yet due, while a rate of 0 is.
		SpotUtils.saveLastRequestTime(host);
		// With 2G=1, 3G=0 and WIFI=1, only codes 2 and 3 are expected to refresh. The next two
		// blocks show that codes 0, 6 and -1 are expected to use the 2G rate and code 1 the WIFI
		// rate.
		rates(1, 0, 1);
		assertFalse(refreshOn(1));
		assertTrue(refreshOn(2) && refreshOn(3));
		assertFalse(refreshOn(0) || refreshOn(6) || refreshOn(-1));

		rates(0, 1, 1);
		assertFalse(refreshOn(1) || refreshOn(2) || refreshOn(3));
		assertTrue(refreshOn(0) && refreshOn(6) && refreshOn(-1));

		rates(1, 1, 0);
		assertTrue(refreshOn(1));
	}

	private static SpotInfo spot(int id) {
		SpotInfo spot = new SpotInfo();
		spot.spotId = id;
		// Map.of is immutable, so its entries are copied into a HashMap. The URLs are the ones
		// url() builds, so download messages can name this spot's images.
		spot.imageUrls = new HashMap<String, String>(Map.of("vertical", url(id, "vertical"), "horizontal", url(id, "horizontal")));
		return spot;
	}

	private static String url(int id, String side) {
		return "http://files.example:8080/" + id + "/ad_" + side + ".png";
	}

	private void download(int what, String url, String path) {
		// The downloaded file's path travels in obj, with null for a failed download. The source
		// URL goes in the data bundle under "url", which the handler gets to match the image.
		Message msg = Message.obtain(null, what, path);
		msg.getData().putString("url", url);
		handler.handleMessage(msg);
	}

	private void check(ResCheckSpot res) {
		handler.handleMessage(Message.obtain(null, MSG_CHECK_SUCCESS, res));
	}

	private SpotAdData cached(int id) throws IOException {
		SpotAdData ad = new SpotAdData();
		ad.setSpotId(id);
		File vertical = new File(host.getFilesDir(), id + "_v.png");
		File horizontal = new File(host.getFilesDir(), id + "_h.png");
		// createNewFile returns false when the file already exists, so calling this twice with the
		// same id in one test fails the assertion.
		assertTrue(vertical.createNewFile() && horizontal.createNewFile());
		ad.setVerticalImagePath(vertical.getPath());
		ad.setHorizontalImagePath(horizontal.getPath());
		SpotAdModel.selectAdCache.add(ad);
		return ad;
	}

	/** Sets the reget rates, in hours. */
	private static void rates(long rate2g, long rate3g, long rateWifi) {
		SpotSysSetting sys = new SpotSysSetting();
		// hasUpdate is set because saveSettings ignores a sys block that is not flagged as an
		// update, as SpotSettingsTest checks. The app block is passed as null.
		sys.hasUpdate = true;
		sys.regetRates = new HashMap<String, Long>(Map.of("2G", rate2g, "3G", rate3g, "WIFI", rateWifi));
		SpotAdModel.config.saveSettings(SpotAdModel.appContext, null, sys);
	}

	private boolean refreshOn(int networkType) {
		DeviceInfo.networkType = networkType;
		return model.shouldRefresh();
	}
}
