/*
 * Checks three helpers of SpotRequester. decodeResponse should give a packet's "res" struct only
 * when its class fits the request type. readStreamBytes should read a whole stream or give null.
 * adjustBitmap should stretch an ad image to the screen or rotate it. Packets are encoded with
 * UniPacket under the "res" key, and the test images are PNGs made on the fly.
 */
package com.tencent.spotmobwin.ad;

import MobWin.ResActivateApp;

import MobWinSpot.ResCheckSpot;
import MobWinSpot.ResClickSpot;
import MobWinSpot.ResGetSpot;
import MobWinSpot.ResSpotAppLaunch;
import MobWinSpot.ResSpotPlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.qq.jce.wup.UniPacket;
import com.qq.taf.jce.JceStruct;
import com.tencent.spotmobwin.utils.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * NATIVE graphics make Robolectric encode, decode and rotate real pixels, which the getPixel
 * checks below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpotRequesterTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void decodeResponseReadsTheStructOfTheRequestType() {
		JceStruct[] structs = { new ResSpotAppLaunch(), new ResActivateApp(), new ResGetSpot(), new ResSpotPlay(), new ResClickSpot(), new ResCheckSpot() };
		// Each type pairs by index with the structs array: 1 ResSpotAppLaunch, 6 ResActivateApp, 2
		// ResGetSpot, 3 ResSpotPlay, 4 ResClickSpot, 7 ResCheckSpot.
		int[] types = { 1, 6, 2, 3, 4, 7 };
		for (int i = 0; i < types.length; i++) {
			assertEquals(structs[i].getClass(), SpotRequester.decodeResponse(packet(structs[i]), types[i]).getClass());
			// The next struct in the array is always of another class, so this packet must not
			// decode for the type at index i. At i = 5 the index wraps to 0, which puts a
			// ResSpotAppLaunch under type 7.
			assertNull(SpotRequester.decodeResponse(packet(structs[(i + 1) % structs.length]), types[i]));
		}
		assertNull(SpotRequester.decodeResponse(null, 1));
		// Type 5 is in no pair above, so even a well-formed packet is expected to give null.
		assertNull(SpotRequester.decodeResponse(packet(new ResSpotPlay()), 5));
	}

	@Test
	public void readStreamBytesReturnsAllBytesOrNull() {
		// 0xff and -128 have the high bit set, so they show that bytes come back unchanged rather
		// than altered by their sign.
		byte[] data = { 0, 1, (byte) 0xff, 127, -128 };
		assertArrayEquals(data, SpotRequester.readStreamBytes(new ByteArrayInputStream(data)));
		// An empty stream is expected to give an empty array, not null.
		assertEquals(0, SpotRequester.readStreamBytes(new ByteArrayInputStream(new byte[0])).length);
		assertNull(SpotRequester.readStreamBytes(null));
		// Fails after the first byte, so a partial array must not come back.
		assertNull(SpotRequester.readStreamBytes(new InputStream() {
			private int count = 0;

			@Override
			public int read() throws IOException {
				if (count++ == 0) {
					return 1;
				}
				throw new IOException("broken");
			}
		}));
	}

	/**
	 * The test bitmaps are 30 x 60 with a red block in the top left corner, to tell the rotations
	 * apart.
	 */
	@Test
	public void adjustBitmapStretchesToTheScreenOrRotates() {
		SpotRequester requester = new SpotRequester();
		int width = DensityUtil.getScreenWidth(context);
		int height = DensityUtil.getScreenHeight(context);
		// The default Robolectric screen is portrait, and the expected sizes below rely on that.
		assertTrue(width < height);
		// In mode 1 a portrait image is stretched to the screen's width x height, and a landscape
		// image to height x width.
		decode(width, height, requester.adjustBitmap(png(30, 60), 1, context));
		decode(height, width, requester.adjustBitmap(png(60, 30), 1, context));
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(height, DensityUtil.getScreenWidth(context));
		// width and height still hold the portrait values. After the switch to landscape, a
		// portrait image still comes out width x height, so the image's shape picks the target,
		// not the screen's current orientation.
		decode(width, height, requester.adjustBitmap(png(30, 60), 1, context));

		// Modes 2 and 3 turn a 30 x 60 image into 60 x 30 without stretching it. Mode 2 turns it
		// clockwise, so the red top-left block ends up at the top right and (57, 2) is red. Mode 3
		// turns it the other way, so the block ends up at the bottom left and (2, 27) is red.
		assertEquals(Color.RED, decode(60, 30, requester.adjustBitmap(png(30, 60), 2, context)).getPixel(57, 2));
		assertEquals(Color.RED, decode(60, 30, requester.adjustBitmap(png(30, 60), 3, context)).getPixel(2, 27));
	}

	private static byte[] packet(JceStruct res) {
		UniPacket packet = new UniPacket();
		packet.setEncodeName("UTF-8");
		packet.put("res", res);
		return packet.encode();
	}

	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		int[] red = new int[100];
		Arrays.fill(red, Color.RED);
		// With a stride of 10, the 100 red pixels fill the 10 x 10 block at (0, 0).
		bitmap.setPixels(red, 0, 10, 0, 0, 10, 10);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality value, so the colors survive exactly.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Decodes png and checks its size. */
	private static Bitmap decode(int width, int height, byte[] png) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		// Comparing "WxH" strings puts both dimensions into one failure message.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
		return bitmap;
	}
}
