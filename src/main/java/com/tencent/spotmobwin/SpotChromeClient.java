package com.tencent.spotmobwin;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hides the progress image once a detail page reports full progress, which can come before
 * onPageFinished. Pages in the spot web view are left alone.
 */
class SpotChromeClient extends WebChromeClient {
	final SpotActivity activity;

	SpotChromeClient(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (view == activity.detailWebView && newProgress == 100) {
			if (activity.progressImage != null) {
				activity.progressImage.setVisibility(View.GONE);
			}
			if (activity.backButton != null) {
				activity.backButton.setEnabled(view.canGoBack());
			}
			if (activity.forwardButton != null) {
				activity.forwardButton.setEnabled(view.canGoForward());
			}
		}
	}
}
