package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.jalrato.odial.sip.SIPManager;

import org.junit.Test;

public class OutgoingCallTest extends PhoneTestBase {

	/**
	 * Taps one button per character, so the number may hold only characters that have a matching
	 * btn button.
	 */
	private void dial(String number) {
		for (char c : number.toCharArray())
			phone.tap("btn" + c);
	}

	@Test
	public void callConnectsCountsAndIsLogged() throws Exception {
		registered("1001");
		dial("5550100");
		phone.key("call");
		// the call screen is started from the thread that sends the INVITE
		for (int i = 0; i < 50 && !(phone.foreground() instanceof CallScreenActivity); i++)
			phone.waitFor(0.1);
		// The loop above waits at most 50 × 0.1 s = 5 s.
		assertEquals("CallScreenActivity", phone.foreground().getClass().getSimpleName());
		assertEquals("5550100", phone.text("call_screen_dial_number"));
		assertEquals("Bob Builder", phone.text("txtTC"));
		assertTrue(phone.waitForText("Ringing ...", 5));
		assertTrue(phone.waitForText("Connected", 5));
		// The timer showing 00:00:02 means at least 2 s connected, which the duration check below
		// relies on.
		assertTrue(phone.waitForText("00:00:02", 5));
		phone.tap("btnCallEnd");
		assertTrue(waitForPrinted("ended by alice", 5));
		phone.waitFor(0.5);
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());

		Cursor log = SIPManager.getInstance().mainActivity.dataHelper.getCallLogs();
		assertEquals(1, log.getCount());
		assertEquals("5550100", log.getString(log.getColumnIndex("number")));
		// The call log screen reads type 0 as outgoing.
		assertEquals(0, log.getShort(log.getColumnIndex("type")));
		// Duration is in milliseconds: 2 s on the timer gives at least 2000.
		assertTrue(log.getLong(log.getColumnIndex("duration")) >= 2000);
		log.close();

		// With the number field empty, the call key fills in the last number; the second press
		// dials it.
		phone.key("call");
		assertEquals("5550100", phone.text("txtDialNumber"));
		// Only output printed after this point counts, so the first call's ringing line is not
		// matched again.
		int seen = printed().length();
		phone.key("call");
		for (int i = 0; i < 50 && printed().indexOf("5550100 ringing", seen) < 0; i++)
			phone.waitFor(0.1);
		assertTrue(printed().indexOf("5550100 ringing", seen) > 0);
		phone.tap("btnCallEnd");
		assertTrue(waitForPrinted("cancelled", 5));
	}

	@Test
	public void refusedCallShowsWhyAndNoCallWithoutRegistration() throws Exception {
		registered("1001");
		dial("5550486");
		phone.key("call");
		assertTrue(phone.waitForText("Busy Here", 5));
		// The refusal stays on screen for a while; 2.5 s lets the app return to the main screen.
		phone.waitFor(2.5);
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
		Cursor log = SIPManager.getInstance().mainActivity.dataHelper.getCallLogs();
		// A refused call is still logged, with duration 0.
		assertEquals(0, log.getLong(log.getColumnIndex("duration")));
		log.close();

		// With the network gone, the call key only shows a toast.
		phone.broadcastNetwork("none");
		dial("5550100");
		phone.key("call");
		assertTrue(phone.toasts().contains("Please check your net and registration."));
	}
}
