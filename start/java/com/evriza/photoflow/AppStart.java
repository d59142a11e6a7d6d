/*
 * Starts MainActivity in Robolectric against the server StubServer gives, with a device id taken
 * from photoflow.device or a fixed default. It then prints what the screen shows and saves a PNG
 * of it.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start: runs the app as Android would, in Robolectric, against the stand-in server
 * (or the one photoflow.server names), prints the screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("server: " + StubServer.start());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, System.getProperty("photoflow.device", "photoflow-start-device"));
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the app's start-up threads and services until they finish, so the printed screen
		// shows their results.
		Host.settle();
		System.out.println(Host.screen(activity));
		Host.screenshot(activity, "target/start-screen.png");
		System.out.println("screenshot: target/start-screen.png");
	}
}
