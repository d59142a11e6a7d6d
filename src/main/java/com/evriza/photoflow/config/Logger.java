/*
 * Every call checks Global.isDebug at log time, so turning it off silences all e and d output.
 */
package com.evriza.photoflow.config;

import android.util.Log;

/**
 * Logs through android.util.Log only while Global.isDebug is on.
 */
public class Logger {
	public static void e(String tag, String msg) {
		if (Global.isDebug) {
			Log.e(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (Global.isDebug) {
			Log.d(tag, msg);
		}
	}
}
