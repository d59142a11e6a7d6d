/*
 * Opens RewardActivity through MainActivity's reward button and checks its sections and row
 * actions against photos pushed to the top of the rankings. ranked() creates a user and a photo,
 * then gives it one more praise than the current leader so it comes first. It records the photo's
 * id in the static made list, and unrank() deletes every id there after each test. start, open,
 * grid, row, pull, click and the other lookups come by static import from SocialTest.
 */
package com.evriza.photoflow;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evriza.photoflow.http.api.WebOperationAddress;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.evriza.photoflow.SocialTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rewards screen, and praise, comment and follow from its rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardTest {

	/**
	 * Shared by both tests; emptied after each one by unrank().
	 */
	static List<String> made = new ArrayList<>();

	@Before
	public void server() throws Exception {
		StubServer.start();
	}

	/** Takes the ranked photos out of the shared server's rankings again. */
	@After
	public void unrank() throws Exception {
		for (String p : made)
			Seed.call(WebOperationAddress.driftService, "DeletePhoto", "json", "{\"UserNumber\":\"\",\"ID\":\"" + p + "\"}");
		made.clear();
	}

	/** A new photo of a new user, praised by more users than any other of the day; returns its id. */
	static String ranked(String machine) throws Exception {
		String a = Seed.user(machine);
		Seed.photo(a, "ranked");
		String p = newest(a);
		made.add(p);
		JSONArray top = new JSONArray(Seed.call(WebOperationAddress.driftService, "GetBonusList", "json", "{}"));
		// Runs one more time than the leader's praise count, each time praising as a new user, so
		// a leader with 3 gives 4 praises; an empty list still gives 1.
		for (int i = 0; i <= (top.length() > 0 ? top.getJSONObject(0).getInt("Praise") : 0); i++)
			assertEquals("1", praise(Seed.user(id("fan")), p));
		return p;
	}

	/** All texts of a row. */
	static String texts(View v) {
		// Depth first: each TextView adds its text followed by "|" and other leaf views add
		// nothing, so a row with a single title gives "title|".
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static RewardActivity rewards(String machine) throws Exception {
		MainActivity main = start(machine);
		main.findViewById(R.id.btn_reward).performClick();
		return open(main, RewardActivity.class).get();
	}

	/** Daily and weekly rankings, top users, rules link, pull down refresh. */
	@Test
	public void rewardsScreen() throws Exception {
		String ma = id("a"), top = ranked(ma), a = Seed.user(ma);
		Seed.call(WebOperationAddress.commonService, "SetNickName", "MachineID", ma, "NickName", "Ann");
		RewardActivity r = rewards(id("me"));
		GridView g = grid(r, R.id.rewardList);
		int n = g.getCount(), daily = pos(g, top);
		assertEquals("最新日奖|", texts(row(g, 0)));
		// The new photo leads the daily list, right after the header row at 0.
		assertEquals(1, daily);
		assertEquals(photo(a, a, top).getInt("Moneys") + "元", text(g, daily, R.id.btn_money));
		int weekly = daily + 1;
		// The weekly section starts wherever its header row is found, so it is searched for rather
		// than counted.
		while (!"最受好评|".equals(texts(row(g, weekly))))
			weekly++;
		pos(g, top, weekly);
		// The last four rows are fixed: users header, top users, rules header, then the footer
		// with the rules link.
		assertEquals("最强摄友|", texts(row(g, n - 4)));
		String users = texts(row(g, n - 3));
		assertTrue(users, users.contains("Ann") && users.contains("获奖次数"));
		assertEquals("奖赏规则|", texts(row(g, n - 2)));
		assertTrue(texts(row(g, n - 1)).contains("光影社"));
		row(g, n - 1).findViewById(R.id.gotoHomepage).performClick();
		Intent rules = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rules.getAction());
		assertEquals("http://www.photoflow.example/", rules.getDataString());

		String fresh = ranked(id("b"));
		row(g, 0);
		pull(r, R.id.rewardList, 300);
		// After the pull down the newly ranked photo leads the daily list.
		assertEquals(1, pos(g, fresh));
	}

	/** From a ranked row: praise once, comment, follow from the user's flows. */
	@Test
	public void rowActions() throws Exception {
		String ma = id("a"), p = ranked(ma), a = Seed.user(ma), m = id("me"), me = Seed.user(m);
		// The count expected after the two clicks below: the server's count plus one, since only
		// the first praise counts.
		int praised = photo(me, a, p).getInt("Praise") + 1;
		RewardActivity r = rewards(m);
		GridView g = grid(r, R.id.rewardList);
		int i = pos(g, p);
		click(g, i, R.id.btn_praise);
		click(g, i, R.id.btn_praise);
		assertEquals(praised, photo(me, a, p).getInt("Praise"));
		assertTrue(text(g, i, R.id.btn_praise).endsWith(" " + praised));
		// The photo's weekly row shows the new count too.
		assertTrue(text(g, pos(g, p, i + 1), R.id.btn_praise).endsWith(" " + praised)); // its weekly row

		click(g, i, R.id.btn_commend);
		assertTrue(r.findViewById(R.id.reply_panel).isShown());
		// An empty reply is refused with a toast before anything is sent.
		reply(r, "");
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		reply(r, "from the rewards");
		assertTrue(commented(photo(me, a, p), me, "from the rewards"));

		click(g, i, R.id.btn_more);
		ViewSbFlowsActivity sb = open(r, ViewSbFlowsActivity.class).get();
		TextView follow = (TextView) sb.findViewById(R.id.btn_follow);
		assertEquals("关注", follow.getText().toString());
		follow.performClick();
		Host.settle();
		assertEquals("1", flows(me, a).getJSONObject(0).getString("Attention"));
		// the refreshed rewards screen opens a followed user with "取消关注"
		row(g, 0);
		pull(r, R.id.rewardList, 300);
		click(g, pos(g, p), R.id.btn_more);
		sb = open(r, ViewSbFlowsActivity.class).get();
		assertEquals("取消关注", ((TextView) sb.findViewById(R.id.btn_follow)).getText().toString());
	}
}
