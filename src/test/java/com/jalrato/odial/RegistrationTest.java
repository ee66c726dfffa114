package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.util.CallState;

import org.junit.Test;

public class RegistrationTest extends PhoneTestBase {

	@Test
	public void registersWithDigestAndShowsTheBalance() throws Exception {
		registered("1001");
		assertTrue(phone.foreground().findViewById(R.id.btnCall).isEnabled());
		assertTrue(phone.waitForText("Balance: 12.50", 5));
		assertEquals(CallState.READY, SIPManager.getInstance().sipProvider.callState);
		assertTrue(printed().contains("REGISTER alice expires 90"));
	}

	@Test
	public void wrongPasswordFailsAndNewCredentialsRegisterAgain() throws Exception {
		signIn("1001", "alice", "wrong");
		assertTrue(phone.waitForText("Registration failed: Unauthorized", 20));
		// the switch challenges each wrong digest anew: one challenge is answered, the second fails the
		// attempt, and the 3 s registration loop starts a new attempt
		int attempts = count("REGISTER alice challenged");
		// Waits at most 50 × 0.1 s = 5 s for one more challenge, the next attempt of the
		// registration loop.
		for (int i = 0; i < 50 && count("REGISTER alice challenged") == attempts; i++)
			phone.waitFor(0.1);
		assertTrue(count("REGISTER alice challenged") > attempts);
		phone.waitFor(1);
		// Each challenge gets at most one "challenged again" reply.
		assertTrue(count("wrong digest, challenged again") <= count("REGISTER alice challenged"));
		assertFalse(phone.foreground().findViewById(R.id.btnCall).isEnabled());
		assertFalse(SIPManager.getInstance().sipProvider.registrationFlag);

		phone.tap("btnBottomMenuSettings");
		// Only the password is typed again; the operator code and username are kept.
		phone.type("password", "alice123");
		phone.tap("OK");
		assertTrue(waitForPrinted("REGISTER alice expires 60", 10));
		assertTrue(phone.waitForText("Registered", 10));
		assertTrue(phone.foreground().findViewById(R.id.btnCall).isEnabled());
	}
}
