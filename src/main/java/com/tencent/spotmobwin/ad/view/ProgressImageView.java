package com.tencent.spotmobwin.ad.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * Spins its image around its centre for as long as it is VISIBLE; hiding it stops the spin.
 */
public class ProgressImageView extends ImageView {

	public ProgressImageView(Context context) {
		super(context);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			if (getAnimation() != null) {
				// Already spinning; starting again would jump back to the first frame.
				return;
			}
			// One turn a second, repeated without end; the pivot is half the view's own size.
			RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setDuration(1000);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setRepeatCount(Animation.INFINITE);
			startAnimation(rotate);
		} else {
			clearAnimation();
		}
	}
}
