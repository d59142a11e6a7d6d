/*
 * Checks how ActivityUsers limits a send. Friends go into the local friend table, rows are ticked
 * and send is tapped. The outcome is read from the screen text, the activity's finishing state,
 * the coin balance from CheckBeforeSend and the stub server's log. The helpers come from
 * SendToFriendsTest, and all tests share one stub server, so lines are matched on per-run machine
 * ids and numbers.
 */
package com.evriza.photoflow;

import com.evriza.photoflow.db.ImportListBase;
import com.evriza.photoflow.http.api.WebOperationAddress;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.evriza.photoflow.SendToFriendsTest.*;
import static org.junit.Assert.*;

/** ActivityUsers' send rules: the coin check and the receivers the server does not know. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendRulesTest {

	static final String GHOST = "987654321"; // no user has this number

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// The crouton queue is static, so messages left by an earlier test would otherwise show up
		// in this test's screen text.
		Crouton.cancelAllCroutons();
	}

	/** The server's log lines of method that name who. */
	static List<String> calls(String method, String who) throws Exception {
		List<String> out = new ArrayList<String>();
		// who is matched as a substring, so callers add a trailing space or a run-unique id to
		// avoid hitting longer numbers.
		for (String line : StubServer.log())
			if (line.startsWith(method + " ") && line.contains(who))
				out.add(line);
		return out;
	}

	@Test
	public void tooFewCoinsShowsTheBalanceThenFewerGo() throws Exception {
		String me = device("poor"), ann = other("Ann"), ben = other("Ben"), cal = other("Cal");
		ImportListBase db = new ImportListBase(RuntimeEnvironment.getApplication());
		for (String friend : new String[] { ann, ben, cal })
			db.insertNewFriend(friend, friend, "0", "");
		// spend all but 2 of the starting coins: one upload to Ann as many times over
		Seed.call(WebOperationAddress.uploadService, "FileUploadImage", "MachineID", RUN + "poor",
				"ToUserNumber", String.join(";", Collections.nCopies(coins("poor") - 2, ann)));
		// Each receiver in the list costs one coin: starting from 10, eight copies of Ann's number
		// leave 2.
		assertEquals(2, coins("poor"));

		// to three, then to three and the flow: refused with the Money text, the screen stays;
		// with Ann alone left ticked, it goes
		for (boolean toFlow : new boolean[] { false, true }) {
			// Each pass opens a fresh screen, and its label records whether the flow box was
			// ticked.
			ActivityUsers activity = open("poor " + toFlow);
			tick(activity, ann);
			tick(activity, ben);
			tick(activity, cal);
			if (toFlow)
				activity.findViewById(R.id.chx_flow).performClick();
			assertTrue(tap(activity, R.id.button_send).contains("您的金币余额不足"));
			assertFalse(activity.isFinishing());
			// tick clicks the box, so ticking Ben and Cal again unticks them. That leaves only
			// Ann, at one coin, within the two left.
			tick(activity, ben);
			tick(activity, cal);
			tap(activity, R.id.button_send);
			assertTrue(activity.isFinishing());
		}
		// Two passes at one coin each use up the 2 coins.
		assertEquals(0, coins("poor"));
		// The trailing space matches only single-receiver uploads, because in the seeding call's
		// list Ann's number is followed by ';'.
		assertEquals(2, calls("FileUploadImage", "ToUserNumber=" + ann + " ").size());
		assertTrue(flow(me).contains("\"Messages\":\"poor true\""));
	}

	@Test
	public void receiversNotUsersAreDropped() throws Exception {
		String me = device("checker"), dan = other("Dan");
		ImportListBase db = new ImportListBase(RuntimeEnvironment.getApplication());
		db.insertNewFriend("Dan", dan, "0", "");
		db.insertNewFriend("Ghost", GHOST, "0", "");

		// Dan and Ghost: the upload goes to Dan alone
		ActivityUsers activity = open("to dan");
		tick(activity, dan);
		tick(activity, GHOST);
		tap(activity, R.id.button_send);
		assertTrue(activity.isFinishing());
		// Uploads are found by this device's machine id, so the count here and the later one cover
		// both screens.
		List<String> uploads = calls("FileUploadImage", RUN + "checker");
		assertEquals(1, uploads.size());
		assertFalse(uploads.get(0), uploads.get(0).contains(GHOST));
		assertTrue(notices("Dan", dan).contains("{\"T\":\"1\",\"P\":\"" + me + "\""));

		// Ghost and the flow: no upload to friends, the flow still gets it
		activity = open("ghost only");
		tick(activity, GHOST);
		activity.findViewById(R.id.chx_flow).performClick();
		tap(activity, R.id.button_send);
		assertTrue(activity.isFinishing());
		// Still one, because the send to Ghost alone added no upload.
		assertEquals(1, calls("FileUploadImage", RUN + "checker").size());
		assertTrue(flow(me).contains("\"Messages\":\"ghost only\""));
	}
}
