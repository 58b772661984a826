package com.tencent.spotmobwin;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the spot web view, seen when the finger lifts, counts as a click on the ad and opens
 * the detail page. Other events go on to the web view.
 */
class WebTouchListener implements View.OnTouchListener {
	final SpotActivity activity;

	WebTouchListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			activity.adController.reportClick();
			activity.state = SpotActivity.STATE_DETAIL;
			activity.handleState();
			return true;
		}
		return false;
	}
}
