package com.tencent.spotmobwin.ad.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.tencent.spotmobwin.SpotActivity;

/**
 * The spot countdown. It ticks on the given handler and draws the whole seconds left, rounded up.
 * When the passed time reaches the duration it stops and sends MSG_TIMER_DONE to the handler, only
 * once per view.
 */
public class TimerView extends View {
	private static final int TICK_MS = 100;
	private final int durationMs;
	private final Handler handler;
	private final Paint paint;
	private long startTime = 0;
	private int passedTime = 0;
	private boolean running = false;
	private boolean doneSent = false;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			updatePassedTime();
			invalidate();
			if (passedTime >= durationMs) {
				running = false;
				if (!doneSent) {
					doneSent = true;
					handler.sendEmptyMessage(SpotActivity.MSG_TIMER_DONE);
				}
			} else {
				handler.postDelayed(this, TICK_MS);
			}
		}
	};

	public TimerView(Context context, int durationMs, Handler handler) {
		super(context);
		this.durationMs = durationMs;
		this.handler = handler;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Takes effect on the next start(); a running timer keeps counting from its own start time.
	 */
	public void setPassedTime(int ms) {
		passedTime = ms;
		invalidate();
	}

	public int getPassedTime() {
		return passedTime;
	}

	/**
	 * Counts on from the passed time. A second call while running is ignored.
	 */
	public void start() {
		if (running) {
			return;
		}
		running = true;
		startTime = SystemClock.uptimeMillis() - passedTime;
		handler.post(tick);
	}

	/**
	 * Brings the passed time up to date first, so getPassedTime afterwards is where it stopped.
	 */
	public void stop() {
		if (running) {
			updatePassedTime();
			running = false;
			handler.removeCallbacks(tick);
		}
	}

	private void updatePassedTime() {
		passedTime = (int)(SystemClock.uptimeMillis() - startTime);
		if (passedTime > durationMs) {
			passedTime = durationMs;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example 5000 ms with 1200 passed draws 4.
		int secondsLeft = (durationMs - passedTime + 999) / 1000;
		paint.setTextSize(getHeight() * 0.7f);
		// The baseline is moved down by half the text's ascent and descent, so the digits sit in
		// the vertical middle.
		float y = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f;
		canvas.drawText(String.valueOf(secondsLeft), getWidth() / 2f, y, paint);
	}
}
