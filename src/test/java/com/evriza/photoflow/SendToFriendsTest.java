/*
 * Drives ActivityUsers, the share target, end to end against the stub server. Static helpers
 * register this device and other users, open the screen with a picture file and a label, tick rows
 * and tap buttons. Others read the server back: coins, notices and the device's own flow.
 * SendRulesTest imports these helpers. Tests share one server and one app database within a run,
 * so every machine id carries RUN.
 */
package com.evriza.photoflow;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evriza.photoflow.config.Global;
import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.api.WebOperationAddress;
import com.rey.material.widget.EditText;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Send to friends (ActivityUsers). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendToFriendsTest {

	/**
	 * nanoTime gives each JVM run its own prefix, so users made by earlier runs on a shared server
	 * are not found again.
	 */
	static final String RUN = "tE-" + System.nanoTime() + "-";

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Crouton.cancelAllCroutons(); // the crouton queue is static
	}

	/** Makes this device a user as the start does: ANDROID_ID, SetCache's device id, the number. */
	static String device(String id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Written before SetCache is built, so the device id SetCache reports comes from this
		// value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, RUN + id);
		SetCache cache = new SetCache(app);
		// Registers the device with the server and stores the number, as the app's start would.
		cache.SetNumber(Seed.user(cache.GetDeviceId()));
		return cache.GetNumber();
	}

	/** Another device's user with a nickname. */
	static String other(String name) throws Exception {
		String number = Seed.user(RUN + name);
		Seed.call(WebOperationAddress.commonService, "SetNickName", "MachineID", RUN + name, "NickName", name);
		return number;
	}

	static ActivityUsers open(String label) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The same cache file is rewritten on every open with a 64 x 48 red JPEG.
		String pic = Seed.jpegFile(app.getCacheDir(), "send.jpg", 64, 48).getPath();
		Intent intent = new Intent(app, ActivityUsers.class).putExtra(Global.PIC_PATH, pic).putExtra(Global.LABEL_STR, label);
		// setup() takes the activity through create, start and resume before the settle.
		ActivityUsers activity = Robolectric.buildActivity(ActivityUsers.class, intent).setup().get();
		Host.settle();
		return activity;
	}

	/** Ticks the check box of number's row. */
	static void tick(ActivityUsers activity, String number) {
		ViewGroup list = activity.findViewById(R.id.friend_list);
		// Only rows the list holds as children are searched; a number with no row fails the test.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (number.equals(((TextView) row.findViewById(R.id.user_number)).getText().toString())) {
				// A click toggles the box, so ticking a row twice unticks it.
				row.findViewById(R.id.user_check).performClick();
				return;
			}
		}
		fail("no row " + number);
	}

	/** Taps view id, settles and returns the screen; the croutons are cleared for the next one. */
	static String tap(ActivityUsers activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		Host.settle();
		String screen = Host.screen(activity);
		// Cleared after reading, so the next tap's screen shows only its own messages.
		Crouton.cancelAllCroutons();
		return screen;
	}

	static String notices(String name, String number) throws Exception {
		// The receiver's notices; a photo sent to them appears as an entry with T "1" and P the
		// sender's number.
		return Seed.call(WebOperationAddress.commonService, "GetMessageInfo", "UserNumber", number, "MachineID", RUN + name);
	}

	/** id's coins: CheckBeforeSend for no receivers says "金币余额" + coins. */
	static int coins(String id) throws Exception {
		String money = new JSONObject(Seed.call(WebOperationAddress.commonService, "CheckBeforeSend",
				"MachineID", RUN + id, "UserNumber", "", "ToUserNumber", "")).getString("Money");
		assertTrue(money, money.startsWith("金币余额"));
		// Skips the four prefix characters, so "金币余额12" gives 12. Any other text has already
		// failed the assertion above.
		return Integer.parseInt(money.substring(4));
	}

	static String flow(String number) throws Exception {
		// The first page of ten of the user's own pictures; a flow send's label appears there as
		// its Messages.
		JSONObject json = new JSONObject().put("UserNumber", number).put("pageSize", 10).put("pageIndex", 1).put("ToUserNumber", number);
		return Seed.call(WebOperationAddress.driftService, "GetMyPictureList", "json", json.toString());
	}

	@Test
	public void sendToFriends() throws Exception {
		String me = device("me");
		String bob = other("Bob"), cat = other("Cat");
		Application app = RuntimeEnvironment.getApplication();
		ImportListBase db = new ImportListBase(app);
		db.insertNewFriend("Bob", bob, "0", "");
		int coins = coins("me");
		// other apps start it, as the system share does
		assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, ActivityUsers.class), 0).exported);
		ActivityUsers activity = open("海边 one");
		// A friend row renders as the name, a line break, two spaces and the number.
		assertTrue(Host.screen(activity).contains("Bob\n  " + bob));

		// add by number: own, unknown, a user, the same again
		EditText number = activity.findViewById(R.id.edt_buddy);
		number.setText(me);
		assertTrue(tap(activity, R.id.btn_add).contains("你输入的是自己的倍视亲号。"));
		number.setText("987654321");
		assertTrue(tap(activity, R.id.btn_add).contains("此号不存在"));
		number.setText(cat);
		String screen = tap(activity, R.id.btn_add);
		assertTrue(screen, screen.contains("添加成功") && screen.contains("Cat\n  " + cat));
		// Adding writes to the local friend table, not only to the shown list.
		assertTrue(db.IsExistFriend(cat));
		number.setText(cat);
		assertTrue(tap(activity, R.id.btn_add).contains("您已添加此人为好友。"));

		// With nothing ticked and the flow box clear, send is refused and the screen stays open.
		assertTrue(tap(activity, R.id.button_send).contains("未选用户"));
		assertFalse(activity.isFinishing());

		// to a friend: checked, uploaded, Bob told, a coin spent
		tick(activity, bob);
		tap(activity, R.id.button_send);
		assertTrue(activity.isFinishing());
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(notices("Bob", bob).contains("{\"T\":\"1\",\"P\":\"" + me + "\""));
		// One friend costs one coin.
		assertEquals(coins - 1, coins("me"));

		// to the flow only
		activity = open("海边 two");
		// Only the flow box is ticked; the coin check at the end shows this send spends nothing.
		activity.findViewById(R.id.chx_flow).performClick();
		tap(activity, R.id.button_send);
		assertTrue(activity.isFinishing());
		assertTrue(flow(me).contains("\"Messages\":\"海边 two\""));

		// to both
		activity = open("海边 three");
		tick(activity, cat);
		activity.findViewById(R.id.chx_flow).performClick();
		tap(activity, R.id.button_send);
		assertTrue(activity.isFinishing());
		assertTrue(flow(me).contains("\"Messages\":\"海边 three\""));
		assertTrue(notices("Cat", cat).contains("{\"T\":\"1\",\"P\":\"" + me + "\""));
		// Three sends leave coins - 2: one each for Bob and Cat, none for the flow-only send.
		assertEquals(coins - 2, coins("me"));
	}
}
