package com.tencent.spotmobwin;

import android.view.View;

/**
 * Hands the detail page's current URL to a browser the user picks.
 */
class JumpOutClickListener implements View.OnClickListener {
	final SpotActivity activity;

	JumpOutClickListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		SpotActivity.openInBrowser(activity.currentUrl, activity);
	}
}
