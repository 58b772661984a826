package com.tencent.spotmobwin;

import android.view.View;

/**
 * The corner quit button on the spot screen, which showQuitButton adds in place of the countdown.
 */
class QuitButtonClickListener implements View.OnClickListener {
	final SpotActivity activity;

	QuitButtonClickListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
		SpotAdManager.getListener().onSpotActivityFinished();
	}
}
