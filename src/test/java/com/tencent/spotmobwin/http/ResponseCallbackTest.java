/*
 * Runs failure paths of ResponseCallback against the local SpotAdServer that SpotTestSupport
 * starts: a refused connection, a missing picture, and an answer that is not a packet. Each case
 * is checked by the message or code it ends in. Messages reach a main-looper Handler that copies
 * them into received, and assertReceived waits for the first one before checking its what and
 * arg1.
 */
package com.tencent.spotmobwin.http;

import MobWin.SettingVersions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.spotmobwin.SpotTestSupport;
import com.tencent.spotmobwin.ad.SpotAdModel;
import com.tencent.spotmobwin.ad.SpotRequester;

import org.apache.http.HttpResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import spotserver.SpotAdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ResponseCallbackTest {
	private static final String MISSING = "http://files.example:8080/x/missing.png";

	private final List<Message> received = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Android recycles a Message once handleMessage returns, so a copy is kept instead.
			received.add(Message.obtain(msg));
		}
	};
	private SpotAdServer server;
	private Activity host;

	@Before
	public void setUp() {
		server = SpotTestSupport.startServer();
		host = SpotTestSupport.hostActivity();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void refusedConnectionFailsTheCheck() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Pointing the proxy port at a port that was just closed makes the connection itself fail.
		// That is expected to end in MSG_CHECK_FAILED with RESULT_CODE_7F002.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		new SpotRequester().checkSpot(host, SpotAdModel.getSpotUrl(), new ArrayList(), new ArrayList(), new SettingVersions(), handler);
		assertReceived(SpotRequester.MSG_CHECK_FAILED, ResponseListener.RESULT_CODE_7F002);
	}

	@Test
	public void missingPictureIsAnEmptyDownload() throws Exception {
		// The server answers 404 when /pictures/missing.png is not on the classpath. The requester
		// is expected to report this as MSG_VERTICAL_DOWNLOAD with arg1 0 and no file path, with
		// the URL still in the data bundle.
		new SpotRequester().downloadResource(host, MISSING, handler, 7);
		assertReceived(SpotRequester.MSG_VERTICAL_DOWNLOAD, 0);
		assertNull(received.get(0).obj);
		assertEquals(MISSING, received.get(0).getData().getString("url"));

		// The value starts at 0, meaning no answer yet. An AtomicInteger makes a value set by the
		// callback visible to the waitFor lambda, even if the callback runs on another thread.
		final AtomicInteger code = new AtomicInteger();
		// The same URL through a bare callback with its own listener shows the raw result. The 404
		// is expected to arrive through the failure method as RESULT_CODE_7F001, while a success
		// would set 200.
		ResponseCallback.execute(new ResponseCallback(MISSING, false, SpotRequester.MSG_TYPE_DOWNLOAD, null, new ResponseListener() {
			@Override
			public void handleResponse(int failure, ResponseCallback callback) {
				code.set(failure);
			}

			@Override
			public void handleResponse(HttpResponse response, ResponseCallback callback) {
				code.set(200);
			}
		}, null));
		SpotTestSupport.waitFor(() -> code.get() != 0);
		assertEquals(ResponseListener.RESULT_CODE_7F001, code.get());
	}

	@Test
	public void undecodableAnswerFailsTheLaunch() throws Exception {
		// The requester's own listener; its class is not visible from this package.
		Field field = SpotRequester.class.getDeclaredField("responseListener");
		field.setAccessible(true);
		ResponseListener listener = (ResponseListener) field.get(new SpotRequester());
		// The answer to this picture URL is not an encoded packet, so as a launch request it must
		// end in MSG_APP_LAUNCH_FAILED with RESULT_CODE_7F010.
		ResponseCallback.execute(new ResponseCallback("http://files.example:8080/x/ad_vertical.png", false, SpotRequester.MSG_TYPE_LAUNCH_SPOT, null, listener, handler));
		assertReceived(SpotRequester.MSG_APP_LAUNCH_FAILED, ResponseListener.RESULT_CODE_7F010);
	}

	private void assertReceived(int what, int arg1) throws InterruptedException {
		// Only the first message received is checked.
		SpotTestSupport.waitFor(() -> !received.isEmpty());
		assertEquals(what, received.get(0).what);
		assertEquals(arg1, received.get(0).arg1);
	}
}
