// A small stand-in for an unnamed third-party SDK (com.IKDnw.Pspe), which is not served by any registry.
// The app only starts it and hands it the back key; here starting needs nothing and back closes the screen.
package com.IKDnw;

import android.app.Activity;
import android.content.Context;

public class Pspe {
	public static void initialize(Context context) {
	}

	public static void back(Activity activity) {
		activity.finish();
	}
}
