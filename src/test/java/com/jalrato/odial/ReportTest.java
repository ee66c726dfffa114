package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalrato.odial.stubs.AuthServer;
import com.jalrato.odial.util.DialerState;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ReportTest extends PhoneTestBase {

	@Test
	public void failedRegistrationReportsOnceToTheServer() throws Exception {
		signIn("1001", "alice", "wrong");
		assertTrue(phone.waitForText("Registration failed: Unauthorized", 20));
		assertTrue(waitForPrinted("DSD=", 10));
		for (String field : new String[] { "REPORT", "AST=ok", "TIP=127.0.0.1", "TPR=15060", "RST=INITIATING", "UOP=1001", "UNM=alice" })
			assertTrue(field, printed().contains(field));
		// Settings OK registers again and it fails again, with no second report
		phone.tap("btnBottomMenuSettings");
		// OK with the same wrong password starts another registration that fails.
		phone.tap("OK");
		// Up to 100 × 0.1 s = 10 s for the second wrong digest.
		for (int i = 0; i < 100 && count("REGISTER alice wrong digest") < 2; i++)
			phone.waitFor(0.1);
		assertTrue(count("REGISTER alice wrong digest") >= 2);
		phone.waitFor(1);
		// One REPORT only and no e-mail intent: sending to the server worked, so nothing fell back
		// to mail.
		assertEquals(1, count("REPORT"));
		assertTrue(phone.sentIntents().isEmpty());
	}

	@Test
	public void unreachableServerReportsByEmail() throws Exception {
		((AuthServer) ReflectionHelpers.getField(phone, "authServer")).close();
		// With the auth server closed, neither its UDP auth ports nor its HTTP report path
		// answers, so the report goes out by e-mail.
		signIn("1001", "alice", "alice123");
		assertTrue(phone.waitForText("Server not reachable", 20));
		for (int i = 0; i < 100 && phone.sentIntents().isEmpty(); i++)
			phone.waitFor(0.1);
		// Up to 10 s for the chooser; get(0) throws if nothing was sent by then.
		Intent chooser = phone.sentIntents().get(0);
		// The mail intent is wrapped in a chooser and read back from EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Dialer Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(printed().contains("REPORT"));
		// with no auth server found, the report can't call it reachable
		assertTrue(String.valueOf((Object) ReflectionHelpers.getField(DialerState.getInstance(), "paramValuePairs")).contains("APG=false"));
	}
}
