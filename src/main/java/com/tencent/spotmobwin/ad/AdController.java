package com.tencent.spotmobwin.ad;

import android.os.Handler;

import com.tencent.spotmobwin.SpotActivity;
import com.tencent.spotmobwin.core.model.SpotAdData;

/**
 * Sends the ad screen's play and click reports for one ad. Replies reach the activity's handler.
 * After release the requester is gone and both reports do nothing.
 */
public class AdController {
	private SpotActivity activity;
	private SpotAdData adData;
	private Handler handler;
	private SpotRequester requester;

	public AdController(SpotActivity activity, SpotAdData adData, Handler handler) {
		this.activity = activity;
		this.adData = adData;
		this.handler = handler;
		this.requester = new SpotRequester();
	}

	/**
	 * Reports the ad as played, with its load time as the cost and source 0, not as a live test.
	 */
	public void reportPlay() {
		if (requester != null) {
			requester.reportSpotPlay(activity, SpotAdModel.getSpotUrl(), adData.getCheckSid(), adData.getSpotId(), adData.getLoadTime(), 0, false, handler);
		}
	}

	/**
	 * Reports a tap on the ad as click type 1.
	 */
	public void reportClick() {
		if (requester != null) {
			requester.clickSpot(activity, SpotAdModel.getSpotUrl(), adData.getCheckSid(), adData.getSpotId(), 1, handler);
		}
	}

	/**
	 * releaseResponses clears the response templates that every SpotRequester shares, not only
	 * this one's.
	 */
	public void release() {
		if (requester != null) {
			requester.releaseResponses();
			requester = null;
		}
	}
}
