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
		// registration, and the 3 s registration loop sends nothing more
		phone.waitFor(4);
		assertEquals(2, printed().split("REGISTER alice ").length - 1);
		assertFalse(phone.foreground().findViewById(R.id.btnCall).isEnabled());
		assertFalse(SIPManager.getInstance().sipProvider.registrationFlag);

		phone.tap("btnBottomMenuSettings");
		phone.type("password", "alice123");
		phone.tap("OK");
		assertTrue(waitForPrinted("REGISTER alice expires 60", 10));
		assertTrue(phone.waitForText("Registered", 10));
		assertTrue(phone.foreground().findViewById(R.id.btnCall).isEnabled());
	}
}
