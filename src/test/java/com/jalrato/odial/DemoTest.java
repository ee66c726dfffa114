package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalrato.odial.stubs.AuthServer;
import com.jalrato.odial.util.DialerState;

import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DemoTest extends PhoneTestBase {

	private EditText field(int id) {
		return phone.foreground().findViewById(id);
	}

	@Test
	public void demoRequestChecksFieldsInOrderThenPostsTheRequestOrMailsIt() throws Exception {
		// as in a new process: no state report was gathered yet (earlier tests in this JVM may have)
		ReflectionHelpers.setField(DialerState.getInstance(), "paramValuePairs", null);
		// Signing in with this operator code offers Request Demo.
		signIn("4242", "alice", "alice123");
		assertTrue(phone.waitForText("Request Demo", 20));
		phone.tap("Request Demo");
		assertEquals("DemoActivity", phone.foreground().getClass().getSimpleName());

		int[] ids = { R.id.textRdName, R.id.textRdSkype, R.id.textRdPhone, R.id.textRdCcr };
		String[] errors = { "Name is required!", "Skype Id is required!", "Phone No. is required!", "Switch IP is required!" };
		String[] values = { "Ann Lee", "ann.lee", "5550199", "127.0.0.1" };
		for (int i = 0; i < ids.length; i++) {
			// Each submit flags the first empty field only and sends nothing. The field is filled
			// before the next pass.
			phone.tap("btnRdSubmit");
			assertEquals(errors[i], String.valueOf(field(ids[i]).getError()));
			for (int k = i + 1; k < ids.length; k++)
				assertNull(field(ids[k]).getError());
			assertTrue(phone.sentIntents().isEmpty());
			// The resource entry name is the field name phone.type looks up.
			phone.type(phone.foreground().getResources().getResourceEntryName(ids[i]), values[i]);
		}
		phone.tap("btnRdSubmit");

		// the request goes to the server, not the state report
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
		assertTrue(waitForPrinted("requestedPorts=127.0.0.1", 10));
		// Values are sent upper-cased, so ann.lee goes out as ANN.LEE.
		for (String field : new String[] { "REPORT", "name=ANN LEE", "skypeId=ANN.LEE", "phoneNo=5550199" })
			assertTrue(field, printed().contains(field));
		// No UOP= field, so the state report is not attached.
		assertFalse(printed().contains("UOP="));
		assertTrue(phone.sentIntents().isEmpty());

		// with no server answering, it is mailed
		((AuthServer) ReflectionHelpers.getField(phone, "authServer")).close();
		// The second argument is left empty.
		DialerState.getInstance().submitDemoRequest("ANN LEE", "", "ANN.LEE", "5550199", "127.0.0.1");
		// Gives the failed post time to fall back to mail.
		phone.waitFor(1);
		List<Intent> sent = phone.sentIntents();
		assertEquals(1, sent.size());
		// The mail intent is wrapped in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, sent.get(0).getAction());
		Intent mail = sent.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Request for Dialer Demo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		for (String line : new String[] { "Name: ANN LEE\n", "Skype ID: ANN.LEE\n", "Phone No.: 5550199\n", "Switch IP: 127.0.0.1\n" })
			assertTrue(line, body.contains(line));
	}
}
