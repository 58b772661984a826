/*
 * Reloads the page the detail web view currently shows; the spot web view is left as it is.
 */
package com.tencent.spotmobwin;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
	final SpotActivity activity;

	RefreshClickListener(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.detailWebView.reload();
	}
}
