package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FirstStartTest extends PhoneTestBase {

	@Test
	public void settingsOpenAndStayUntilCredentialsAreSaved() throws Exception {
		assertTrue(phone.waitForText("OK", 10));
		assertEquals("SettingsActivity", phone.foreground().getClass().getSimpleName());
		// Without saved credentials, back and menu taps leave settings in front.
		phone.key("back");
		phone.tap("btnBottomMenuAbout");
		phone.type("opcode", "1001");
		phone.tap("OK");
		assertEquals("SettingsActivity", phone.foreground().getClass().getSimpleName());
		// Three toasts: for back, for the menu tap and for OK with only the opcode given.
		assertEquals(3, phone.toasts().stream().filter("Please provide required information."::equals).count());

		phone.type("username", "alice");
		phone.type("password", "alice123");
		phone.tap("donotdisturb");
		phone.tap("OK");
		// The username is stored under the key "phone".
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		assertEquals("alice", prefs.getString("phone", ""));
		assertTrue(prefs.getBoolean("donotdisturb", false));
		assertTrue(phone.waitForText("Registered", 20));
	}
}
