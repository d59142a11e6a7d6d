/*
 * Tests the data side of praise, comments, follows and rewards without going through screens. It
 * covers FlowItemAdapter's row layout for the reward page, the GetSbFlowList, GetHottestFlowPhoto
 * and GetHottestUser fetchers, and the local tables they fill. Fetchers are threads that post to a
 * handler; run starts one, settles, and takes the last message it posted. failing points
 * driftService at a missing service to reach the error paths. Server state is seeded through Seed
 * and SocialTest's helpers, and RewardTest's unrank runs after each test.
 */
package com.evriza.photoflow;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evriza.photoflow.adapter.FlowItemAdapter;
import com.evriza.photoflow.db.DailyHottestMessagebase;
import com.evriza.photoflow.db.DailyHottestPhotobase;
import com.evriza.photoflow.db.FlowHottestPhotobase;
import com.evriza.photoflow.db.FlowHottestUserbase;
import com.evriza.photoflow.db.FlowSbMessagebase;
import com.evriza.photoflow.db.FlowSbPhotobase;
import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.GetHottestFlowPhoto;
import com.evriza.photoflow.http.GetSbFlowList;
import com.evriza.photoflow.http.api.GetHottestUser;
import com.evriza.photoflow.http.api.WebOperationAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.evriza.photoflow.SocialTest.*;
import static org.junit.Assert.*;

