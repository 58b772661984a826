package com.tencent.spotmobwin;

/**
 * Holds the host's listener. The library reads it whenever an ad session ends, so the host sets it
 * before creating SpotAdModel.
 */
public class SpotAdManager {
	private static SpotAdListener listener = null;

	public interface SpotAdListener {
		/**
		 * Called when an ad session ends: the ad screen closed, or there was nothing to show.
		 */
		void onSpotActivityFinished();
	}

	public static SpotAdListener getListener() {
		return listener;
	}

	public static void setListener(SpotAdListener spotAdListener) {
		listener = spotAdListener;
	}
}
