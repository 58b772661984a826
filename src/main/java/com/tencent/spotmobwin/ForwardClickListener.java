/*
 * Steps the detail web view forward one history entry when there is one; when there is none, the
 * tap does nothing.
 */
package com.tencent.spotmobwin;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
	final SpotActivity activity;

	ForwardClickListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.detailWebView.canGoForward()) {
			activity.detailWebView.goForward();
		}
	}
}
