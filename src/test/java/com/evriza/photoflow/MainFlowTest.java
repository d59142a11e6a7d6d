/*
 * Drives MainActivity's startup under Robolectric against a local stub server and checks what the
 * screen, the local caches and the server's request log hold afterwards. Each test first seeds
 * server state for its own machine id through Seed. start() then writes that id as ANDROID_ID,
 * builds the activity through its whole lifecycle and settles, so the activity speaks to the
 * server as that machine. The flow test moves the pull-to-refresh grid with synthetic drags, while
 * the visit and crash tests search the stub server's log through logged(). setUp and tearDown
 * bracket every test so a crash handler installed during one test never outlives it.
 */
package com.evriza.photoflow;

import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.controller.PullToRefreshGridView;
import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.api.WebOperationAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** The main screen's start: number, flow, notices, friends, usage count and crash report, each from the start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {
	/**
	 * The default uncaught-exception handler found before the test; tearDown reinstalls it
	 * whatever the test left behind.
	 */
	private Thread.UncaughtExceptionHandler saved;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// MainActivity installs its crash handler only over a foreign one; restored in tearDown
		saved = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	static MainActivity start(String machine) throws Exception {
		// The id has to be in place before setup(), because the activity is created and started
		// inside that call.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, machine);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Settling here lets the work started during startup finish before any caller reads the
		// screen or the caches.
		Host.settle();
		return activity;
	}

	/**
	 * Returns the number from Seed.user, not anything from the SetNickName reply; the nickname is
	 * stored on the server under the machine id.
	 */
	static String nick(String machine, String name) throws Exception {
		String number = Seed.user(machine);
		Seed.call(WebOperationAddress.commonService, "SetNickName", "MachineID", machine, "NickName", name);
		return number;
	}

	/** Deletes every photo now in the flow from number's own flow, so that it starts empty. */
	static void hideAll(String number) throws Exception {
		// A single page with pageSize 100000 so that every listed photo comes back in one call and
		// the loop below sees them all.
		String json = new JSONObject().put("UserNumber", number).put("pageSize", 100000).put("pageIndex", 1).toString();
		// The pattern accepts the ID quoted or bare, so "ID":"42" and "ID":42 both give group 1 =
		// 42; each match is deleted in turn.
		Matcher id = Pattern.compile("\"ID\":\"?(\\d+)").matcher(Seed.call(WebOperationAddress.driftService, "GetMyPictureList", "json", json));
		while (id.find())
			Seed.call(WebOperationAddress.driftService, "DeletePhoto", "json",
					new JSONObject().put("UserNumber", number).put("ID", id.group(1)).toString());
	}

	/**
	 * A line matches only when it starts with the method name followed by a space, so UpUserMode
	 * matches "UpUserMode {...}" but not "UpUserModeX ..."; text may appear anywhere in that line.
	 */
	static boolean logged(String method, String text) throws Exception {
		for (String line : StubServer.log())
			if (line.startsWith(method + " ") && line.contains(text))
				return true;
		return false;
	}

	/** A finger drag on view from fromY to toY. */
	private static void pull(View view, float fromY, float toY) throws Exception {
		// All three events share downTime t and step 50 ms apart, and x stays at 50 so only the
		// vertical distance counts; the final settle runs whatever the release starts.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, toY, 0));
		Host.settle();
	}

	/** Jumps to the last row (past the scroll's own load-more), then scrolls to its bottom. */
	private static void toBottom(GridView grid) throws Exception {
		// setSelection jumps to the last row without passing through the rows before it; the loop
		// then scrolls half a grid height at a time until canScrollList(1) is false, giving up
		// after 100 steps.
		grid.setSelection(grid.getCount() - 1);
		Host.settle();
		for (int i = 0; i < 100 && grid.canScrollList(1); i++)
			grid.scrollListBy(grid.getHeight() / 2);
		Host.settle();
	}

	/**
	 * Keeps only rows of view type 1, the photo rows, so the empty prompt and the end row (type 2)
	 * never reach the set; a sorted set makes the comparison ignore order.
	 */
	private static TreeSet<Object> captions(ListAdapter rows) {
		TreeSet<Object> out = new TreeSet<Object>();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemViewType(i) == 1)
				out.add(((Map<?, ?>) rows.getItem(i)).get("message"));
		return out;
	}

	@Test
	public void start_showsNumberAndNameFromServer() throws Exception {
		String number = nick("mainflow-start", "小满");
		// The VIP flag comes straight from the server, where "1" means VIP, so the cached boolean
		// can be checked against it.
		String vip = new JSONObject(Seed.call(WebOperationAddress.commonService, "GetTheNumber", "MachineID", "mainflow-start", "TypesID", 2)).getString("IsVip");
		MainActivity activity = start("mainflow-start");
		String screen = Host.screen(activity);
		// The screen dump shows the number in brackets on a line of its own.
		assertTrue(screen, screen.contains("[" + number + "]\n"));
		assertTrue(screen, screen.contains("小满\n"));
		SetCache cache = new SetCache(activity);
		assertEquals(number, cache.GetNumber());
		assertEquals("小满", cache.GetName());
		assertEquals("1".equals(vip), cache.GetMyVip());
	}

	@Test
	public void myFlow_emptyPromptRefreshNextPageAndLastPage() throws Exception {
		String me = Seed.user("mainflow-flow");
		hideAll(me);
		MainActivity activity = start("mainflow-flow");
		PullToRefreshGridView list = (PullToRefreshGridView) activity.findViewById(R.id.mainList);
		GridView grid = list.getRefreshableView();
		assertTrue(Host.screen(activity).contains("还没有照片"));
		// With an empty flow the adapter holds exactly one row, the prompt.
		assertEquals(1, grid.getAdapter().getCount());

		String sender = Seed.user("mainflow-flow-sender");
		TreeSet<Object> all = new TreeSet<Object>();
		// 21 photos is one more than the 20 a first pull returns, so exactly one, the oldest "flow
		// photo 1", is left for the second page.
		for (int i = 1; i <= 21; i++) {
			Seed.photo(sender, "flow photo " + i);
			all.add("flow photo " + i);
		}
		pull(list, 100, 400); // down at the top: the newest 20
		ListAdapter rows = grid.getAdapter();
		assertEquals(20, rows.getCount());
		all.remove("flow photo 1");
		assertEquals(all, captions(rows));
		assertTrue(Host.screen(activity).contains("flow photo"));

		toBottom(grid);
		pull(list, 400, 100); // up at the bottom: the next page, then the end row
		all.add("flow photo 1");
		// 21 photos plus the end row, which sits at index 21 with view type 2.
		assertEquals(22, rows.getCount());
		assertEquals(all, captions(rows));
		assertEquals(2, rows.getItemViewType(21));

		toBottom(grid);
		assertTrue(Host.screen(activity).contains("已经最后一页"));
		// At the end a further pull only shows the last-page toast and adds no rows.
		pull(list, 400, 100);
		assertEquals("已经最后一页", ShadowToast.getTextOfLatestToast());
		assertEquals(22, rows.getCount());
	}

	@Test
	public void notices_showSharesAndFriendAddsWithRemarks() throws Exception {
		String me = Seed.user("mainflow-notice");
		String sharer = nick("mainflow-notice-sharer", "阿强");
		nick("mainflow-notice-adder", "小丽");
		Seed.call(WebOperationAddress.friendService, "AddFriend", "MachineID", "mainflow-notice", "FriendNumber", sharer, "Remark", "表哥");
		start("mainflow-notice"); // the first start keeps the friend list with its remarks

		// Two uploads from the sharer to me, which the notice counts as 2 new photos.
		for (int i = 0; i < 2; i++)
			Seed.call(WebOperationAddress.uploadService, "FileUploadImage", "MachineID", "mainflow-notice-sharer",
					"ToUserNumber", me, "Picname", "a.jpg", "PicByte", "AAAA", "Message", "");
		Seed.call(WebOperationAddress.friendService, "AddFriend", "MachineID", "mainflow-notice-adder", "FriendNumber", me, "Remark", "");
		String screen = Host.screen(start("mainflow-notice"));
		// The sharer shows by nickname with the remark from the first start in brackets; the adder
		// has no remark and so shows the name alone.
		assertTrue(screen, screen.contains("dialog:\n  阿强[表哥]\n  分享给你2张新照片\n  小丽\n  添加你为好友\n  知道了"));
	}

	@Test
	public void friends_syncedAndRefusedClearedAtStart() throws Exception {
		String me = Seed.user("mainflow-friends");
		String friend = Seed.user("mainflow-friends-f"), fan = Seed.user("mainflow-friends-fan");
		Seed.call(WebOperationAddress.friendService, "AddFriend", "MachineID", "mainflow-friends", "FriendNumber", friend, "Remark", "同学");
		Seed.call(WebOperationAddress.friendService, "AddFriend", "MachineID", "mainflow-friends-fan", "FriendNumber", me, "Remark", "");
		ImportListBase local = new ImportListBase(RuntimeEnvironment.getApplication());
		// A local friend row the server never lists; the expected map after start holds only the
		// two server-side relations, so startup has to remove it.
		local.insertNewFriend("refused", "999999", "1", "");
		start("mainflow-friends");
		Map<String, String> remarks = new HashMap<String, String>();
		for (HashMap<String, String> f : local.GetFriendList())
			remarks.put(f.get("number"), f.get("remark"));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put(friend, "同学");
		// The fan added me and was not added back, yet still appears, with an empty remark.
		expected.put(fan, "");
		assertEquals(expected, remarks);
	}

	@Test
	public void start_countsVisit() throws Exception {
		String me = Seed.user("mainflow-visit");
		start("mainflow-visit");
		// The visit counts only if an UpUserMode request carried this user's number in its JSON.
		assertTrue(logged("UpUserMode", "\"UserNumber\":\"" + me + "\""));
	}

	@Test
	public void crash_sendsErrorReport() throws Exception {
		Seed.user("mainflow-crash");
		start("mainflow-crash");
		// Thrown on a plain thread, so it reaches the default handler, which setUp cleared and
		// MainActivity's start replaced.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("mainflow crash probe");
		});
		crash.start();
		// Waits at most 20 s for the thread to die, then settles so the report request reaches the
		// server log.
		crash.join(20000);
		Host.settle();
		assertTrue(logged("SaveNewError", "mainflow crash probe"));
	}
}
