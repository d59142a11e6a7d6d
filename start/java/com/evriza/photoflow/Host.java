/*
 * Host.settle drives the app: it starts the services the app asked for, runs the main looper and
 * watches for app threads until several rounds pass with nothing happening. awaitThreads waits for
 * those threads alone. screen and screenshot read the activity's views, shown dialogs and last
 * toast, as text or as a PNG.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around the app, for README's start and the tests: it starts the services the
 * app asks for and runs the main looper until the app's background threads have answered, and it
 * reads what the screen shows.
 */
public class Host {

	/**
	 * Ends after five quiet rounds in a row or after 30 seconds. A round is busy when an app
	 * thread is alive or a service was started. Each round idles the looper for 100 ms, so five
	 * quiet rounds advance its clock by 500 ms.
	 */
	@SuppressWarnings("unchecked")
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			boolean busy = appThreadsAlive();
			Intent intent;
			// Robolectric only records startService, so each recorded service is created here and
			// given one start command with start id 1.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				busy = true;
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
						.create().startCommand(0, 1);
			}
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(50);
		}
	}

	/** Waits for the app's background threads but runs no looper, so their answers stay queued. */
	public static void awaitThreads() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (appThreadsAlive() && System.currentTimeMillis() < end)
			Thread.sleep(20);
	}

	/**
	 * Any other thread with a frame in this package, test classes included, or in Picasso's
	 * BitmapHunter counts as the app still working.
	 */
	private static boolean appThreadsAlive() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread())
				continue;
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith("com.evriza.photoflow.")
						|| frame.getClassName().equals("com.squareup.picasso.BitmapHunter"))
					return true;
		}
		return false;
	}

	/** The texts of the visible views, of each dialog shown and of the last toast. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("screen " + activity.getClass().getSimpleName() + ":\n");
		texts(activity.getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				out.append("dialog:\n");
				texts(dialog.getWindow().getDecorView(), out);
			}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// A hidden view's whole subtree is skipped, and empty texts are left out.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	public static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because Bitmap.createBitmap throws on a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}
