/*
 * Checks where the announcement receiver, the nickname dialog, photo download and the picture
 * viewer refuse or fail. announce() broadcasts the same extras a banner service would send, and
 * each test settles before comparing the latest dialog, the cached announcement date, the
 * subtitle's scroll or the latest toast. StubServer.start() also returns the server's base
 * address, to which picture paths are appended; paths it does not serve make a failed fetch.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.http.DownloadFlowPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The branches and failure paths under the banner, the subtitle, the nickname and the photo actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainRulesTest {
	/**
	 * Filled by the download's handler and read only after Host.settle.
	 */
	private Bundle answer;

	@Before
	public void server() throws Exception {
		StubServer.start();
	}

	/** The announcement as GetBannerService broadcasts it. */
	private static void announce(String date, boolean banner, String image, String subtitle) {
		// Only date, banner flag, image and subtitle change between calls; the banner link is
		// always the same.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION.boardcast_subtitle)
				.putExtra("publishDate", date).putExtra("showImgBanner", banner).putExtra("bannerImage", image)
				.putExtra("bannerUrl", "http://www.example.com/").putExtra("subtitle", subtitle));
	}

	@Test
	public void bannerOnlyForNewDateWithBannerAndPicture() throws Exception {
		MainActivity main = MainActionsTest.start("rules-banner");
		// The dialog left by the start itself; it must stay the latest while nothing new is shown.
		Dialog first = ShadowDialog.getLatestDialog();
		// banner.png is served by the stub server and none.png is not, which splits the two
		// refused cases below.
		String banner = StubServer.start() + "banner.png";
		// no banner to show, or its picture can't be had: nothing, and the date stays for a retry
		announce("2024-02-01", false, banner, "");
		announce("2024-02-01", true, StubServer.start() + "none.png", "");
		Host.settle();
		assertSame(first, ShadowDialog.getLatestDialog());
		// Neither refused broadcast changed the cached date.
		assertEquals("2024-01-01", new SetCache(main).GetAnnouncementDate());
		// a new date: shown again
		announce("2024-02-01", true, banner, "");
		Host.settle();
		// The date is the same as in the refused broadcasts, but now the flag is set and the
		// picture can be fetched, so a BannerDialog appears and the date is stored.
		assertTrue(ShadowDialog.getLatestDialog() instanceof BannerDialog);
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertEquals("2024-02-01", new SetCache(main).GetAnnouncementDate());
	}

	@Test
	public void shortSubtitleStandsStillEmptyHidesBanner() throws Exception {
		RewardActivity reward = UpdateAnnouncementTest.reward("rules-subtitle");
		View subtitle = reward.findViewById(R.id.subtitle);
		announce("", false, "", "奖金");
		// Even after 600 ms of main-looper time, a subtitle this short has not scrolled, and the
		// banner is still visible.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(0, subtitle.getScrollX());
		assertTrue(reward.findViewById(R.id.banner).isShown());
		// An empty subtitle hides the whole banner, not just the text.
		announce("", false, "", "");
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, reward.findViewById(R.id.banner).getVisibility());
	}

	@Test
	public void nicknameRefusedByServerKeepsDialog() throws Exception {
		// a device the server has not numbered
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "rules-nick-unknown");
		// A bare Activity is enough to host the dialog; the listener fails the test if the dialog
		// ever reports a saved name.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SetNickNameDialog dialog = new SetNickNameDialog(activity, "旧名");
		dialog.setDialogListener(name -> fail("shown " + name));
		dialog.showDialog();
		// The server refuses this unnumbered machine, so the failure toast appears and the dialog
		// stays open.
		dialog.findViewById(R.id.btn_nickname_confirm).performClick();
		Host.settle();
		assertEquals("昵称修改失败", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void photoActionsFailOrAreOffered() throws Exception {
		// a picture that can't be fetched is not saved
		new DownloadFlowPhoto("100001", StubServer.start() + "pics/0.jpg", RuntimeEnvironment.getApplication().getContentResolver(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				answer = msg.getData();
			}
		}).start();
		Host.settle();
		assertEquals(-1, answer.getInt("success"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());
		// the viewer offers delete only with en_del; a refused delete keeps it open
		Intent view = new Intent(RuntimeEnvironment.getApplication(), ViewWebPictureActivity.class).putExtra("id", "0")
				.putExtra("sender_number", "100001").putExtra("url", StubServer.start() + "pics/0.jpg");
		// Without en_del the delete button is hidden; with it, a click that the server refuses
		// shows the failure toast and the viewer keeps running.
		assertFalse(Robolectric.buildActivity(ViewWebPictureActivity.class, view).setup().get().findViewById(R.id.btn_delete_pic).isShown());
		Activity viewer = Robolectric.buildActivity(ViewWebPictureActivity.class, view.putExtra("en_del", true)).setup().get();
		viewer.findViewById(R.id.btn_delete_pic).performClick();
		Host.settle();
		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		assertFalse(viewer.isFinishing());
	}
}
