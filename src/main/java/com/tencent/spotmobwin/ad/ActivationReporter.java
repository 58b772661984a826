package com.tencent.spotmobwin.ad;

import android.content.Context;

/**
 * Remembers in the preferences that activation was reported, so it is reported once per install.
 */
public class ActivationReporter {
	private static final String ACTIVATED_KEY = "SPOT_ACTIVATED";

	public static boolean isActivated(Context context) {
		return context.getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE).getBoolean(ACTIVATED_KEY, false);
	}

	public static void markActivated(Context context) {
		context.getSharedPreferences("spot_mobwin", Context.MODE_PRIVATE).edit().putBoolean(ACTIVATED_KEY, true).commit();
	}
}
