package com.tencent.spotmobwin;

import android.view.View;

/**
 * The detail toolbar's quit button: it ends the whole ad screen, not only the detail page.
 */
class QuitClickListener implements View.OnClickListener {
	final SpotActivity activity;

	QuitClickListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
		SpotAdManager.getListener().onSpotActivityFinished();
	}
}
