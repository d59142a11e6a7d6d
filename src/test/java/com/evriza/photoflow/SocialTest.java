/*
 * Drives the main grid and the someone's-flows screen against the stub server for praise,
 * comments, follows, paging and deleting one's own photos. Server state is seeded through Seed and
 * read back from GetMyPictureList through flows and photo. Screens start with ANDROID_ID set to a
 * per-test machine id. Grid helpers find a photo's position by its pic_id, force a layout so the
 * row exists, then click inside it and settle. pull fakes a drag for refresh or load-more, and
 * RewardTest and SocialRulesTest reuse these static helpers.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evriza.photoflow.controller.PullToRefreshGridView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Praise, comment, delete, someone's flows and follow, from the main grid and someone's flows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest {

	@Before
	public void server() throws Exception {
		// Every test needs the stub server running before it seeds anything.
		StubServer.start();
	}

	// ---- helpers, also used by RewardTest ----

	/** A machine id unique to this run. */
	static String id(String name) {
		// nanoTime makes each call's id new, even for the same name within one run.
		return "social-" + name + "-" + System.nanoTime();
	}

	/** The user's photos as asker sees them, newest first. */
	static JSONArray flows(String asker, String to) throws Exception {
		String r = Seed.call(WebOperationAddress.driftService, "GetMyPictureList", "json", new JSONObject()
				.put("UserNumber", asker).put("ToUserNumber", to).put("pageSize", 100).put("pageIndex", 1).toString());
		// The answer is parsed as the single element of a wrapping array, so it must itself be a
		// JSON array. An empty array parses; text that is not an array makes getJSONArray(0)
		// throw.
		return new JSONArray("[" + r + "]").getJSONArray(0);
	}

	/** The id of the user's newest photo. */
	static String newest(String user) throws Exception {
		// Index 0 is the newest, since the list comes newest first.
		return flows(user, user).getJSONObject(0).getString("ID");
	}

	static JSONObject photo(String asker, String to, String picId) throws Exception {
		JSONArray l = flows(asker, to);
		for (int i = 0; i < l.length(); i++)
			if (picId.equals(l.getJSONObject(i).getString("ID")))
				return l.getJSONObject(i);
		// Null when the asker no longer sees the photo, as after a delete.
		return null;
	}

	static String praise(String number, String picId) throws Exception {
		return Seed.call(WebOperationAddress.driftService, "PraisePhoto", "json",
				new JSONObject().put("UserNumber", number).put("ID", picId).toString());
	}

	/** Starts the app as machine; returns MainActivity with its first answers in. */
	static MainActivity start(String machine) throws Exception {
		// Set before the activity is built, so MainActivity runs as this machine.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, machine);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle();
		return main;
	}

	/** Starts the activity that from last asked for. */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) throws Exception {
		// Takes the last intent from started and checks that it targets type before building that
		// activity from it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
		Host.settle();
		return activity;
	}

	/** Opens someone's flows from the main grid's row of picId. */
	static ActivityController<ViewSbFlowsActivity> flowsOf(MainActivity main, String picId) throws Exception {
		GridView g = grid(main, R.id.mainList);
		// The row's more button starts ViewSbFlowsActivity for that photo.
		click(g, pos(g, picId), R.id.btn_more);
		return open(main, ViewSbFlowsActivity.class);
	}

	static GridView grid(Activity a, int id) {
		// PullToRefreshGridView wraps the GridView that holds the rows.
		return ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
	}

	/** The position of the photo picId in the grid. */
	static int pos(GridView g, String picId) {
		return pos(g, picId, 0);
	}

	/**
	 * from lets a caller start the search past an earlier match.
	 */
	static int pos(GridView g, String picId, int from) {
		for (int i = from; i < g.getCount(); i++) {
			Object item = g.getAdapter().getItem(i);
			// Null items are skipped; photo items are maps keyed by "pic_id".
			if (item != null && picId.equals(((Map<?, ?>) item).get("pic_id")))
				return i;
		}
		fail("no row for photo " + picId);
		return -1;
	}

	/** The shown row at position, scrolled into view. */
	static View row(GridView g, int position) {
		for (int i = 0; i < 2; i++) { // the first layout may only take in changed data
			// Selecting the position scrolls it into the 480 x 800 window that the measure and
			// layout then fill.
			g.setSelection(position);
			g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			g.layout(0, 0, 480, 800);
		}
		// Children cover only the visible positions, so the index is shifted by the first visible
		// one.
		return g.getChildAt(position - g.getFirstVisiblePosition());
	}

	static void click(GridView g, int position, int id) throws Exception {
		row(g, position).findViewById(id).performClick();
		Host.settle();
	}

	static String text(GridView g, int position, int id) {
		return ((TextView) row(g, position).findViewById(id)).getText().toString();
	}

	/** Drags the pull view by dy pixels (down > 0 refreshes, up < 0 loads more). */
	static void pull(Activity a, int id, int dy) throws Exception {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		int[] action = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action[i], 10, v.getHeight() / 2 + dy * Math.min(i, 2) / 2, 0));
		Host.settle();
	}

	/** Types text into the reply box and sends it. */
	static void reply(Activity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.reply_box)).setText(text);
		a.findViewById(R.id.btn_reply).performClick();
		Host.settle();
	}

	static boolean commented(JSONObject photo, String number, String text) throws Exception {
		// Matches the serialized list text, so it relies on Contents coming just before UserNumber
		// in each comment object.
		return photo.getJSONArray("MessageList").toString().contains("{\"Contents\":\"" + text + "\",\"UserNumber\":\"" + number + "\"");
	}

	// ---- screens ----

	/** Praise from the main grid and from someone's flows; a second praise is refused. */
	@Test
	public void praise() throws Exception {
		String a = Seed.user(id("a"));
		Seed.photo(a, "first");
		Seed.photo(a, "second");
		// Index 1 is the older of the two photos, "first".
		String p1 = flows(a, a).getJSONObject(1).getString("ID"), p2 = newest(a);
		String m = id("me"), me = Seed.user(m);
		MainActivity main = start(m);
		GridView g = grid(main, R.id.mainList);
		int i = pos(g, p2);
		click(g, i, R.id.btn_praise);
		// The second tap is refused, so the server keeps one praise.
		click(g, i, R.id.btn_praise);
		assertEquals(1, photo(me, a, p2).getInt("Praise"));
		assertTrue(text(g, i, R.id.btn_praise).endsWith(" 1"));

		// The same check runs on the older photo through ViewSbFlowsActivity's own grid.
		GridView s = grid(flowsOf(main, p2).get(), R.id.flow_list);
		click(s, pos(s, p1), R.id.btn_praise);
		click(s, pos(s, p1), R.id.btn_praise);
		assertEquals(1, photo(me, a, p1).getInt("Praise"));
		assertTrue(text(s, pos(s, p1), R.id.btn_praise).endsWith(" 1"));
	}

	/**
	 * Comment from the main grid and from someone's flows; an empty text is refused. A
	 * VIP's own comment shows on the grid at once, under his number while he has no nickname.
	 */
	@Test
	public void comment() throws Exception {
		// a server of its own, whose first user is the VIP of server.properties
		String shared = System.getProperty("photoflow.server"), log = System.getProperty("photoflow.server.log");
		// With the property cleared, the URL StubServer.start returns serves as rootUrl for this
		// test alone.
		System.clearProperty("photoflow.server");
		WebOperationAddress.rootUrl = StubServer.start();
		try {
			String m = id("me"), me = Seed.user(m), a = Seed.user(id("a"));
			Seed.photo(a, "look");
			String p = newest(a);
			MainActivity main = start(m);
			GridView g = grid(main, R.id.mainList);
			click(g, pos(g, p), R.id.btn_commend);
			assertTrue(main.findViewById(R.id.reply_panel).isShown());
			reply(main, "");
			assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
			reply(main, "from the grid");
			assertTrue(commented(photo(me, a, p), me, "from the grid"));
			// With no nickname set yet, the comment shows under the user's number.
			assertEquals(me + ": from the grid", text(g, pos(g, p), R.id.btn_commend2));
			// renamed, the next comment shows under the new name
			main.findViewById(R.id.button_name).performClick();
			// The nickname dialog opened by the name button.
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.edt_nickname)).setText("Neo");
			dialog.findViewById(R.id.btn_nickname_confirm).performClick();
			Host.settle();
			click(g, pos(g, p), R.id.btn_commend);
			reply(main, "renamed");
			// Earlier comments keep the name they were shown with; only the new one uses "Neo".
			assertEquals(me + ": from the grid\nNeo: renamed", text(g, pos(g, p), R.id.btn_commend2));

			ViewSbFlowsActivity sb = flowsOf(main, p).get();
			GridView s = grid(sb, R.id.flow_list);
			click(s, pos(s, p), R.id.btn_commend);
			assertTrue(sb.findViewById(R.id.reply_panel).isShown());
			reply(sb, "");
			assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
			reply(sb, "from the flows");
			assertTrue(commented(photo(me, a, p), me, "from the flows"));
		} finally {
			// Restored in finally, so later tests go back to the shared server.
			System.setProperty("photoflow.server", shared);
			if (log != null) // none while a server of one's own choice is in use
				System.setProperty("photoflow.server.log", log);
			WebOperationAddress.rootUrl = shared;
		}
	}

	/** Someone's flows from the main grid, ten photos, the rest on a pull up. */
	@Test
	public void someonesFlows() throws Exception {
		String ma = id("a"), a = Seed.user(ma);
		Seed.call(WebOperationAddress.commonService, "SetNickName", "MachineID", ma, "NickName", "Ann");
		for (int i = 0; i < 12; i++)
			Seed.photo(a, "n" + i);
		ActivityController<ViewSbFlowsActivity> c = flowsOf(start(id("me")), newest(a));
		ViewSbFlowsActivity sb = c.get();
		assertEquals("Ann", ((TextView) sb.findViewById(R.id.page_title)).getText().toString());
		GridView s = grid(sb, R.id.flow_list);
		// The first page holds ten of the twelve photos, newest first.
		assertEquals(10, s.getCount());
		assertEquals("n11", text(s, 0, R.id.message_display));
		// Scrolls to the last row so the pull up reaches the list's end.
		row(s, 9);
		pull(sb, R.id.flow_list, -300);
		assertEquals(12, s.getCount());
		assertEquals("n0", text(s, 11, R.id.message_display));
		// back from another screen, both pages are loaded again
		c.pause().resume();
		Host.settle();
		assertEquals(12, s.getCount());
		row(s, 11);
		pull(sb, R.id.flow_list, -300);
		// With all 12 loaded, a further pull up brings the end-of-list toast.
		assertEquals("已经拉到底部", ShadowToast.getTextOfLatestToast());
	}

	/** Follow and unfollow from someone's flows; the server's Attention follows. */
	@Test
	public void follow() throws Exception {
		String a = Seed.user(id("a"));
		Seed.photo(a, "hi");
		String m = id("me"), me = Seed.user(m);
		ActivityController<ViewSbFlowsActivity> c = flowsOf(start(m), newest(a));
		ViewSbFlowsActivity sb = c.get();
		TextView follow = (TextView) sb.findViewById(R.id.btn_follow);
		assertEquals("关注", follow.getText().toString());
		// tapped while the list loads again, with a new photo: both answers are taken
		Seed.photo(a, "new");
		c.pause().resume();
		// Tapped before settling, so the follow answer and the reload answer both arrive in one
		// settle.
		follow.performClick();
		Host.settle();
		assertEquals("取消关注", follow.getText().toString());
		assertEquals("new", text(grid(sb, R.id.flow_list), 0, R.id.message_display));
		// The server's Attention for me on a's photos follows the tap.
		assertEquals("1", flows(me, a).getJSONObject(0).getString("Attention"));
		follow.performClick();
		Host.settle();
		assertEquals("关注", follow.getText().toString());
		assertEquals("0", flows(me, a).getJSONObject(0).getString("Attention"));
	}

	/** Delete a photo from one's own flows through the action sheet. */
	@Test
	public void deleteOwn() throws Exception {
		String m = id("me"), me = Seed.user(m), other = Seed.user(id("b"));
		Seed.photo(me, "keep");
		Seed.photo(me, "drop");
		String drop = newest(me);
		ViewSbFlowsActivity sb = flowsOf(start(m), drop).get();
		// One's own flows show no follow button.
		assertFalse(sb.findViewById(R.id.btn_follow).isShown());
		GridView s = grid(sb, R.id.flow_list);
		// A long click on the picture opens the action panel that holds delete.
		row(s, pos(s, drop)).findViewById(R.id.gridImageView).performLongClick();
		assertTrue(sb.findViewById(R.id.action_button_panel).isShown());
		sb.findViewById(R.id.btn_delete).performClick();
		Host.settle();
		// Gone for another user too, not only from me's screen.
		assertNull(photo(other, me, drop));
		assertEquals(1, flows(me, me).length());
		assertEquals(1, s.getCount());
		assertEquals("keep", text(s, 0, R.id.message_display));
	}
}
