package com.tencent.spotmobwin;

import android.os.Handler;
import android.os.Message;

/**
 * The ad screen's handler. The countdown's ticks run on it, and so do the replies to the play and
 * click reports; only MSG_TIMER_DONE is acted on here.
 */
class SpotHandler extends Handler {
	final SpotActivity activity;

	SpotHandler(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SpotActivity.MSG_TIMER_DONE:
			// The ad was shown for its full time: report the play, then close the screen.
			if (activity.adController != null) {
				activity.adController.reportPlay();
			}
			activity.finish();
			SpotAdManager.getListener().onSpotActivityFinished();
			break;
		default:
			break;
		}
	}
}
