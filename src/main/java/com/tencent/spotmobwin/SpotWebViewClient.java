package com.tencent.spotmobwin;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shared by the spot and detail web views, but only the detail view's pages move currentUrl, the
 * progress image and the back and forward buttons.
 */
class SpotWebViewClient extends WebViewClient {
	final SpotActivity activity;

	SpotWebViewClient(SpotActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (view == activity.detailWebView) {
			activity.currentUrl = url;
			// The toolbar and progress image are built after the web view, so they may not exist
			// yet.
			if (activity.progressImage != null) {
				activity.progressImage.setVisibility(View.VISIBLE);
			}
			updateButtons(view);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (view == activity.detailWebView) {
			if (activity.progressImage != null) {
				activity.progressImage.setVisibility(View.GONE);
			}
			updateButtons(view);
		}
	}

	private void updateButtons(WebView view) {
		if (activity.backButton != null) {
			activity.backButton.setEnabled(view.canGoBack());
		}
		if (activity.forwardButton != null) {
			activity.forwardButton.setEnabled(view.canGoForward());
		}
	}
}
