/*
 * Opens SpotActivity under Robolectric with an Intent carrying spot 7, whose vertical image is a
 * real file in the host's files folder. Each test then drives the main looper: a countdown that
 * ends reports the play and finishes, a missing image finishes at once, and a tap opens the detail
 * page and holds the countdown until back is pressed. Requests go to the server from startServer,
 * and waitFor polls for them because they are sent on background threads.
 */
package com.tencent.spotmobwin;

import MobWinSpot.ReqClickSpot;
import MobWinSpot.ReqSpotPlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.spotmobwin.ad.SpotAdModel;
import com.tencent.spotmobwin.core.model.SpotAdData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import spotserver.SpotAdServer;

import static com.tencent.spotmobwin.SpotTestSupport.finishedCount;
import static com.tencent.spotmobwin.SpotTestSupport.hostActivity;
import static com.tencent.spotmobwin.SpotTestSupport.startServer;
import static com.tencent.spotmobwin.SpotTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad screen as the library opens it: an Intent carrying the cached ad.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotActivityTest {
	private SpotAdServer server;
	private ActivityController<SpotActivity> controller;
	private SpotActivity activity;
	private Activity host;
	private File image;

	@Before
	public void setUp() throws Exception {
		// startServer sets the proxy properties that ResponseCallback's route planner reads, so it
		// must run before any request.
		server = startServer();
		host = hostActivity();
		image = new File(host.getFilesDir(), "ad_vertical.png");
		// The picture must exist as a file; missingAdFileWithoutListenerFinishes deletes it to
		// make a new activity finish.
		try (InputStream in = getClass().getResourceAsStream("/pictures/ad_vertical.png")) {
			Files.copy(in, image.toPath());
		}
		SpotAdData ad = new SpotAdData();
		ad.setSpotId(7);
		ad.setCheckSid("check-7");
		ad.setLinkUrl("http://ads.example/spot/page/7.html");
		ad.setVerticalImagePath(image.getPath());
		ad.setPrompt("prompt");
		Intent intent = new Intent(host, SpotActivity.class).putExtra("spotAdData", ad);
		// setup() runs create, start and resume, so the countdown is already ticking.
		controller = Robolectric.buildActivity(SpotActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * On an xhdpi screen the title's 24 dp are 48 pixels.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void countdownEndReportsPlayAndFinishes() throws Exception {
		// The ad page loads the local picture as a file URL built from the vertical path.
		assertEquals("file://" + image.getPath(), shadowOf(spotWebView()).getLastLoadedUrl());
		// The prompt bar is the second child of the web view's container, and its second child is
		// the title.
		ViewGroup promptBar = (ViewGroup) ((ViewGroup) spotWebView().getParent()).getChildAt(1);
		assertEquals(48f, ((TextView) promptBar.getChildAt(1)).getTextSize(), 0f);
		assertFalse(activity.isFinishing());
		runCountdown();
		// The play report is posted from a background thread, so the looper is idled until the
		// server has it.
		waitFor(() -> server.requests("report_spot_play").size() == 1);
		ReqSpotPlay play = (ReqSpotPlay) server.requests("report_spot_play").get(0);
		assertEquals(7, play.spotId);
		assertEquals("check-7", play.checkSid);
		assertTrue(activity.isFinishing());
		// The counting listener from hostActivity is told once.
		assertEquals(1, finishedCount);
	}

	@Test
	public void missingAdFileWithoutListenerFinishes() {
		SpotAdModel model = new SpotAdModel(host, "app-1", "tag");
		// With no listener to notify, the activity itself must finish.
		SpotAdManager.setListener(null);
		assertTrue(image.delete());
		// A second activity from the same Intent finds the picture gone.
		assertTrue(Robolectric.buildActivity(SpotActivity.class, activity.getIntent()).setup().get().isFinishing());
		model.destroy();
	}

	@Test
	public void tapOpensDetailPageAndBackResumesTheCountdown() throws Exception {
		// The host went to the background and came back before the tap.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP at (10, 10) is taken as a tap.
		spotWebView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("http://ads.example/spot/page/7.html", shadowOf(activity.detailWebView).getLastLoadedUrl());
		waitFor(() -> server.requests("click_spot").size() == 1);
		assertEquals(7, ((ReqClickSpot) server.requests("click_spot").get(0)).spotId);
		// Six seconds pass while the detail page is open, and the activity stays, so the countdown
		// is held while the page shows.
		runCountdown();
		assertFalse(activity.isFinishing());

		// Back shows the ad again and the countdown continues; six more seconds end its five.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, ((View) spotWebView().getParent()).getVisibility());
		runCountdown();
		assertTrue(activity.isFinishing());
	}

	private WebView spotWebView() {
		// The web view is the first child of the first child of the content root.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
	}

	private void runCountdown() {
		// Six seconds exceed the default 5 s duration, so the timer's done message is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}
}
