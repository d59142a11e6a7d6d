/*
 * Gesture listener that reports every fling, whatever its direction or speed, as an empty message
 * with what 0.
 */
package com.evriza.photoflow.tools;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells the handler when the user flings, so the picture can be picked again.
 */
public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
	private Handler handler;

	public MyOnGestureListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		handler.sendEmptyMessage(0);
		// Returning true marks the fling as consumed.
		return true;
	}
}
