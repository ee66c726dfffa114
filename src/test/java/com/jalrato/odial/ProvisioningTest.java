package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.util.Configuration;
import com.jalrato.odial.util.DialerState;
import com.jalrato.odial.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProvisioningTest extends PhoneTestBase {

	@Test
	public void knownOperatorCodeGivesTheOperatorAndItsSwitch() throws Exception {
		registered("1001");
		assertEquals("Demo Telecom", phone.text("lblTitle"));
		assertEquals("www.demotelecom.test", phone.text("lblFooter"));
		DialerState state = DialerState.getInstance();
		// Both addresses and the switch port 15060 come from operator 1001's provisioning.
		assertEquals("127.0.0.1", state.AuthServerIP);
		assertEquals("127.0.0.1", state.getSwitchIP());
		assertEquals(15060, state.getSwitchPort());
		// 64 KiB leaves room for the saved provisioning; a count above 0 shows it was written.
		byte[] saved = new byte[65536];
		assertTrue(Util.readFromFile(RuntimeEnvironment.getApplication(), Configuration.STUN_FILE_NAME, saved) > 0);
		byte[] code = new byte[8];
		// The 8-byte buffer means a file longer than 4 bytes would show as a larger count.
		assertEquals(4, Util.readFromFile(RuntimeEnvironment.getApplication(), Configuration.LAST_STUN_INFO, code));
	}

	@Test
	public void unknownOperatorCodeAsksForAnotherOne() throws Exception {
		signIn("4242", "alice", "alice123");
		assertTrue(phone.waitForText("Request Demo", 15));
		assertTrue(printed().contains("AUTH 4242 user alice unknown"));
		assertEquals("Unknown operator code", ((TextView) SIPManager.getInstance().mainActivity.findViewById(R.id.lblStatus1)).getText().toString());
		// After the unknown code, the prompt takes another one, and 1001 then completes
		// registration.
		phone.type("-", "1001");
		phone.tap("OK");
		assertTrue(phone.waitForText("Registered", 20));
		assertEquals("Demo Telecom", phone.text("lblTitle"));
		assertNotNull(DialerState.getInstance().getAuthServerAddress());
	}
}
