/*
 * Runs the host's jobs against the server from startServer: starting SpotAdModel, prefetching an
 * ad into AdCache, and fetchAds opening SpotActivity or deleting ads. Each test builds a model for
 * app-1 on a host from hostActivity, then polls with waitFor, because every request answers on a
 * background thread and reaches the model through the main looper. Results are checked in the
 * server's recorded requests, the stored files and settings, and the cache. tearDown destroys the
 * model, so each test must create one.
 */
package com.tencent.spotmobwin.ad;

import MobWinSpot.ReqCheckSpot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.spotmobwin.SpotActivity;
import com.tencent.spotmobwin.ad.cache.AdCache;
import com.tencent.spotmobwin.core.model.SpotAdData;
import com.tencent.spotmobwin.core.model.SpotSettings;
import com.tencent.spotmobwin.utils.DensityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import spotserver.SpotAdServer;

import static com.tencent.spotmobwin.SpotTestSupport.finishedCount;
import static com.tencent.spotmobwin.SpotTestSupport.hostActivity;
import static com.tencent.spotmobwin.SpotTestSupport.startServer;
import static com.tencent.spotmobwin.SpotTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's jobs, from new SpotAdModel to the SpotActivity intent, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotAdModelTest {
	private SpotAdServer server;
	private Activity host;
	private SpotAdModel model;

	@Before
	public void setUp() {
		server = startServer();
		host = hostActivity();
		// isReady is static and outlives one test, so it is cleared before each.
		SpotAdModel.isReady = false;
	}

	@After
	public void tearDown() {
		model.destroy();
		server.stop();
	}

	@Test
	public void startReportsActivationOnceAndSavesSettingsAndPictures() throws Exception {
		// The resource base saved in the settings plus 320_1_0/back.png.
		String pictureUrl = "http://files.example:8080/mobwin/spot_res/320_1_0/back.png";
		model = new SpotAdModel(host, "app-1", "tag");
		// Waits for start to finish, for the activation to be remembered and for back.png to reach
		// the bitmap cache.
		waitFor(() -> SpotAdModel.isReady && ActivationReporter.isActivated(host)
				&& SpotPictureManager.getInstance().getBitmapCache().get("back.png") != null);
		// Operation 0 names the picture as downloaded.
		assertNotNull(SpotFileStore.readFile(DensityUtil.getImageFileName(pictureUrl, 0), host));
		SpotSettings saved = new SpotSettings();
		saved.loadSettings(host);
		assertEquals(1L, saved.getSysTimeStamp());
		assertEquals("http://files.example:8080/mobwin/spot_res/", SpotSettings.getResourceUrl());

		model.destroy();
		// A second start sends launch again, but activation is not sent a second time because
		// ActivationReporter already records it.
		model = new SpotAdModel(host, "app-1", "tag");
		waitFor(() -> server.requests("launch_spot_app").size() == 2);
		assertEquals(1, server.requests("activate_spot_app").size());
	}

	@Test
	public void prefetchWritesBothImagesAndKeepsTheAdAcrossStarts() throws Exception {
		model = new SpotAdModel(host, "app-1", "tag");
		// A record appears once the prefetched ad and its images are stored.
		waitFor(() -> !SpotAdModel.getAdCache().getRecords().isEmpty());
		// A saved time after 0 shows the get_spot request was made.
		assertTrue(SpotUtils.getLastRequestTime(host) > 0);
		SpotAdData ad = SpotAdModel.getAdCache().getSpot(1);
		assertTrue(new File(ad.getVerticalImagePath()).exists());
		assertTrue(new File(ad.getHorizontalImagePath()).exists());
		// A new AdCache reads the saved file, so the ad survives a restart.
		assertEquals("http://ads.example/spot/page/1.html", new AdCache(host).getSpot(1).getAdLink());
	}

	@Test
	public void fetchAdsOpensSpotActivityWithACachedAdOnly() throws Exception {
		model = new SpotAdModel(host, "app-1", "tag");
		// Called before any ad is cached: the listener is told at once and no check_spot is sent.
		model.fetchAds(host);
		assertEquals(1, finishedCount);
		assertTrue(server.requests("check_spot").isEmpty());

		waitFor(() -> !SpotAdModel.getAdCache().getRecords().isEmpty());
		model.fetchAds(host);
		Intent[] started = new Intent[1];
		// The lambda cannot assign a local, so the started Intent is kept in a one-element array.
		waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
		assertEquals(SpotActivity.class.getName(), started[0].getComponent().getClassName());
		SpotAdData ad = (SpotAdData) started[0].getSerializableExtra("spotAdData");
		assertEquals(1, ad.getSpotId());
		assertEquals("check-1", ad.getCheckSid());
		// The check lists only the cached spot id 1.
		assertEquals("[1]", ((ReqCheckSpot) server.requests("check_spot").get(0)).getCheckList().toString());

		// The first ad is left after 1 s; the next one that fetchAds opens counts down from 0.
		ActivityController<SpotActivity> first = Robolectric.buildActivity(SpotActivity.class, started[0]).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Leaving the first ad saves its 1 s of passed time.
		first.pause().saveInstanceState(new Bundle());
		model.fetchAds(host);
		waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
		SpotActivity next = Robolectric.buildActivity(SpotActivity.class, started[0]).setup().get();
		// 4500 ms stays under the 5 s duration; had the next ad counted on from the first ad's 1
		// s, it would have finished at 4 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertFalse(next.isFinishing());
	}

	@Test
	public void fetchAdsDeletesTheOnlyAdAndPreloadsAnother() throws Exception {
		model = new SpotAdModel(host, "app-1", "tag");
		waitFor(() -> !SpotAdModel.getAdCache().getRecords().isEmpty());
		SpotAdData deleted = SpotAdModel.getAdCache().getSpot(1);
		// The server's next check answer asks for spot 1 to be deleted.
		server.askDelete(1);
		model.fetchAds(host);
		// With nothing left to show, the listener is told instead of an activity being started.
		waitFor(() -> finishedCount == 1);
		assertNull(SpotAdModel.getAdCache().getSpot(1));
		assertFalse(new File(deleted.getVerticalImagePath()).exists());
		assertFalse(new File(deleted.getHorizontalImagePath()).exists());
		assertNull(shadowOf(host).getNextStartedActivity());

		// The deletion leads to another get_spot, which stores spot 2 with both images.
		waitFor(() -> SpotAdModel.getAdCache().getSpot(2) != null);
		SpotAdData preloaded = SpotAdModel.getAdCache().getSpot(2);
		assertTrue(new File(preloaded.getVerticalImagePath()).exists());
		assertTrue(new File(preloaded.getHorizontalImagePath()).exists());
	}
}
