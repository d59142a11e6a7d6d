/*
 * Robolectric tests of the update check and the start announcements, run against the server
 * StubServer starts. Each test starts MainActivity through MainActionsTest.start and clicks a
 * button. Host.settle then runs the app's threads and looper, and the test reads the dialogs,
 * toasts and started intents Robolectric recorded. The photoflow.update setting picks the version
 * file, and the before and after methods put it back.
 */
package com.evriza.photoflow;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.photoflow.config.SetCache;
import com.evriza.photoflow.controller.MarqueueTextView;
import com.evriza.photoflow.update.DownloadDialog;
import com.evriza.photoflow.update.UpdateConfirmDialog;

import org.junit.After;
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

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Update check and announcement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateAnnouncementTest {
	private String update;

	@Before
	public void server() throws Exception {
		// Starting the server first fills in photoflow.update when it is unset. The saved value is
		// then never null, so restore can pass it to System.setProperty, which throws on a null
		// value.
		StubServer.start();
		update = System.getProperty("photoflow.update");
	}

	@After
	public void restore() {
		System.setProperty("photoflow.update", update);
		// Stops the version-file server that versionFile may have started and clears it, so the
		// next call starts a fresh one.
		UpdateRulesTest.stop();
	}

	/** Whether an update confirm dialog shows. */
	private static boolean asked() {
		// getShownDialogs keeps every dialog shown in this test, dismissed ones too, so each one
		// is checked for still showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof UpdateConfirmDialog && dialog.isShowing())
				return true;
		return false;
	}

	@Test
	public void manualCheckDownloadsApkAndOpensInstaller() throws Exception {
		// the shipped version file: 1.1 (code 2) is newer, not important
		MainActivity main = MainActionsTest.start("update-manual");
		assertFalse(asked());
		main.findViewById(R.id.btn_update).performClick();
		// Lets the check's thread fetch the version file and delivers its answer, so the confirm
		// dialog exists before it is read.
		Host.settle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof UpdateConfirmDialog);
		assertTrue(((TextView) confirm.findViewById(R.id.update_text)).getText().toString().contains("1.1"));
		confirm.findViewById(R.id.btn_update_confirm).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		Host.settle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's file must hold the whole apk the server sends, byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/PhotoFlow.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void latestVersionSaysSoAndImportantUpdateAsksAtStart() throws Exception {
		// Code 1 equals the app's own version, so the manual check must find nothing new even
		// though the flag is important.
		System.setProperty("photoflow.update", UpdateRulesTest.versionFile(1, true));
		MainActivity main = MainActionsTest.start("update-latest");
		assertFalse(asked());
		main.findViewById(R.id.btn_update).performClick();
		Host.settle();
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		// a newer important version asks at the start, unasked
		System.setProperty("photoflow.update", UpdateRulesTest.versionFile(2, true));
		MainActionsTest.start("update-forced");
		assertTrue(asked());
	}

	@Test
	public void bannerShownOncePerDateAndOpensItsLink() throws Exception {
		MainActivity main = MainActionsTest.start("announce-banner");
		Dialog banner = ShadowDialog.getLatestDialog();
		assertTrue(banner instanceof BannerDialog);
		assertTrue(banner.isShowing());
		ImageView picture = (ImageView) banner.findViewById(R.id.banner_image);
		assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
		// The banner's publish date is stored when the banner shows; the second start below finds
		// the same date and shows nothing.
		assertEquals("2024-01-01", new SetCache(main).GetAnnouncementDate());
		picture.performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/", link.getDataString());
		assertFalse(banner.isShowing());
		// the same publish date at the next start: no banner
		MainActionsTest.start("announce-banner");
		// assertSame proves the second start showed no dialog at all, since the latest is still
		// the first banner.
		assertSame(banner, ShadowDialog.getLatestDialog());
	}

	/** RewardActivity as the main screen's reward button starts it. */
	static RewardActivity reward(String device) throws Exception {
		MainActivity main = MainActionsTest.start(device);
		main.findViewById(R.id.btn_reward).performClick();
		// The button starts RewardActivity for a result, which Robolectric only records. The test
		// therefore builds the activity from that recorded intent and settles its loading.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		RewardActivity reward = Robolectric.buildActivity(RewardActivity.class, intent).setup().get();
		Host.settle();
		return reward;
	}

	@Test
	public void rewardSubtitleScrolls() throws Exception {
		Properties server = new Properties();
		// The expected subtitle comes from stubs/server/data, the folder StubServer hands to the
		// server.
		server.load(new FileReader("stubs/server/data/server.properties", StandardCharsets.UTF_8));
		RewardActivity reward = reward("announce-subtitle");
		MarqueueTextView subtitle = (MarqueueTextView) reward.findViewById(R.id.subtitle);
		assertEquals(server.getProperty("subtitle"), subtitle.getText().toString());
		assertTrue(subtitle.isShown());
		// No ellipsis on the first line means the text is laid out whole rather than cut.
		assertEquals(0, subtitle.getLayout().getEllipsisCount(0)); // the whole text scrolls through
		int x = subtitle.getScrollX();
		// Advancing the main looper by 600 ms must move the marquee, which shows as a larger
		// scroll offset.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(subtitle.getScrollX() > x);
	}
}
