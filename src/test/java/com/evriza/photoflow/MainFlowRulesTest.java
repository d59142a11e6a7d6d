/*
 * Robolectric tests of the pieces beneath the main flow, with StubServer started before each test.
 * One test runs GetMyFlowList synchronously, first against seeded server data and then against bad
 * endpoints. The others feed hand-built maps to NoticeListAdapter, MainItemAdapter and the two
 * flow tables and read back what they render or store. Seed and drift() talk to the server
 * directly, so expected values come from the server's own answers.
 */
package com.evriza.photoflow;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evriza.photoflow.adapter.MainItemAdapter;
import com.evriza.photoflow.adapter.NoticeListAdapter;
import com.evriza.photoflow.db.FlowMessagebase;
import com.evriza.photoflow.db.FlowPhotobase;
import com.evriza.photoflow.http.GetMyFlowList;
import com.evriza.photoflow.http.api.WebOperationAddress;
import com.evriza.photoflow.tools.FormatterTime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the main flow: GetMyFlowList's parsing and failures, MainItemAdapter's rows, the flow tables. */
@RunWith(RobolectricTestRunner.class)
public class MainFlowRulesTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs GetMyFlowList for page 1 of size 2 (against url when given) and returns what it posts. */
	private Bundle fetch(String user, String url) throws Exception {
		final Bundle[] got = new Bundle[1];
		// The handler sits on the main looper; it checks that the message is what 2 and stores the
		// message's Bundle into got.
		GetMyFlowList call = new GetMyFlowList(app, user, 2, 1, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				assertEquals(2, msg.what);
				got[0] = msg.getData();
			}
		});
		if (url != null) {
			// URL is a static field of GetMyFlowList, replaced through reflection after the call
			// object is constructed.
			Field field = GetMyFlowList.class.getDeclaredField("URL");
			field.setAccessible(true);
			field.set(null, url);
		}
		// run() is called directly on the test thread rather than start(). The posted message then
		// waits on the main looper until idle() delivers it, so got[0] is set before returning.
		call.run();
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	private static String drift(String method, Object... json) throws Exception {
		JSONObject o = new JSONObject();
		// Arguments alternate key and value, so ("UserNumber", "7", "pageSize", 1) gives
		// {"UserNumber":"7","pageSize":1}.
		for (int i = 0; i < json.length; i += 2)
			o.put((String) json[i], json[i + 1]);
		return Seed.call(WebOperationAddress.driftService, method, "json", o.toString());
	}

	/** The newest photo in user's flow as the server gives it. */
	private static JSONObject served(String user) throws Exception {
		// With pageSize 1 the reply is "[{photo}],[...]". The regex keeps the inside of the first
		// array, here a single object.
		return new JSONObject(drift("GetMyPictureList", "UserNumber", user, "pageSize", 1, "pageIndex", 1)
				.replaceFirst("^\\[(.*)\\],\\[.*$", "$1"));
	}

	@Test
	public void getMyFlowList_storesPageOrReportsFailure() throws Exception {
		Seed.user("mainflow-rules-first"); // the VIP number 100001 now exists
		String me = Seed.user("mainflow-rules-me"), sender = Seed.user("mainflow-rules-sender");
		MainFlowTest.hideAll(me);
		for (int i = 1; i <= 3; i++)
			Seed.photo(sender, "rule photo " + i);
		String newest = served(me).getString("ID");
		// me praises the newest photo, and then both the VIP number and the sender comment on it.
		drift("PraisePhoto", "UserNumber", me, "ID", newest);
		drift("AddMessage", "UserNumber", "100001", "ID", newest, "Contents", "vip comment");
		drift("AddMessage", "UserNumber", sender, "ID", newest, "Contents", "whisper");

		Bundle page = fetch(me, null);
		assertTrue(page.getBoolean("get_success"));
		// Page 1 of size 2 over 3 photos stores two rows, reports total_length 3 and reports index
		// 2.
		assertEquals(2, page.getInt("index"));
		assertEquals(3, page.getInt("total_length"));
		ArrayList<HashMap<String, Object>> rows = new FlowPhotobase(app).GetAllImageItem();
		assertEquals(2, rows.size());
		// The stored order is not relied on; the newest photo's row is picked by its id.
		HashMap<String, Object> row = rows.get(0).get("pic_id").equals(newest) ? rows.get(0) : rows.get(1);
		assertEquals("rule photo 3", row.get("message"));
		assertEquals(sender, row.get("sender_number"));
		// One praise, from me, gives collect_num "1" and praised "1".
		assertEquals("1", row.get("collect_num"));
		assertEquals("1", row.get("praised"));
		// The stored money is the Moneys number the server serves for that photo, kept as text.
		assertEquals(String.valueOf(served(me).getInt("Moneys")), row.get("money"));
		// only VIP comments are kept
		ArrayList<HashMap<String, Object>> comments = new FlowMessagebase(app).GetMessageList(newest);
		assertEquals(1, comments.size());
		assertEquals("vip comment", comments.get(0).get("message"));
		Seed.assertCommentTime(served(me), "message_list");

		// an answer that is no list, and no server at all
		for (String url : new String[] { WebOperationAddress.rootUrl + "XM/PhotoFlowversion2.xml", "http://127.0.0.1:1/" }) {
			Bundle failed = fetch(me, url);
			assertFalse(url, failed.getBoolean("get_success"));
			assertEquals(0, failed.getInt("total_length"));
		}
	}

	private static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static ArrayList<HashMap<String, Object>> list(HashMap<String, Object>... rows) {
		return new ArrayList<HashMap<String, Object>>(java.util.Arrays.asList(rows));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void noticeRows_unknownTypeHiddenShownAgainOnReuse() {
		ArrayList<HashMap<String, String>> notices = new ArrayList<HashMap<String, String>>();
		for (String type : new String[] { "9", "2" }) {
			// The two notices differ only in type: 9 is not a known type and 2 is.
			HashMap<String, String> n = new HashMap<String, String>();
			n.put("name", "Ann");
			n.put("number", "100007");
			n.put("type", type);
			n.put("count", "1");
			notices.add(n);
		}
		NoticeListAdapter adapter = new NoticeListAdapter(app, notices);
		View row = adapter.getView(0, null, new LinearLayout(app));
		assertEquals(View.GONE, row.findViewById(R.id.notice_text).getVisibility());
		// Passing the first row back as convertView checks that reuse makes the hidden text
		// visible again, not only that fresh rows are right.
		row = adapter.getView(1, row, new LinearLayout(app));
		assertEquals(View.VISIBLE, row.findViewById(R.id.notice_name).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.notice_text).getVisibility());
		assertEquals("添加你为好友", text(row, R.id.notice_text));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mainItemAdapter_emptyPhotoAndEndRows() {
		MainItemAdapter adapter = new MainItemAdapter(new LinearLayout(app), app, "100009", "", false,
				new LinearLayout(app), new EditText(app), new Button(app), null);
		LinearLayout parent = new LinearLayout(app);
		// A single isEmpty item renders as view type 0, a text row starting with the empty-flow
		// hint.
		adapter.setData(list(map("isEmpty", true)), false);
		assertEquals(1, adapter.getCount());
		assertEquals(0, adapter.getItemViewType(0));
		assertTrue(((TextView) adapter.getView(0, null, parent)).getText().toString().startsWith("还没有照片"));

		HashMap<String, Object> photo = map("pic_id", "5", "pic_url", "http://127.0.0.1:1/pics/5.jpg",
				"take_time", "上午09:00, 今天", "message", "", "sender", "阿明(vip)", "sender_number", "100010",
				"praised", "0", "collect_num", "3", "followed", "0", "money", "0", "location", "");
		// A photo item is type 1 and an isEnd marker is type 2, the last-page text row.
		adapter.setData(list(photo, map("isEnd", true)), true);
		assertEquals(2, adapter.getCount());
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals(2, adapter.getItemViewType(1));
		View row = adapter.getView(0, null, parent);
		// A sender ending in "(vip)" loses the suffix in the name and makes the VIP icon visible.
		assertEquals("阿明", text(row, R.id.from_sb));
		assertEquals(View.VISIBLE, row.findViewById(R.id.icon_vip).getVisibility());
		// An empty location shows a placeholder place name.
		assertEquals("火星", text(row, R.id.from_location));
		assertEquals("上午09:00, 今天", text(row, R.id.send_time));
		assertEquals("评论", text(row, R.id.btn_commend));
		// A money value of "0" keeps the reward button INVISIBLE.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_money).getVisibility());
		assertEquals("已经最后一页", ((TextView) adapter.getView(1, null, parent)).getText().toString());
	}

	private static HashMap<String, Object> photo(String id, String time, String number) {
		// Rows use the server's key Moneys, which is read back as money. take_time is epoch millis
		// given as text.
		return map("pic_id", id, "pic_url", "u" + id, "take_time", time, "z_num", "0", "message", "m" + id,
				"sender", "s", "sender_number", number, "praised", "0", "followed", "1", "Moneys", 5, "location", "");
	}

	@Test
	public void flowTables_readNewestFirstDeleteAndClear() {
		FlowPhotobase photos = new FlowPhotobase(app);
		photos.InsertFlowItem(photo("7", "9000", "42"), 1);
		photos.InsertFlowItem(photo("8", "10000", "1234567"), 2);
		photos.InsertFlowItem(photo("7", "20000", "42"), 3); // the same photo again: kept once
		ArrayList<HashMap<String, Object>> rows = photos.GetAllImageItem();
		assertEquals(2, rows.size());
		assertEquals("8", rows.get(0).get("pic_id")); // newest take_time first
		assertEquals("1234567", rows.get(0).get("sender_number"));
		HashMap<String, Object> old = rows.get(1);
		// Sender numbers shorter than six digits are zero-padded, so 42 becomes 000042, while
		// 1234567 keeps all seven digits.
		assertEquals("000042", old.get("sender_number"));
		// take_time comes back as FormatterTime's label for the stored millis, not as the raw
		// number.
		assertEquals(new FormatterTime().GetDistance(9000L), old.get("take_time"));
		assertEquals("m7", old.get("message"));
		assertEquals("1", old.get("followed"));
		// Moneys 5 is read back as money "5", and expanded starts at "0".
		assertEquals("5", old.get("money"));
		assertEquals("0", old.get("expanded"));
		// DeleteRecord removes the row by pic_id, which leaves photo 7 first.
		photos.DeleteRecord("8");
		assertEquals("7", photos.GetAllImageItem().get(0).get("pic_id"));
		photos.ClearTable();
		assertTrue(photos.GetAllImageItem().isEmpty());

		FlowMessagebase messages = new FlowMessagebase(app);
		// Comments are stored per photo id; the third one belongs to photo 8.
		messages.InsertItem(map("message", "late", "create_time", "20000", "sender", "a"), "7");
		messages.InsertItem(map("message", "early", "create_time", "9000", "sender", "b"), "7");
		messages.InsertItem(map("message", "other", "create_time", "15000", "sender", "c"), "8");
		ArrayList<HashMap<String, Object>> list = messages.GetMessageList("7");
		assertEquals(2, list.size());
		// Comments come back oldest first, so create_time 9000 precedes 20000.
		assertEquals("early", list.get(0).get("message"));
		assertEquals("b", list.get(0).get("sender"));
		// ClearTable with an id clears only that photo's comments.
		messages.ClearTable("7");
		assertTrue(messages.GetMessageList("7").isEmpty());
		assertEquals(1, messages.GetMessageList("8").size());
	}
}
