/*
 * Robolectric tests that drive MainActivity against StubServer, which is started before each test.
 * Each test seeds users and photos through Seed, then starts the activity under its own
 * ANDROID_ID. It clicks grid rows, buttons and dialogs, lets Host.settle run after actions that
 * reach the server, and then checks both the screen and what the server now returns.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evriza.photoflow.controller.PullToRefreshGridView;
import com.evriza.photoflow.db.FlowPhotobase;
import com.evriza.photoflow.http.api.WebOperationAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the user does on the main screen: nickname, save, delete, viewer, drawer links, back key, reward toast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActionsTest {

	@Before
	public void server() throws Exception {
		StubServer.start();
	}

	/** Starts MainActivity on the device with this ANDROID_ID, as the launcher does. */
	static MainActivity start(String device) throws Exception {
		// The id is set before the activity is built. The nickname test shows the server knows
		// this user by it as MachineID.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle();
		return main;
	}

	static GridView grid(Activity main) {
		// The pull-to-refresh wrapper holds the real GridView.
		return ((PullToRefreshGridView) main.findViewById(R.id.mainList)).getRefreshableView();
	}

	/** The view id in the grid's row at position. */
	static View row(Activity main, int position, int id) {
		GridView grid = grid(main);
		// Only laid-out rows exist as children, and child indexes count from the first visible
		// position: position 5 with position 3 at the top is child 2. The position must therefore
		// be in sight.
		return grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(id);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> item(Activity main, int position) {
		return (Map<String, Object>) grid(main).getAdapter().getItem(position);
	}

	/** The ids of the photos the server gives asker's flow (toUser "" = all). */
	static String flow(String asker, String toUser) throws Exception {
		// Asks for up to 100 photos on page 1 in a single call.
		JSONObject json = new JSONObject().put("UserNumber", asker).put("pageSize", 100).put("pageIndex", 1);
		if (!toUser.isEmpty())
			json.put("ToUserNumber", toUser);
		String result = Seed.call(WebOperationAddress.driftService, "GetMyPictureList", "json", json.toString());
		// The reply is the photo array followed by further arrays. Cutting at the first "],[" and
		// keeping its "]" leaves only the first array, so "[{..}],[..]" gives "[{..}]".
		JSONArray photos = new JSONArray(result.substring(0, result.indexOf("],[") + 1));
		// Ids are framed with ";" on both sides, as in ";12;15;", so contains(";" + id + ";")
		// cannot match 12 inside 112.
		StringBuilder ids = new StringBuilder(";");
		for (int i = 0; i < photos.length(); i++)
			ids.append(photos.getJSONObject(i).getString("ID")).append(';');
		return ids.toString();
	}

	@Test
	public void nicknameIsSavedOnServerAndShown() throws Exception {
		MainActivity main = start("main-actions-nick");
		main.findViewById(R.id.button_name).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SetNickNameDialog);
		((EditText) dialog.findViewById(R.id.edt_nickname)).setText("小满");
		dialog.findViewById(R.id.btn_nickname_confirm).performClick();
		Host.settle();
		assertFalse(dialog.isShowing());
		assertEquals("小满", ((TextView) main.findViewById(R.id.button_name)).getText().toString());
		// GetTheNumber with TypesID 2 looks up the user by MachineID; its N field holds the stored
		// nickname.
		String user = Seed.call(WebOperationAddress.commonService, "GetTheNumber", "MachineID", "main-actions-nick", "TypesID", 2);
		assertEquals("小满", new JSONObject(user).getString("N"));
	}

	@Test
	public void longPressSaveStoresPhotoInGallery() throws Exception {
		String me = Seed.user("main-actions-save");
		Seed.photo(me, "save me");
		MainActivity main = start("main-actions-save");
		row(main, 0, R.id.gridImageView).performLongClick();
		// A long press opens the action panel instead of the viewer.
		assertTrue(main.findViewById(R.id.action_button_panel).isShown());
		main.findViewById(R.id.btn_save).performClick();
		Host.settle();
		assertEquals("已保存到本地", ShadowToast.getTextOfLatestToast());
		boolean stored = false;
		// Scans every recorded insert for one into the external images table whose display name is
		// the number Seed.user returned.
		for (ShadowContentResolver.InsertStatement insert : shadowOf(main.getContentResolver()).getInsertStatements())
			stored |= insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
					&& me.equals(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertTrue(stored);
	}

	@Test
	public void deleteOwnPhotoFromGridAndOthersFromViewer() throws Exception {
		String other = Seed.user("main-actions-del-other");
		Seed.photo(other, "other's");
		String me = Seed.user("main-actions-del");
		Seed.photo(me, "mine");
		MainActivity main = start("main-actions-del");
		String mine = (String) item(main, 0).get("pic_id"), others = (String) item(main, 1).get("pic_id");
		// The own photo was seeded last and so sits first, newest first.
		assertEquals(me, item(main, 0).get("sender_number"));
		// another's photo praised, own photo deleted before the praise's answer is in
		SocialTest.row(grid(main), 1).findViewById(R.id.btn_praise).performClick();
		Host.awaitThreads();
		SocialTest.row(grid(main), 0);
		// own photo: action sheet delete, gone locally and for everyone
		row(main, 0, R.id.gridImageView).performLongClick();
		main.findViewById(R.id.btn_delete).performClick();
		Host.settle();
		// The local rows are matched on "pic_id=<id>," in their map text, so one id is not found
		// inside a longer one.
		assertFalse(new FlowPhotobase(main).GetAllImageItem().toString().contains("pic_id=" + mine + ","));
		assertFalse(flow(other, "").contains(";" + mine + ";"));
		// The praise sent before the delete was counted, so the remaining photo shows one collect.
		assertEquals("1", item(main, 0).get("collect_num"));
		// another's photo: the viewer deletes it from my flow only, then the grid refreshes
		assertEquals(others, item(main, 0).get("pic_id"));
		row(main, 0, R.id.gridImageView).performClick();
		// The tap starts the viewer for a result, which the grid uses to refresh.
		Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity viewer = Robolectric.buildActivity(ViewWebPictureActivity.class, view).setup().get();
		viewer.findViewById(R.id.btn_delete_pic).performClick();
		Host.settle();
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// The viewer's result is handed to main by hand, since the two activities are built
		// separately.
		shadowOf(main).receiveResult(view, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		Host.settle();
		assertNotEquals(others, item(main, 0).get("pic_id"));
		// Deleting another user's photo removes it from my flow only; its sender still has it.
		assertFalse(flow(me, "").contains(";" + others + ";"));
		assertTrue(flow(other, "").contains(";" + others + ";"));
	}

	@Test
	public void tapOnPhotoOpensViewer() throws Exception {
		String me = Seed.user("main-actions-view");
		Seed.call(WebOperationAddress.commonService, "SetNickName", "MachineID", "main-actions-view", "NickName", "看图人");
		Seed.photo(me, "look");
		MainActivity main = start("main-actions-view");
		row(main, 0, R.id.gridImageView).performClick();
		Intent view = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ViewWebPictureActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(item(main, 0).get("pic_url"), view.getStringExtra("url"));
		Activity viewer = Robolectric.buildActivity(ViewWebPictureActivity.class, view).setup().get();
		Host.settle();
		// The viewer shows the nickname set on the server for the photo's sender.
		assertEquals("看图人", ((TextView) viewer.findViewById(R.id.tv_sender)).getText().toString());
		BitmapDrawable picture = (BitmapDrawable) ((android.widget.ImageView) viewer.findViewById(R.id.web_picture)).getDrawable();
		// Checks that the drawable is a bitmap 40 pixels wide, not merely that something is set.
		assertEquals(40, picture.getBitmap().getWidth());
	}

	@Test
	public void drawerLinksOpenPagesAndBackFinishes() throws Exception {
		MainActivity main = start("main-actions-links");
		int[] buttons = { R.id.btn_download_blink, R.id.btn_about, R.id.btn_share };
		String[] pages = { "http://www.vendor-site.example/phone/download.html", "http://www.vendor-site.example/",
				"http://www.vendor-site.example/Phone/download.html" };
		for (int i = 0; i < buttons.length; i++) {
			// Each button must start a view intent for its own page. The first and third pages
			// differ only in the case of one path segment, and both are compared exactly.
			main.findViewById(buttons[i]).performClick();
			Intent page = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}
		main.onBackPressed();
		// The back key finishes the activity outright.
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "h1200dp") // two rows in sight
	public void rewardedPhotoShowsMoneyAndItsToast() throws Exception {
		String me = Seed.user("main-actions-money");
		Seed.photo(me, "prize");
		// flow(me, me) gives ";<id>;", so split(";") yields an empty first element and the id at
		// index 1.
		String id = flow(me, me).split(";")[1];
		// Twelve separate users each praise the photo once.
		for (int i = 0; i < 12; i++) {
			String fan = Seed.user("main-actions-money-fan" + i);
			Seed.call(WebOperationAddress.driftService, "PraisePhoto", "json",
					new JSONObject().put("UserNumber", fan).put("ID", id).toString());
		}
		// A later photo pushes the rewarded one to position 1, so one row with a reward and one
		// without are both in sight.
		Seed.photo(me, "no prize");
		MainActivity main = start("main-actions-money");
		assertEquals(id, item(main, 1).get("pic_id"));
		// Without a reward the money button is INVISIBLE, keeping its space, rather than GONE.
		assertEquals(View.INVISIBLE, row(main, 0, R.id.btn_money).getVisibility());
		View money = row(main, 1, R.id.btn_money);
		assertTrue(money.isShown());
		money.performClick();
		// Clicking the money button shows its fixed prompt as a toast.
		assertEquals("联系[示例相册]微信公众号领取奖金！", ShadowToast.getTextOfLatestToast());
	}
}
