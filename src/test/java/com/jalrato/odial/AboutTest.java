package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.ui.CallLogEntry;

import java.util.List;

import org.junit.Test;

public class AboutTest extends PhoneTestBase {

	/**
	 * The simple class name of the activity in front.
	 */
	private String front() {
		return phone.foreground().getClass().getSimpleName();
	}

	@Test
	public void aboutLinksIvrAndReconnect() throws Exception {
		registered("1001");
		phone.tap("btnBottomMenuAbout");
		assertEquals("AboutActivity", front());
		phone.tap("Facebook");
		List<Intent> sent = phone.sentIntents();
		// The newest sent intent is the one from the last tap.
		Intent view = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(phone.foreground().getString(R.string.soc_facebook), view.getDataString());

		// The IVR button goes back to the dialer with 999 filled in.
		phone.tap("btnIvr");
		assertEquals("MainActivity", front());
		assertEquals("999", phone.text("txtDialNumber"));

		phone.tap("btnBottomMenuAbout");
		// Output length so far, so only what Reconnect prints is checked.
		int seen = printed().length();
		phone.tap("Reconnect");
		assertEquals("MainActivity", front());
		// Reconnect registers again with expires 90 and authenticates again.
		assertTrue(waitForPrinted("REGISTER alice expires 90", seen, 20));
		assertTrue(printed().substring(seen).contains("AUTH 1001 user alice known"));
		assertTrue(phone.waitForText("Registered", 20));
	}

	@Test
	public void aboutBottomMenuHandsNumbersToTheDialer() throws Exception {
		registered("1001");
		CallLogEntry call = new CallLogEntry();
		call.number = "5550100";
		call.time = System.currentTimeMillis();
		// Gives the call log a row; 5550100 is shown as Bob Builder.
		SIPManager.getInstance().mainActivity.dataHelper.createCallLog(call);

		phone.tap("btnBottomMenuAbout");
		phone.tap("btnBottomMenuContacts");
		// Carol's number is 5550123.
		phone.pick("Carol");
		assertEquals("MainActivity", front());
		assertEquals("5550123", phone.text("txtDialNumber"));

		phone.tap("btnBottomMenuAbout");
		phone.tap("btnBottomMenuCallLog");
		phone.tap("Bob Builder");
		assertEquals("MainActivity", front());
		assertEquals("5550100", phone.text("txtDialNumber"));

		phone.tap("btnBottomMenuAbout");
		phone.tap("btnBottomMenuSettings");
		assertEquals("SettingsActivity", front());
		phone.key("back");
		assertEquals("MainActivity", front());
	}

	/** Waits until the stand-ins print the text after the first `from` characters. */
	private boolean waitForPrinted(String text, int from, double seconds) throws InterruptedException {
		// A deadline in nanoseconds; 20 seconds is 2e10.
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!printed().substring(from).contains(text) && System.nanoTime() < end)
			phone.waitFor(0.1);
		// Checked once more after the deadline, so output that arrives during the last wait still
		// counts.
		return printed().substring(from).contains(text);
	}
}
