/*
 * Full-screen activity that shows a locally stored ad page in one web view with a timer bar, and
 * can switch to a second web view with a browser-style toolbar for the ad's link. The int state
 * decides which layout is visible. handleState, the lifecycle callbacks and onKeyDown read it to
 * build, show or hide the spot and detail layouts, each created lazily and kept for reuse. The
 * timer's elapsed time is kept in shared preferences under spotPassedTime, so leaving and
 * re-entering the spot page resumes it rather than restarting. Once returnedFromActivity is set, a
 * quit button takes the place of the timer bar.
 */
package com.tencent.spotmobwin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.spotmobwin.ad.AdController;
import com.tencent.spotmobwin.ad.SpotAdModel;
import com.tencent.spotmobwin.ad.SpotLog;
import com.tencent.spotmobwin.ad.SpotPictureManager;
import com.tencent.spotmobwin.core.model.SpotAdData;
import com.tencent.spotmobwin.ad.view.ButtonView;
import com.tencent.spotmobwin.ad.view.ProgressImageView;
import com.tencent.spotmobwin.ad.view.TimerView;
import com.tencent.spotmobwin.utils.DensityUtil;

import java.io.File;

public class SpotActivity extends Activity {
	/**
	 * Values held in state: 0 spot, 1 detail, 2 closing, 3 to 5 overlays.
	 */
	private static final int STATE_SPOT = 0;
	static final int STATE_DETAIL = 1;
	private static final int STATE_CLOSING = 2;
	private static final int STATE_OVERLAY_A = 3;
	private static final int STATE_OVERLAY_B = 4;
	private static final int STATE_OVERLAY_C = 5;
	public static final String BROWSER_PACKAGE = "com.android.browser";
	private static final int ACTION_OPEN_1 = 1;
	private static final int ACTION_OPEN_2 = 2;
	private static final int ACTION_OPEN_3 = 3;
	private static final int ACTION_OPEN_4 = 4;
	public static final String BROWSER_ACTIVITY = "com.android.browser.BrowserActivity";
	public static final String TAG = "SpotActivity";
	public static final int MSG_TIMER_TICK = 100;
	public static final int MSG_TIMER_DONE = 101;
	public static final int MSG_CLOSE = 102;
	public static final int MSG_SAVE_TIME = 103;
	private static final int ACTION_NONE = 0;
	private static final int ACTION_BACK = 1;
	private static final int ACTION_FORWARD = 2;
	private static final int ACTION_REFRESH = 3;
	private static final int REQUEST_CODE_1 = 1001;
	private static final int REQUEST_CODE_2 = 1002;
	private static final int REQUEST_CODE_3 = 1003;
	ProgressImageView progressImage;
	/**
	 * Opened in onCreate under the name spot_mobwin and nulled in onDestroy. startSpotTimer reads
	 * the spotPassedTime key and saveSpotTime writes it, so both need it open.
	 */
	SharedPreferences prefs;
	/**
	 * Read from the spotAdData intent extra; it supplies the link, both image paths, the duration,
	 * the title and the id used to evict the cache entry.
	 */
	SpotAdData adData;
	TimerView timerView;
	ButtonView backButton;
	ButtonView forwardButton;
	private ButtonView refreshButton;
	private ButtonView jumpOutButton;
	private ButtonView quitButton;
	private ButtonView quitSpotButton;
	AdController adController;
	/**
	 * Set only in onSaveInstanceState; while it is still null, restoreUrl falls back to the ad
	 * link.
	 */
	private Bundle savedState;
	ButtonView bottomButton;
	private final String MAPS_PACKAGE = "com.google.android.apps.maps";
	private final String MAPS_ACTIVITY = "com.google.android.maps.MapsActivity";
	private WebView spotWebView = null;
	WebView detailWebView = null;
	/**
	 * Indexes into the image-name arrays below, in the order normal, pressed, disabled. The
	 * jump-out, quit and refresh arrays hold two names, so indexDisabled is used only with back
	 * and forward.
	 */
	private final int indexNormal = 0;
	private final int indexPressed = 1;
	private final int indexDisabled = 2;
	private String[] backImages = new String[] { "back.png", "back_pressed.png", "back_disable.png" };
	private String[] forwardImages = new String[] { "forward.png", "forward_pressed.png", "forward_disable.png" };
	private String[] jumpOutImages = new String[] { "jumpout.png", "jumpout_pressed.png" };
	private String[] quitImages = new String[] { "quit.png", "quit_pressed.png" };
	private String[] refreshImages = new String[] { "refresh.png", "refresh_pressed.png" };
	final int quitButtonSize = 65;
	/**
	 * URL for the detail view, written into the instance-state bundle under the key currentUrl.
	 */
	String currentUrl = "";
	/**
	 * Local path loaded into the spot web view, picked from the landscape or portrait path by the
	 * current orientation.
	 */
	private String spotFilePath = "";
	/**
	 * Starts at the spot state. handleState, onKeyDown, onActivityResult and the listeners that
	 * open the detail page are the places that move it.
	 */
	int state = STATE_SPOT;
	private int delay = 0;
	/**
	 * Timer length in milliseconds. The 5000 default is replaced in onCreate by the ad's duration
	 * in seconds times 1000, e.g. 8 seconds gives 8000.
	 */
	private int durationMs = 5000;
	/**
	 * Last elapsed time read back from the timer by saveSpotTime.
	 */
	int passedTime = 0;
	boolean bottomButtonShown = false;
	private boolean finished = false;
	private String portraitImagePath = "";
	private String landscapeImagePath = "";
	private String adTitle = "";
	private FrameLayout rootFrame = null;
	private RelativeLayout spotLayout = null;
	private LinearLayout detailLayout = null;
	private LinearLayout promptBar = null;
	/**
	 * Only set, to true, in onActivityResult. Once true, the timer is not restarted and the quit
	 * button replaces the prompt bar.
	 */
	public boolean returnedFromActivity = false;
	boolean created = false;
	/**
	 * Toolbar listeners, each holding this activity. They are created with the activity, so a
	 * rebuilt detail layout reuses the same instances.
	 */
	private View.OnClickListener backListener = new BackClickListener(this);
	private View.OnClickListener forwardListener = new ForwardClickListener(this);
	private View.OnClickListener refreshListener = new RefreshClickListener(this);
	private View.OnClickListener jumpOutListener = new JumpOutClickListener(this);
	private View.OnClickListener quitListener = new QuitClickListener(this);
	/**
	 * The same handler is given to the timer, AdController and SpotPictureManager.
	 */
	Handler handler = new SpotHandler(this);

