/*
 * Follows a new photo from MainActivity's gallery button through DisplayPhotoActivity's preview
 * and AddMessageActivity's caption to the server's photo list. A second test follows a picture
 * with no GPS, where the device's location fix is sent instead. answerPick checks every gallery
 * request and feeds a result back into whichever activity asked. Each next activity is taken from
 * the shadow's started-intent queue and built by hand. myPhotos reads the stored caption and
 * location back from the server.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.http.api.WebOperationAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Gallery pick, rotated preview, re-pick, caption and location, sent to the flow. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoTest {

	@Before
	public void server() throws Exception {
		StubServer.start();
		Robolectric.setupContentProvider(Seed.NoPathProvider.class, "nopath");
	}

	@Test
	public void pickPreviewRepickCaptionSend() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "new-photo-job");
		ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainCtl.get();
		Host.settle();
		// Read after startup, so this is the number the server gave this machine.
		String number = new SetCache(app).GetNumber();

		// an 80x60 JPEG turned a quarter by EXIF, taken at 31°30'S 121°27'E
		File pic = Seed.jpegFile(app.getCacheDir(), "rot90.jpg", 80, 60);
		ExifInterface exif = new ExifInterface(pic.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,30/1,0/1");
		// 31°30' is 31.5, and S makes it negative; 121°27' is 121.45. These are the values
		// expected later as "-31.50,121.45".
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,27/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		// Same size, no EXIF tags, so its preview keeps its landscape shape.
		File plain = Seed.jpegFile(app.getCacheDir(), "plain.jpg", 80, 60);

		// gallery button → ACTION_PICK; a picture its provider has no path for goes on by its URI
		main.findViewById(R.id.button_gallery).performClick();
		answerPick(main, Uri.parse("content://nopath/1"));
		// The next screen gets the URI's own path, "/1", as pic_path.
		assertEquals("/1", shadowOf(main).getNextStartedActivity().getStringExtra("pic_path"));
		// answered by the gallery with the picture
		main.findViewById(R.id.button_gallery).performClick();
		answerPick(main, Uri.fromFile(pic));

		Intent show = shadowOf(main).getNextStartedActivity();
		assertEquals(DisplayPhotoActivity.class.getName(), show.getComponent().getClassName());
		DisplayPhotoActivity display = Robolectric.buildActivity(DisplayPhotoActivity.class, show).setup().get();
		Host.settle();
		// 80x60 halved is 40x30, and the quarter turn swaps that to 30 wide by 40 high.
		assertPreview(display, 30, 40); // half size, width and height swapped

		// a re-pick answered with no picture URI keeps the preview; one with no path breaks nothing
		((Button) display.findViewById(R.id.btn_back)).performClick();
		// A result with null data leaves the earlier preview untouched.
		answerPick(display, null);
		assertPreview(display, 30, 40);
		((Button) display.findViewById(R.id.btn_back)).performClick();
		answerPick(display, Uri.parse("content://nopath/1"));

		// re-pick by the button: the plain picture shows unturned
		((Button) display.findViewById(R.id.btn_back)).performClick();
		answerPick(display, Uri.fromFile(plain));
		// Halved and unturned: 40 wide by 30 high.
		assertPreview(display, 40, 30);

		// re-pick by a fling on the preview: back to the turned picture
		fling(display.findViewById(R.id.img_preview));
		answerPick(display, Uri.fromFile(pic));
		assertPreview(display, 30, 40);

		// confirm → caption typed → send
		display.findViewById(R.id.button_confirm).performClick();
		Intent add = shadowOf(display).getNextStartedActivity();
		assertEquals(AddMessageActivity.class.getName(), add.getComponent().getClassName());
		// The preview screen finishes as soon as it hands over to the caption screen.
		assertTrue(display.isFinishing());
		AddMessageActivity message = Robolectric.buildActivity(AddMessageActivity.class, add).setup().get();
		((com.rey.material.widget.EditText) message.findViewById(R.id.edt_message)).setText("sunset at sea");
		message.findViewById(R.id.button_confirm).performClick();
		Host.settle();
		assertTrue(message.isFinishing());

		// the server holds the photo, its caption and the EXIF position
		JSONObject photo = myPhotos(number).getJSONObject(0);
		assertEquals("sunset at sea", photo.getString("Messages"));
		assertEquals("-31.50,121.45", photo.getString("Location"));

		// the new-flow flag makes the main list refresh on resume
		mainCtl.pause().resume();
		Host.settle();
		String screen = Host.screen(main);
		assertTrue(screen, screen.contains("sunset at sea") && screen.contains("-31.50,121.45"));
		assertFalse(new SetCache(app).GetHasNewFLow());
	}

	/** No GPS in the picture: confirm waits for the device fix, then sends it. */
	@Test
	public void deviceFixWhenPictureHasNoPosition() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String number = Seed.user("new-photo-fix");
		// The number goes straight into SetCache without starting MainActivity, so the caption
		// screen posts as this user.
		new SetCache(app).SetNumber(number);
		File plain = Seed.jpegFile(app.getCacheDir(), "nogps.jpg", 40, 30);
		Intent add = new Intent(app, AddMessageActivity.class).putExtra("pic_path", plain.getPath());
		AddMessageActivity message = Robolectric.buildActivity(AddMessageActivity.class, add).setup().get();
		Host.settle();

		Button confirm = (Button) message.findViewById(R.id.button_confirm);
		confirm.performClick();
		// While waiting for a fix the button shows the locating text instead of sending.
		assertEquals("定位中...", confirm.getText().toString());
		// a failed fix is not taken for one
		AMapLocation failed = new AMapLocation("");
		failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
		// A location carrying an error code reaches the listener, but the button stays in the
		// waiting state.
		message.locationListener.onLocationChanged(failed);
		Host.settle();
		assertEquals("定位中...", confirm.getText().toString());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8566);
		fix.setLongitude(2.3522);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix goes to the shadow LocationManager; the loop advances the clock one second at a
		// time, up to 15 times, and stops as soon as the screen finishes.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// AMap hands the GPS fix on after a few seconds of the (fake) clock
		for (int s = 0; s < 15 && !message.isFinishing(); s++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Host.settle();
		}
		assertTrue(message.isFinishing());
		// 48.8566 and 2.3522 are rounded to two decimals: 48.86 and 2.35.
		assertEquals("48.86,2.35", myPhotos(number).getJSONObject(0).getString("Location"));
	}

	/** Checks the started ACTION_PICK and answers it with picture as the gallery would. */
	private static void answerPick(Activity activity, Uri picture) throws Exception {
		// Takes the oldest unanswered request for a result, checks that it is a pick from external
		// images, and answers with RESULT_OK and picture as the data, which may be null.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		Host.settle();
	}

	private static void assertPreview(Activity display, int width, int height) {
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) display.findViewById(R.id.img_preview)).getDrawable();
		assertEquals(width, shown.getBitmap().getWidth());
		assertEquals(height, shown.getBitmap().getHeight());
	}

	private static void fling(View view) {
		long t = SystemClock.uptimeMillis();
		// Four points moving right 180 px in 30 ms at a fixed y, from DOWN through two MOVEs to
		// UP.
		float[] xs = {20, 60, 120, 200};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xs[i], 50, 0));
		}
		// Runs whatever the gesture posted to the main looper, such as the re-pick request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONArray myPhotos(String number) throws Exception {
		String json = new JSONObject().put("UserNumber", number).put("pageSize", 5).put("pageIndex", 1)
				.put("ToUserNumber", number).toString();
		String list = Seed.call(WebOperationAddress.driftService, "GetMyPictureList", "json", json);
		// The reply text is wrapped in brackets and element 0 is read as an array, so the caller
		// gets the photo array the reply holds.
		return new JSONArray("[" + list + "]").getJSONArray(0);
	}
}