/** The rules under praise, comments, follows and the rewards: reward rows, the flow parsers and the tables they fill. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialRulesTest {
	Application app = RuntimeEnvironment.getApplication();
	List<Message> answers = new ArrayList<>();
	/**
	 * Bound to the main looper, so messages are handled when the test settles.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles a message once handleMessage returns; the copy
			// keeps what, the args and the data.
			answers.add(Message.obtain(msg));
		}
	};

	@After
	public void unrank() throws Exception {
		// Cleanup is handed to RewardTest's unrank after every test here.
		new RewardTest().unrank();
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		new ImportListBase(app).getWritableDatabase(); // as MainActivity: all tables of the shared file
	}

	/** Runs a fetch thread; returns what it answered. */
	Message run(Thread fetch) throws Exception {
		fetch.start();
		Host.settle();
		// Takes the newest message; a fetch that posted nothing makes remove throw.
		return answers.remove(answers.size() - 1);
	}

	/** Runs fetch against a service that is not there. */
	Message failing(java.util.function.Supplier<Thread> fetch) throws Exception {
		String service = WebOperationAddress.driftService;
		// driftService is a static read by all request code, so it is restored in finally even
		// when the fetch or an assertion throws.
		WebOperationAddress.driftService = "NoSuchService";
		try {
			return run(fetch.get());
		} finally {
			WebOperationAddress.driftService = service;
		}
	}

	@SuppressWarnings("unchecked")
	static <V> HashMap<String, V> map(String... kv) {
		HashMap<String, V> m = new HashMap<>();
		// Keys and values alternate. The unchecked cast lets the same String pairs fill maps typed
		// with either Object or String values.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], (V) kv[i + 1]);
		return m;
	}

	static HashMap<String, Object> row(String id, String sender, String money) {
		// A reward photo row with fixed fields; only the id, sender and money vary.
		return map("pic_id", id, "pic_url", "file:///none.jpg", "take_time", "今天", "message", "", "sender", sender,
				"sender_number", "100001", "collect_num", "4", "praised", "0", "followed", "0", "money", money, "location", "");
	}

	static void say(String number, String picId, String text) throws Exception {
		Seed.call(WebOperationAddress.driftService, "AddMessage", "json",
				new JSONObject().put("UserNumber", number).put("ID", picId).put("Contents", text).toString());
	}

	@Test
	public void rewardRowTypes() {
		FlowItemAdapter f = new FlowItemAdapter(app, "100002", "me", false, null);
		ArrayList<HashMap<String, Object>> daily = new ArrayList<>(), weekly = new ArrayList<>(), users = new ArrayList<>();
		daily.add(row("1", "Tom(vip)", "50"));
		daily.add(row("2", "", "30"));
		daily.add(row("3", "Al", "10"));
		weekly.add(row("4", "Bo", "0"));
		weekly.add(row("1", "Tom(vip)", "50"));
		users.add(map("ranking", "3", "UserName", "Ann", "UserNumber", "100007"));
		users.add(map("ranking", "1", "UserName", "", "UserNumber", "100008"));
		f.setData(daily, weekly, users);
		// titles, 3 daily photos, title, 2 weekly photos, title, users, title, rules
		int[] types = { 0, 1, 1, 1, 2, 3, 3, 4, 5, 6, 7 };
		// All users share one row of type 5, so the 3 + 2 photo rows plus six fixed rows give 11.
		assertEquals(types.length, f.getCount());
		for (int i = 0; i < types.length; i++) {
			assertEquals("row " + i, types[i], f.getItemViewType(i));
			// Every type must stay below getViewTypeCount, or the list could not recycle the row.
			assertTrue(f.getItemViewType(i) < f.getViewTypeCount());
		}
		// Position 2 is the second daily photo, because the title sits at 0. Position 5 is the
		// first weekly photo, after the title at 4.
		assertSame(daily.get(1), f.getItem(2));
		assertSame(weekly.get(0), f.getItem(5));
		// Title, user and rules rows carry no item.
		for (int i : new int[] { 0, 4, 7, 8, 9, 10 })
			assertNull(f.getItem(i));
		FrameLayout parent = new FrameLayout(app);
		// a VIP sender loses "(vip)" and gets the icon; money "0" hides the reward
		View tom = f.getView(1, null, parent), bo = f.getView(5, null, parent);
		assertEquals("Tom", ((TextView) tom.findViewById(R.id.from_sb)).getText().toString());
		assertEquals(View.VISIBLE, tom.findViewById(R.id.icon_vip).getVisibility());
		assertEquals("50元", ((TextView) tom.findViewById(R.id.btn_money)).getText().toString());
		assertEquals(View.INVISIBLE, bo.findViewById(R.id.btn_money).getVisibility());
		// users: the name, else the number, each with its award count
		String u = RewardTest.texts(f.getView(8, null, parent)).replace('\u00a0', ' ');
		assertEquals("Ann   |   获奖次数 3\n100008   |   获奖次数 1|", u);
		// the rules text gets its sponsor once, also on a reused row
		View rules = f.getView(10, null, parent);
		// Passing the first view back as convertView checks that a reused row does not get the
		// sponsor appended a second time.
		String advert = ((TextView) f.getView(10, rules, parent).findViewById(R.id.btn_advert)).getText().toString();
		assertEquals(advert.indexOf("光影社"), advert.lastIndexOf("光影社"));
		// no lists: the titles, the user row and the rules
		f.setData(null, null, null);
		// With null lists the photo rows vanish, but the single user row of type 5 stays.
		int[] empty = { 0, 2, 4, 5, 6, 7 };
		assertEquals(empty.length, f.getCount());
		for (int i = 0; i < empty.length; i++)
			assertEquals(empty[i], f.getItemViewType(i));
	}

	@Test
	public void sbFlowList() throws Exception {
		// Three users: a posts, b comments without VIP status, and me praises and follows.
		String ma = id("a"), a = Seed.user(ma), b = Seed.user(id("b")), me = Seed.user(id("me"));
		for (int i = 0; i < 10; i++)
			Seed.photo(a, "old" + i);
		JSONObject where = new JSONObject().put("UserNumber", a).put("Messages", "new").put("latitude", "12.5").put("longitude", "45.25");
		// The eleventh and newest photo carries a location, so it heads page one.
		Seed.call(WebOperationAddress.driftService, "SavePhoto", "json", where.toString(), "PicByte",
				android.util.Base64.encodeToString(Seed.jpeg(8, 8, 0), android.util.Base64.NO_WRAP));
		String p = newest(a);
		praise(me, p);
		Seed.call(WebOperationAddress.driftService, "AddAttention", "json",
				new JSONObject().put("UserNumber", me).put("ToUserNumber", a).toString());
		// "100001" is the number these tests treat as the VIP.
		say("100001", p, "vip says");
		say(b, p, "whisper");

		Bundle first = run(new GetSbFlowList(app, a, "Ann", me, 0, 1, handler)).getData();
		assertTrue(first.getBoolean("get_success"));
		// index is how many photos this page brought: 10 of the 11 on the server.
		assertEquals(10, first.getInt("index"));
		assertEquals(11, first.getInt("total_length"));
		ArrayList<HashMap<String, String>> rows = new FlowSbPhotobase(app).GetAllImageList();
		assertEquals(10, rows.size());
		HashMap<String, String> top = rows.get(0);
		assertEquals("new", top.get("message"));
		assertEquals("Ann", top.get("sender"));
		assertEquals(a, top.get("sender_number"));
		assertEquals("1", top.get("collect_num"));
		assertEquals("1", top.get("praised"));
		assertEquals("1", top.get("followed"));
		// Coordinates are stored with two decimals, so 12.5 and 45.25 become "12.50,45.25".
		assertEquals("12.50,45.25", top.get("location"));
		// The reward amount comes from the server's Moneys for the same photo.
		assertEquals(String.valueOf(flows(me, a).getJSONObject(0).getInt("Moneys")), top.get("money"));
		assertTrue(top.get("take_time").startsWith("今天, "));
		// only VIP comments are kept
		ArrayList<HashMap<String, Object>> said = new FlowSbMessagebase(app).GetMessageList(p);
		assertEquals(1, said.size());
		assertEquals("vip says", said.get(0).get("message"));
		// The kept comment's create_time must equal the server's MesgTime in epoch ms.
		Seed.assertCommentTime(photo(me, a, p), "message_sb_list");

		Bundle second = run(new GetSbFlowList(app, a, "Ann", me, 0, 2, handler)).getData();
		// Page two brings the one remaining photo and appends it, so the table holds all 11 with
		// the oldest last.
		assertEquals(1, second.getInt("index"));
		assertEquals(11, new FlowSbPhotobase(app).GetAllImageList().size());
		assertEquals("old0", new FlowSbPhotobase(app).GetAllImageList().get(10).get("message"));

		Bundle failed = failing(() -> new GetSbFlowList(app, a, "Ann", me, 0, 1, handler)).getData();
		assertFalse(failed.getBoolean("get_success"));
		// A failed fetch reports no total but leaves the rows already stored.
		assertEquals(0, failed.getInt("total_length"));
		assertEquals(11, new FlowSbPhotobase(app).GetAllImageList().size());
	}

	@Test
	public void hottestFlowPhoto() throws Exception {
		// RewardTest.ranked gives p, a photo of machine ma, whose number is read afterwards; a's
		// comment is dropped because a is not the VIP.
		String me = Seed.user(id("me")), ma = id("a"), p = RewardTest.ranked(ma), a = Seed.user(ma); // a is not VIP 100001
		Seed.call(WebOperationAddress.commonService, "SetNickName", "MachineID", ma, "NickName", "Ann");
		praise(me, p);
		say("100001", p, "vip says");
		say(a, p, "whisper");

		assertEquals(GetHottestFlowPhoto.GET_FLOW_PHOTO_SUCCESS, run(new GetHottestFlowPhoto(app, me, handler)).what);
		ArrayList<HashMap<String, Object>> daily = new DailyHottestPhotobase(app).GetAllImageItem();
		ArrayList<HashMap<String, Object>> weekly = new FlowHottestPhotobase(app).GetAllImageItem();
		// The daily list holds at most 3 photos and the weekly list at most 10.
		assertTrue(daily.size() <= 3 && weekly.size() <= 10);
		HashMap<String, Object> d = find(daily, p), w = find(weekly, p);
		// collect_num follows the server's praise count for the photo.
		assertEquals(String.valueOf(photo(me, a, p).getInt("Praise")), d.get("collect_num"));
		assertEquals("1", d.get("praised"));
		// me praised p but does not follow a here.
		assertEquals("0", d.get("followed"));
		assertEquals("Ann", d.get("sender"));
		assertEquals(a, d.get("sender_number"));
		assertEquals("ranked", w.get("message"));
		JSONObject served = flows(me, a).getJSONObject(0);
		assertEquals(String.valueOf(served.getInt("Moneys")), d.get("money"));
		ArrayList<HashMap<String, Object>> said = new DailyHottestMessagebase(app).GetMessageList(p);
		assertEquals(1, said.size());
		assertEquals("vip says", said.get(0).get("message"));
		Seed.assertCommentTime(photo(me, a, p), "daily_hottest_message");
		Seed.assertCommentTime(photo(me, a, p), "hottest_message");

		// The user ranking must list a at rank 1 under the nickname set above.
		assertEquals(GetHottestUser.GET_HOTTEST_USER_SUCCESS, run(new GetHottestUser(app, me, handler)).what);
		boolean listed = false;
		for (HashMap<String, Object> u : new FlowHottestUserbase(app).GetAllUserList())
			listed |= a.equals(u.get("UserNumber")) && "Ann".equals(u.get("UserName")) && "1".equals(u.get("ranking"));
		assertTrue(listed);

		// a failed fetch leaves the rankings empty, not stale
		assertEquals(GetHottestFlowPhoto.GET_FLOW_PHOTO_FAILED, failing(() -> new GetHottestFlowPhoto(app, me, handler)).what);
		assertEquals(0, new DailyHottestPhotobase(app).GetAllImageItem().size());
		assertEquals(0, new FlowHottestPhotobase(app).GetAllImageItem().size());
		assertEquals(0, new DailyHottestMessagebase(app).GetMessageList(p).size());
		assertEquals(GetHottestUser.GET_HOTTEST_USER_FAILED, failing(() -> new GetHottestUser(app, me, handler)).what);
		// The user table, unlike the photo tables, keeps the rows from the successful fetch.
		assertFalse(new FlowHottestUserbase(app).GetAllUserList().isEmpty());
	}

	static HashMap<String, Object> find(List<HashMap<String, Object>> rows, String picId) {
		for (HashMap<String, Object> r : rows)
			if (picId.equals(r.get("pic_id")))
				return r;
		// fail throws, so the null return is only there for the compiler.
		fail("no row for " + picId);
		return null;
	}

	@Test
	public void tableReaders() {
		FlowSbPhotobase sb = new FlowSbPhotobase(app);
		HashMap<String, String> one = map("pic_id", "7", "pic_url", "u", "take_time", "999", "z_num", "2", "message", "m",
				"sender", "s", "sender_number", "42", "praised", "0", "followed", "yes", "Moneys", "x", "location", "");
		sb.InsertFlowItem(one);
		sb.InsertFlowItem(one); // the same photo again is skipped
		HashMap<String, String> two = new HashMap<>(one);
		two.put("pic_id", "8");
		two.put("take_time", String.valueOf(System.currentTimeMillis()));
		two.put("Moneys", "30");
		sb.InsertFlowItem(two);
		ArrayList<HashMap<String, String>> rows = sb.GetAllImageList();
		// Two rows: pic 7 once despite the repeat, and pic 8.
		assertEquals(2, rows.size());
		// newest first by number, not by text; the number padded to six digits
		assertEquals("8", rows.get(0).get("pic_id"));
		// "42" is padded to "000042".
		assertEquals("000042", rows.get(1).get("sender_number"));
		assertEquals("30", rows.get(0).get("money"));
		// A Moneys value that is not a number, "x", reads back as "0".
		assertEquals("0", rows.get(1).get("money"));
		// followed stored as "yes" reads back as "1".
		assertEquals("1", rows.get(1).get("followed"));
		// UpdatePraiseNumber sets the count and also marks the photo as praised.
		sb.UpdatePraiseNumber("7", 3);
		assertEquals("3", sb.GetAllImageList().get(1).get("collect_num"));
		assertEquals("1", sb.GetAllImageList().get(1).get("praised"));

		// the ranking tables read the same way, Moneys held as a number
		HashMap<String, Object> hot = new HashMap<>(one);
		// An Integer here, where the table above was given Strings.
		hot.put("Moneys", 50);
		new FlowHottestPhotobase(app).InsertFlowItem(hot);
		new DailyHottestPhotobase(app).InsertFlowItem(hot);
		for (HashMap<String, Object> r : new ArrayList<>(List.of(new FlowHottestPhotobase(app).GetAllImageItem().get(0),
				new DailyHottestPhotobase(app).GetAllImageItem().get(0)))) {
			assertEquals("50", r.get("money"));
			assertEquals("000042", r.get("sender_number"));
			// Rows from these tables also carry "expanded", which starts at "0".
			assertEquals("0", r.get("expanded"));
		}
	}
}