	/**
	 * Adds a fresh button centred 50 dp above the bottom of the spot layout and sets
	 * bottomButtonShown. Each call creates a new ButtonView, so the field refers to the latest
	 * one. An exception, such as one from a null spotLayout, is printed and leaves the flag
	 * unchanged.
	 */
	private void showBottomButton(Context context) {
		try {
			// After a return from another activity, the quit button goes up first, which also
			// stops the timer and drops the prompt bar.
			if (returnedFromActivity) {
				showQuitButton();
			}
			RelativeLayout.LayoutParams bottomButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			bottomButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bottomButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomButtonParams.bottomMargin = DensityUtil.dipToPx(50, context);
			bottomButton = new ButtonView(context);
			Bitmap bottomButtonBitmap = SpotPictureManager.getInstance().getBitmap("button.png");
			Bitmap bottomButtonBitmapPressed = SpotPictureManager.getInstance().getBitmap("button_pressed.png");
			bottomButton.setBackgroundImages(bottomButtonBitmap, bottomButtonBitmapPressed, null);
			bottomButton.setOnClickListener(new BottomButtonClickListener(this));
			spotLayout.addView(bottomButton, bottomButtonParams);
			bottomButtonShown = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the current bottomButton and, after a return, shows the quit button. The flag is
	 * cleared even when spotLayout is null and nothing was removed.
	 */
	private void hideBottomButton(View view) {
		if (spotLayout != null) {
			spotLayout.removeView(bottomButton);
			if (returnedFromActivity) {
				showQuitButton();
			}
		}
		bottomButtonShown = false;
	}

	/**
	 * Creates the spot web view only once; later calls keep it until releaseSpotViews nulls the
	 * field. Scrollbars and zoom are off and the initial scale is fixed at 100 percent, so the
	 * page cannot be rescaled by the user.
	 */
	private void initSpotWebView() {
		if (spotWebView == null) {
			spotWebView = new WebView(this);
			spotWebView.setWebViewClient(new SpotWebViewClient(this));
			spotWebView.setWebChromeClient(new SpotChromeClient(this));
			// The same colour as the spot layout behind it.
			spotWebView.setBackgroundColor(Color.BLACK);
			//Listener to manage click by user
			spotWebView.setOnTouchListener(new WebTouchListener(this));

			spotWebView.setInitialScale(100);
			spotWebView.setHorizontalScrollBarEnabled(false);
			spotWebView.setVerticalScrollBarEnabled(false);
			spotWebView.getSettings().setJavaScriptEnabled(true);
			WebSettings settings = spotWebView.getSettings();
			settings.setBuiltInZoomControls(false);
			settings.setSupportZoom(false);
			settings.setJavaScriptEnabled(true);
		}
	}

	/**
	 * Wraps an ACTION_VIEW intent for the URL in a chooser, so the user picks which app opens it.
	 * A null URL or context returns without starting anything.
	 */
	static void openInBrowser(String url, Context context) {
		if (url == null || context == null) {
			return;
		}
		Uri uri = Uri.parse(url);
		Intent intent = Intent.createChooser(new Intent("android.intent.action.VIEW", uri), "\u8bf7\u9009\u62e9\u6d4f\u89c8\u5668");
		if (intent != null) {
			context.startActivity(intent);
		}
	}

	/**
	 * Builds the spot screen once: the web view filling a black RelativeLayout, and a prompt bar
	 * 440 by 100 dp placed 32 dp above the bottom, holding the timer and a one-line title.
	 * initSpotWebView must have run first because spotWebView is added as is, and rootFrame must
	 * already exist.
	 */
	private void initSpotLayout() {
		if (spotLayout == null) {
			spotLayout = new RelativeLayout(this);
			spotLayout.setBackgroundColor(Color.BLACK);
			RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			spotLayout.addView(spotWebView, webParams);
			promptBar = new LinearLayout(this);
			promptBar.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams promptBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			Bitmap bmFrame = SpotPictureManager.getInstance().getBitmap("prompt_bar_frame.png");
			promptBar.setBackgroundDrawable(new BitmapDrawable(bmFrame));
			promptBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			promptBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			promptBarParams.bottomMargin = DensityUtil.dipToPx(32, this);
			promptBarParams.width = DensityUtil.dipToPx(440, this);
			promptBarParams.height = DensityUtil.dipToPx(100, this);
			spotLayout.addView(promptBar, promptBarParams);
			LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(DensityUtil.dipToPx(360, this),
					DensityUtil.dipToPx(34, this));
			// The timer takes durationMs and the handler as they are now, so onCreate sets the
			// duration before this layout is built.
			timerView = new TimerView(this, durationMs, handler);
			// Centres the child horizontally inside the vertical bar.
			timerParams.gravity = Gravity.CENTER_HORIZONTAL;
			timerParams.topMargin = DensityUtil.dipToPx(15, this);
			promptBar.addView(timerView, timerParams);
			LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			TextView titleView = new TextView(this);
			titleView.setText(adTitle);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dipToPx(24, this));
			titleView.setTextColor(-7631988);
			titleView.setSingleLine();
			// Marquee scrolling runs only while the view is selected, so setSelected(true) starts
			// it without the view needing focus.
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titleView.setSelected(true);
			titleViewParams.gravity = Gravity.CENTER_HORIZONTAL;
			titleViewParams.leftMargin = DensityUtil.dipToPx(20, this);
			titleViewParams.rightMargin = DensityUtil.dipToPx(20, this);
			promptBar.addView(titleView, titleViewParams);
			rootFrame.addView(spotLayout);
		}
	}

	/**
	 * Unlike the spot view, zoom is enabled here so the linked page can be scaled. The view is
	 * created once and reused.
	 */
	private void initDetailWebView() {
		if (detailWebView == null) {
			detailWebView = new WebView(this);
			detailWebView.setWebViewClient(new SpotWebViewClient(this));
			detailWebView.setWebChromeClient(new SpotChromeClient(this));
			detailWebView.getSettings().setJavaScriptEnabled(true);
			WebSettings settings = detailWebView.getSettings();
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			settings.setJavaScriptEnabled(true);
		}
	}

	/**
	 * Builds the detail screen once: a vertical layout whose top area holds the detail web view, a
	 * centred 65 dp progress image that starts hidden, and a 12 dp header strip on its bottom
	 * edge. Below sits an 80 dp toolbar of five equal-weight buttons (back, forward, refresh, jump
	 * out, quit) with divider images between them. initDetailWebView must have run first, as
	 * detailWebView is added directly.
	 */
	private void initDetailLayout() {
		if (detailLayout == null) {
			detailLayout = new LinearLayout(this);
			detailLayout.setBackgroundColor(Color.WHITE);
			detailLayout.setOrientation(LinearLayout.VERTICAL);

			RelativeLayout detailWebViewLayout = new RelativeLayout(this);
			LinearLayout.LayoutParams detailWebViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			// Weight 1 lets this area take all the height left over after the fixed 80 dp toolbar.
			detailWebViewLayoutParams.weight = 1.0F;
			detailWebViewLayout.setBackgroundColor(-10066330);
			detailLayout.addView(detailWebViewLayout, detailWebViewLayoutParams);
			RelativeLayout.LayoutParams detailWebParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			detailWebViewLayout.addView(detailWebView, detailWebParams);

			RelativeLayout.LayoutParams progressImageParams = new RelativeLayout.LayoutParams(DensityUtil.dipToPx(65, this),
					DensityUtil.dipToPx(65, this));
			progressImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressImage = new ProgressImageView(this);
			Bitmap progressImageBitmap = SpotPictureManager.getInstance().getBitmap("process_bar.png");
			progressImage.setImageBitmap(progressImageBitmap);
			progressImage.setVisibility(View.GONE);
			detailWebViewLayout.addView(progressImage, progressImageParams);

			RelativeLayout.LayoutParams headLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					DensityUtil.dipToPx(12, this));
			LinearLayout headLayout = new LinearLayout(this);
			Bitmap head = SpotPictureManager.getInstance().getBitmap("toolbar_header.png");
			headLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			headLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			headLayout.setBackgroundDrawable(new BitmapDrawable(head));
			detailWebViewLayout.addView(headLayout, headLayoutParams);

			LinearLayout.LayoutParams toolBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					DensityUtil.dipToPx(80, this));
			LinearLayout toolBar = new LinearLayout(this);
			toolBar.setOrientation(LinearLayout.HORIZONTAL);
			toolBar.setGravity(Gravity.CENTER_VERTICAL);
			Bitmap toolbar = SpotPictureManager.getInstance().getBitmap("toolbar_body.png");
			toolBar.setBackgroundDrawable(new BitmapDrawable(toolbar));
			detailLayout.addView(toolBar, toolBarParams);

			LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			backParams.weight = 1.0F;
			backButton = new ButtonView(this);
			Bitmap backPressed = SpotPictureManager.getInstance().getBitmap(backImages[indexPressed]);
			Bitmap backNormal = SpotPictureManager.getInstance().getBitmap(backImages[indexNormal]);
			Bitmap backDisable = SpotPictureManager.getInstance().getBitmap(backImages[indexDisabled]);
			backButton.setImages(backNormal, backPressed, backDisable);
			backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			backButton.setOnClickListener(backListener);
			toolBar.addView(backButton, backParams);

			Bitmap divideImage = SpotPictureManager.getInstance().getBitmap("divideline.png");
			// Dividers are 2 pixels wide, not converted from dp, and 76 dp tall.
			LinearLayout.LayoutParams divideParams = new LinearLayout.LayoutParams(2, DensityUtil.dipToPx(76, this));
			ImageView divideView1 = new ImageView(this);
			divideView1.setBackgroundDrawable(new BitmapDrawable(divideImage));
			toolBar.addView(divideView1, divideParams);

			LinearLayout.LayoutParams forwardButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			forwardButtonParams.weight = 1.0F;
			forwardButton = new ButtonView(this);
			Bitmap forwardPressed = SpotPictureManager.getInstance().getBitmap(forwardImages[indexPressed]);
			Bitmap forwardNormal = SpotPictureManager.getInstance().getBitmap(forwardImages[indexNormal]);
			Bitmap forwardDisable = SpotPictureManager.getInstance().getBitmap(forwardImages[indexDisabled]);
			forwardButton.setImages(forwardNormal, forwardPressed, forwardDisable);
			forwardButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			forwardButton.setOnClickListener(forwardListener);
			toolBar.addView(forwardButton, forwardButtonParams);

			LinearLayout.LayoutParams divideParams2 = new LinearLayout.LayoutParams(2, DensityUtil.dipToPx(76, this));
			ImageView divideView2 = new ImageView(this);
			divideView2.setBackgroundDrawable(new BitmapDrawable(divideImage));
			toolBar.addView(divideView2, divideParams2);

			LinearLayout.LayoutParams refreshButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			refreshButtonParams.weight = 1.0F;
			refreshButton = new ButtonView(this);
			Bitmap refreshPressed = SpotPictureManager.getInstance().getBitmap(refreshImages[indexPressed]);
			Bitmap refreshNormal = SpotPictureManager.getInstance().getBitmap(refreshImages[indexNormal]);
			// Refresh, jump-out and quit have no disabled image, so null is passed for that state.
			refreshButton.setImages(refreshNormal, refreshPressed, null);
			refreshButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			refreshButton.setOnClickListener(refreshListener);

			toolBar.addView(refreshButton, refreshButtonParams);
			LinearLayout.LayoutParams divideParams3 = new LinearLayout.LayoutParams(2, DensityUtil.dipToPx(76, this));
			ImageView divideView3 = new ImageView(this);
			divideView3.setBackgroundDrawable(new BitmapDrawable(divideImage));

			toolBar.addView(divideView3, divideParams3);
			LinearLayout.LayoutParams jumpOutButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			jumpOutButtonParams.weight = 1.0F;
			jumpOutButton = new ButtonView(this);
			Bitmap jumpOutPressed = SpotPictureManager.getInstance().getBitmap(jumpOutImages[indexPressed]);
			Bitmap jumpOutNormal = SpotPictureManager.getInstance().getBitmap(jumpOutImages[indexNormal]);
			jumpOutButton.setImages(jumpOutNormal, jumpOutPressed, null);
			jumpOutButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			jumpOutButton.setOnClickListener(jumpOutListener);

			toolBar.addView(jumpOutButton, jumpOutButtonParams);

			LinearLayout.LayoutParams divideParams4 = new LinearLayout.LayoutParams(2, DensityUtil.dipToPx(76, this));
			ImageView divideView4 = new ImageView(this);
			divideView4.setBackgroundDrawable(new BitmapDrawable(divideImage));

			toolBar.addView(divideView4, divideParams4);
			LinearLayout.LayoutParams quitButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			quitButtonParams.weight = 1.0F;
			quitButton = new ButtonView(this);
			Bitmap quitPressed = SpotPictureManager.getInstance().getBitmap(quitImages[indexPressed]);
			Bitmap quitNormal = SpotPictureManager.getInstance().getBitmap(quitImages[indexNormal]);
			quitButton.setImages(quitNormal, quitPressed, null);
			quitButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			toolBar.addView(quitButton, quitButtonParams);
			quitButton.setOnClickListener(quitListener);
			rootFrame.addView(detailLayout);
		}
	}

	/**
	 * Resumes the timer from the stored elapsed time, or 0 if none is stored; e.g. a stored 2000
	 * starts it at 2000 rather than 0. It does nothing after a return from another activity, or
	 * once releaseTimer has nulled the view.
	 */
	private void startSpotTimer() {
		if (timerView != null && !returnedFromActivity) {
			timerView.setPassedTime(prefs.getInt("spotPassedTime", 0));
			timerView.start();
		}
	}

	/**
	 * Stops the timer and commits its elapsed time synchronously, so startSpotTimer can pick it up
	 * after a pause, a rotation or a trip to the detail page. prefs must still be open.
	 */
	private void saveSpotTime() {
		if (timerView != null) {
			timerView.stop();
			passedTime = timerView.getPassedTime();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("spotPassedTime", passedTime);
			editor.commit();
		}
	}

	/**
	 * Nulling timerView turns the timer steps in startSpotTimer, saveSpotTime, showQuitButton and
	 * handleState into no-ops.
	 */
	private void releaseTimer() {
		if (timerView != null) {
			timerView.stop();
			timerView.destroyDrawingCache();
			timerView = null;
		}
	}

	/**
	 * Stops the spot web view, clears its cache and destroys it, then drops the timer and empties
	 * the spot layout. The fields are nulled so the init methods would build fresh views.
	 */
	private void releaseSpotViews() {
		if (spotWebView != null) {
			spotWebView.stopLoading();
			spotWebView.clearCache(true);
			spotWebView.destroy();
			spotWebView = null;
		}
		if (timerView != null) {
			releaseTimer();
		}
		if (spotLayout != null) {
			spotLayout.removeAllViews();
			spotLayout = null;
		}
	}

	/**
	 * Spot shows the spot layout, building it if needed, reloads the file, restarts the timer and,
	 * after a return, adds the quit button. Detail saves the timer, hides the spot layout and
	 * loads the URL. Closing drops the bottom button. The overlay states stop the timer and remove
	 * the prompt bar.
	 */
	final void handleState() {
		switch (state) {
		case STATE_SPOT:
			initSpotWebView();
			if (detailLayout != null) {
				detailLayout.setVisibility(View.GONE);
			}
			// Both branches reload the file. When no layout exists yet, it is built after the
			// load, since initSpotLayout takes spotWebView as is.
			if (spotLayout != null) {
				loadSpotPage();
				spotLayout.setVisibility(View.VISIBLE);
			} else {
				loadSpotPage();
				initSpotLayout();
			}
			startSpotTimer();
			if (returnedFromActivity) {
				showQuitButton();
			}
			break;
		case STATE_DETAIL:
			// The timer is stopped and its time stored before the spot layout is hidden, so going
			// back to spot resumes from the same point.
			saveSpotTime();
			initDetailWebView();
			if (spotLayout != null) {
				spotLayout.setVisibility(View.GONE);
			}
			// The URL comes from the last saved bundle if there is one, or the ad link otherwise.
			// It is loaded before the layout is built or shown.
			if (detailLayout != null) {
				restoreUrl(savedState);
				detailLayout.setVisibility(View.VISIBLE);
			} else {
				restoreUrl(savedState);
				initDetailLayout();
			}
			break;
		case STATE_CLOSING:
			// Only the state field changes back to spot; handleState is not run again, so the
			// timer is not restarted here.
			hideBottomButton(null);
			state = STATE_SPOT;
			break;
		case STATE_OVERLAY_A:
		case STATE_OVERLAY_B:
		case STATE_OVERLAY_C:
			// The prompt bar is removed only while a timer exists; spotLayout must exist whenever
			// the timer does.
			if (timerView != null) {
				timerView.stop();
				spotLayout.removeView(promptBar);
			}
			break;
		}
	}

	/**
	 * Stops the timer and removes the prompt bar, then adds a quit button at the top right of the
	 * spot layout, 38 dp down and 48 dp in. The button is created once, so repeated calls from
	 * onResume, onActivityResult and onKeyDown keep the existing one.
	 */
	private void showQuitButton() {
		if (timerView != null) {
			timerView.stop();
			spotLayout.removeView(promptBar);
		}
		if (quitSpotButton == null) {
			RelativeLayout.LayoutParams quitParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			quitParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			quitParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			quitParams.topMargin = DensityUtil.dipToPx(38, this);
			quitParams.rightMargin = DensityUtil.dipToPx(48, this);
			// Built with the application context, whereas the other buttons use the activity
			// itself.
			quitSpotButton = new ButtonView(getApplicationContext());
			Bitmap btnBitmap = SpotPictureManager.getInstance().getBitmap("spot_quit.png");
			Bitmap btnPressedBitmap = SpotPictureManager.getInstance().getBitmap("spot_quit_pressed.png");
			quitSpotButton.setBackgroundImages(btnBitmap, btnPressedBitmap, null);
			quitSpotButton.setOnClickListener(new QuitButtonClickListener(this));
			spotLayout.addView(quitSpotButton, quitParams);
		}
	}

	/**
	 * Tears down the detail web view and layout the same way releaseSpotViews does. It also drops
	 * the toolbar and progress references, so no field keeps a destroyed view.
	 */
	private void releaseDetailViews() {
		if (detailWebView != null) {
			detailWebView.stopLoading();
			detailWebView.clearCache(true);
			detailWebView.destroy();
			detailWebView = null;
		}
		if (detailLayout != null) {
			detailLayout.removeAllViews();
			detailLayout = null;
		}
		progressImage = null;
		backButton = null;
		forwardButton = null;
		refreshButton = null;
		jumpOutButton = null;
		quitButton = null;
	}

	/**
	 * With no web view or no local file, the listener, if any, is told and finish() is called.
	 * finish() does not return early, so callers go on building views afterwards. A missing file
	 * also removes the ad from the cache so it is not picked again.
	 */
	public void loadSpotPage() {
		if (spotWebView == null) {
			if (SpotAdManager.getListener() != null) {
				SpotAdManager.getListener().onSpotActivityFinished();
			}
			finish();
		} else if (new File(spotFilePath).exists()) {
			SpotLog.logVerbose(TAG, "The File LOC:" + spotFilePath);
			spotWebView.loadUrl("file://" + spotFilePath);
		} else {
			int spotId = adData.getSpotId();
			SpotLog.logVerbose(TAG, "The File is no exist, remove spotad id: " + spotId);
			SpotAdModel.getAdCache().removeSpot(spotId);
			if (SpotAdManager.getListener() != null) {
				SpotAdManager.getListener().onSpotActivityFinished();
			}
			finish();
		}
	}

	/**
	 * With a null bundle the ad link is used; otherwise it is the bundle's currentUrl, which is
	 * null if the key is absent. A null URL or a missing detail view skips loading, but currentUrl
	 * is still updated.
	 */
	public void restoreUrl(Bundle bundle) {
		if (bundle == null) {
			currentUrl = adData.getAdLink();
		} else {
			currentUrl = bundle.getString("currentUrl");
		}
		if (currentUrl != null && detailWebView != null) {
			detailWebView.loadUrl(currentUrl);
		}
	}

	/**
	 * Any result sends the state back to spot and sets returnedFromActivity. Request codes 1 to 3
	 * also show the quit button at once; for other codes, onResume, which follows, shows it
	 * because the state is now spot.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		state = STATE_SPOT;
		returnedFromActivity = true;
		switch (requestCode) {
		case 1:
			showQuitButton();
			break;
		case 2:
			showQuitButton();
			break;
		case 3:
			showQuitButton();
			break;
		}
		SpotLog.logVerbose(TAG, "onActivityResult : resultCode= " + requestCode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SpotLog.logError(TAG, "onConfigurationChanged~~");
		// Any orientation other than landscape, including an undefined one, takes the portrait
		// path.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			spotFilePath = landscapeImagePath;
		} else {
			spotFilePath = portraitImagePath;
		}

		switch (state) {
		// The timer's time is saved before the reload and resumed after it, so a rotation does not
		// restart the count. After a return, the quit button is shown instead. initSpotLayout does
		// nothing if the layout already exists.
		case STATE_SPOT:
			if (!returnedFromActivity) {
				saveSpotTime();
			}
			initSpotWebView();
			loadSpotPage();
			initSpotLayout();
			if (!returnedFromActivity) {
				startSpotTimer();
			} else {
				showQuitButton();
			}
			break;
		case STATE_DETAIL:
			restoreUrl(savedState);
			break;
		// The closing and overlay states only reload the page file for the new orientation and
		// leave their layouts as they are.
		case STATE_CLOSING:
			loadSpotPage();
			break;
		case STATE_OVERLAY_C:
			loadSpotPage();
			break;
		case STATE_OVERLAY_A:
		case STATE_OVERLAY_B:
			loadSpotPage();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, which is why the window is set up before
		// any view is created.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		created = false;
		if (prefs == null) {
			prefs = getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE);
		}
		adData = (SpotAdData)getIntent().getSerializableExtra("spotAdData");
		// Without ad data no view is built. The listener is told if one is set, and finish() is
		// called only when there is none.
		if (adData == null) {
			SpotLog.logVerbose(TAG, "spotAdData is null!");
			if (SpotAdManager.getListener() != null) {
				SpotAdManager.getListener().onSpotActivityFinished();
			} else {
				finish();
			}
		} else {
			adController = new AdController(this, adData, handler);
			currentUrl = adData.getAdLink();
			SpotLog.logVerbose(TAG,
					"spotAdData id:" + adData.getSpotId() + ", effectiveType" + adData.getEffectiveType() + ", adLink" + adData.getAdLink() + ", canUse:"
							+ adData.canUse() + ", verticalImagePath:" + adData.getVerticalImagePath() + ", horizontalImagePath:" + adData.getHorizontalImagePath());
			// Each orientation falls back to the other's path when its own is null or empty, so an
			// ad with only one image still loads in both orientations.
			landscapeImagePath = adData.getHorizontalImagePath();
			if (landscapeImagePath == null || landscapeImagePath.equals("")) {
				landscapeImagePath = adData.getVerticalImagePath();
			}
			portraitImagePath = adData.getVerticalImagePath();
			if ((portraitImagePath == null) || (portraitImagePath.equals(""))) {
				portraitImagePath = adData.getHorizontalImagePath();
			}
			// Seconds to milliseconds; this must happen before initSpotLayout creates the timer.
			durationMs = adData.getDurationSeconds() * 1000;
			adTitle = adData.getTitle();
			// Set up before any layout is built, since every init method takes its bitmaps from
			// the picture manager.
			SpotPictureManager.init(this, handler);
			rootFrame = new FrameLayout(this);
			FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			setContentView(rootFrame, rootParams);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				spotFilePath = landscapeImagePath;
			} else {
				spotFilePath = portraitImagePath;
			}
			switch (state) {
			case STATE_SPOT:
				// Order matters: the web view must exist before loadSpotPage uses it, and both
				// before initSpotLayout adds it.
				initSpotWebView();
				loadSpotPage();
				initSpotLayout();
				break;
			case STATE_DETAIL:
				initDetailWebView();
				restoreUrl(savedState);
				initDetailLayout();
				break;
			case STATE_CLOSING:
				initSpotWebView();
				loadSpotPage();
				initSpotLayout();
				showBottomButton(spotWebView.getContext());
				break;
			case STATE_OVERLAY_A:
			case STATE_OVERLAY_B:
			case STATE_OVERLAY_C:
				initSpotWebView();
				loadSpotPage();
				initSpotLayout();
				if (timerView != null) {
					timerView.stop();
					spotLayout.removeView(promptBar);
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// prefs is nulled here, so no timer save may run after this point.
		super.onDestroy();
		SpotLog.logError(TAG, "onDestroy!!!!");
		SpotPictureManager.destroy();
		prefs = null;
		// the controller is missing when the activity started without ad data
		if (adController != null) {
			adController.release();
		}
		releaseSpotViews();
		releaseDetailViews();
	}

	/**
	 * Back is consumed in every state. From detail it returns to the spot page, from closing it
	 * drops the bottom button, from an overlay it shows the quit button, and in the spot state it
	 * does nothing. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (state) {
			case STATE_DETAIL:
				state = STATE_SPOT;
				handleState();
				break;
			case STATE_CLOSING:
				handleState();
				break;
			case STATE_OVERLAY_A:
			case STATE_OVERLAY_B:
			case STATE_OVERLAY_C:
				showQuitButton();
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, msg);
			break;
		}
		return handled;
	}

	/**
	 * On releasing back outside the spot state, the detail view steps back one page if it has
	 * history. This runs after onKeyDown has already changed the state, so back from detail sees
	 * spot here and the default handling applies.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean handled = false;
		if ((state != STATE_SPOT) && (keyCode == KeyEvent.KEYCODE_BACK) && (detailWebView != null) && (detailWebView.canGoBack())) {
			detailWebView.goBack();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, msg);
		}
		return handled;
	}

	/**
	 * In the spot and closing states the timer resumes from the stored time, unless a return from
	 * another activity has already replaced it with the quit button. Other states leave the views
	 * alone.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		switch (state) {
		case STATE_SPOT:
			if (!returnedFromActivity) {
				startSpotTimer();
			} else {
				showQuitButton();
			}
			break;
		case STATE_CLOSING:
			if (!returnedFromActivity) {
				startSpotTimer();
			}
			break;
		default:
			break;
		}
		SpotLog.logError(TAG, "OnResume!!!");
	}

	/**
	 * Stores currentUrl and keeps the bundle in savedState for later restoreUrl calls. In the spot
	 * and closing states it also saves the timer's elapsed time, which stops the timer until
	 * onResume restarts it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("currentUrl", currentUrl);
		savedState = outState;
		switch (state) {
		case STATE_SPOT:
			if (!returnedFromActivity) {
				saveSpotTime();
			}
			break;
		case STATE_CLOSING:
			if (!returnedFromActivity) {
				saveSpotTime();
			}
			break;
		default:
		}
		SpotLog.logError(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}
}
