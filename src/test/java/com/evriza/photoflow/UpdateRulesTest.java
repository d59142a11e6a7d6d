/*
 * Tests of UpdateManualVersion's answer and of the update's failure paths. versionFile serves a
 * version file with a chosen versionCode and important flag from a small HttpServer held in a
 * static field. check points photoflow.update at a URL, runs the check and lets Host.settle
 * deliver the handler's message. The before and after methods save and restore photoflow.update
 * and stop that server.
 */
package com.evriza.photoflow;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evriza.photoflow.update.DownloadDialog;
import com.evriza.photoflow.update.UpdateManualVersion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** UpdateManualVersion's decision and the update's failure paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateRulesTest {
	private static HttpServer files;
	/**
	 * Volatile because the server's handler thread reads it while the test thread replaces it on
	 * each versionFile call.
	 */
	private static volatile String xml;
	private String update;
	private Bundle answer;

	/** A local URL of a version file with this versionCode and important flag (the app's is 1). */
	static String versionFile(int code, boolean important) throws Exception {
		// Created once and then reused; port 0 takes any free port on the loopback address, and
		// the returned URL reads that port back.
		if (files == null) {
			files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			files.createContext("/", exchange -> {
				byte[] body = xml.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			files.start();
		}
		// Each call only swaps the body, so the URL stays the same. The tests still pass with the
		// blanks around the code and the flag, so the app's reading tolerates surrounding
		// whitespace.
		xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n <versionCode>\n  " + code + "\n </versionCode>\n <versionName>9.9</versionName>"
				+ "<description>说明</description><Url>" + StubServer.start() + "PhotoFlow.apk</Url><important> " + important + " </important></update>";
		return "http://127.0.0.1:" + files.getAddress().getPort() + "/version.xml";
	}

	@Before
	public void keep() throws Exception {
		StubServer.start();
		update = System.getProperty("photoflow.update");
	}

	@After
	public void restore() {
		System.setProperty("photoflow.update", update);
		stop();
	}

	static void stop() {
		if (files != null)
			files.stop(0);
		files = null;
	}

	private Bundle check(Activity activity, String url) throws Exception {
		System.setProperty("photoflow.update", url);
		// Reset first, so a check that sends no message returns null rather than an earlier
		// answer.
		answer = null;
		new UpdateManualVersion(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// This handler is bound to the test thread's looper, so the message arrives only
				// while Host.settle runs that looper.
				answer = msg.getData();
			}
		}).start();
		Host.settle();
		return answer;
	}

	@Test
	public void updateOnlyForNewerVersionMustOnlyWhenImportant() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each row pairs a code with a flag. Code 2 is newer than the app's 1, so Update is true
		// for both flags, and codes 1 and 0 give false. must_update follows the flag in every row,
		// even for code 1 with true.
		int[] codes = { 2, 2, 1, 0 };
		boolean[] important = { true, false, true, false };
		for (int i = 0; i < codes.length; i++) {
			Bundle b = check(activity, versionFile(codes[i], important[i]));
			assertEquals("code " + codes[i], codes[i] > 1, b.getBoolean("Update"));
			assertEquals(important[i], b.getBoolean("must_update"));
			assertEquals("9.9", b.getString("VersionName"));
			assertEquals("说明", b.getString("description"));
			assertEquals(StubServer.start() + "PhotoFlow.apk", b.getString("downUrl"));
		}
		// the form without a handler, kept for the version name, answers no one and does not fail
		new UpdateManualVersion(activity).run();
	}

	@Test
	public void unreachableVersionFileOrApkEndsQuietly() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A version file the server does not have sends no message at all, so check returns null.
		assertNull(check(activity, StubServer.start() + "XM/none.xml"));
		DownloadDialog download = new DownloadDialog(activity, StubServer.start() + "none.apk");
		download.showDialog();
		Host.settle();
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(download.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
