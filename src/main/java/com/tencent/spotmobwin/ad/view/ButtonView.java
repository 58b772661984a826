package com.tencent.spotmobwin.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

/**
 * An image button drawn from bitmaps: the disabled image while setEnabled(false), the pressed
 * image while pressed, the normal image otherwise. A null bitmap leaves its state out.
 */
public class ButtonView extends ImageView {

	public ButtonView(Context context) {
		super(context);
	}

	public void setImages(Bitmap normal, Bitmap pressed, Bitmap disabled) {
		setImageDrawable(createStateDrawable(normal, pressed, disabled));
	}

	public void setBackgroundImages(Bitmap normal, Bitmap pressed, Bitmap disabled) {
		setBackgroundDrawable(createStateDrawable(normal, pressed, disabled));
	}

	/**
	 * The first state that matches wins, so disabled comes before pressed and the normal image,
	 * with the empty state set, comes last.
	 */
	private StateListDrawable createStateDrawable(Bitmap normal, Bitmap pressed, Bitmap disabled) {
		StateListDrawable drawable = new StateListDrawable();
		if (disabled != null) {
			drawable.addState(new int[] { -android.R.attr.state_enabled }, new BitmapDrawable(getResources(), disabled));
		}
		if (pressed != null) {
			drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), pressed));
		}
		if (normal != null) {
			drawable.addState(new int[] {}, new BitmapDrawable(getResources(), normal));
		}
		return drawable;
	}
}
