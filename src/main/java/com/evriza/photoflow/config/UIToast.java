/*
 * Thin wrappers over Toast: short, positioned by gravity with a given duration, or long. Each must
 * be called on a thread with a looper, normally the main thread.
 */
package com.evriza.photoflow.config;

import android.content.Context;
import android.widget.Toast;

public class UIToast {
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text, int gravity, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showToastLongTime(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
