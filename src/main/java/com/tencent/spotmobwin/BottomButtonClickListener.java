package com.tencent.spotmobwin;

import android.view.View;

/**
 * Opens the detail page, as a tap on the ad does, but sends no click report.
 */
class BottomButtonClickListener implements View.OnClickListener {
	final SpotActivity activity;

	BottomButtonClickListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.state = SpotActivity.STATE_DETAIL;
		activity.handleState();
	}
}
