/*
 * Scrolls its single-line text by moving the view's scroll x in posted steps. startScroll begins
 * at -screenWidth so the text enters from the right. run then moves STEP pixels every period and
 * wraps once x passes the text width. stopScroll and detaching cancel the pending step.
 */
package com.evriza.photoflow.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that scrolls from the right edge of the screen to the left, over and over.
 */
public class MarqueueTextView extends TextView implements Runnable {
	//每次移动的像素
	private static final int STEP = 2;
	private int period;
	private int screenWidth;
	//当前滚动位置
	private int x;
	private boolean scrolling = false;

	public MarqueueTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
	}

	public int getTextWidth() {
		return (int) getPaint().measureText(getText().toString());
	}

	/**
	 * @param period milliseconds between two steps
	 */
	public void startScroll(int period, int screenWidth) {
		this.period = period;
		this.screenWidth = screenWidth;
		// Clears any pending step so repeated calls never run two loops at once.
		removeCallbacks(this);
		scrolling = true;
		// A negative scroll x shifts the content right, so -screenWidth puts the text's start at
		// the right edge.
		x = -screenWidth;
		scrollTo(x, 0);
		postDelayed(this, period);
	}

	public void scrollToStart() {
		scrollTo(0, 0);
	}

	public void stopScroll() {
		scrolling = false;
		removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!scrolling) {
			return;
		}
		// Moves on from its own position: a new layout of the text may have reset the view's scroll.
		x += STEP;
		// The text has left the screen: start again from the right edge.
		if (x > getTextWidth()) {
			x = -screenWidth;
		}
		scrollTo(x, 0);
		postDelayed(this, period);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopScroll();
		super.onDetachedFromWindow();
	}
}
