/*
 * Steps the detail web view back one history entry when there is one; when there is none, the tap
 * does nothing.
 */
package com.tencent.spotmobwin;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final SpotActivity activity;

	BackClickListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.detailWebView.canGoBack()) {
			activity.detailWebView.goBack();
		}
	}
}
