package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

public class DialPadTest extends PhoneTestBase {

	/** Puts the cursor where a touch on the number field would and lets the app read it. */
	private void cursorAt(int position) {
		((EditText) phone.foreground().findViewById(R.id.txtDialNumber)).setSelection(position);
		// The tap is what makes the app read the new cursor.
		phone.tap("txtDialNumber");
	}

	@Test
	public void padEditsTheNumberAtTheCursor() throws Exception {
		registered("1001");
		for (String b : new String[] { "btn1", "btn2", "btn3", "btnStar", "btnHash" })
			phone.tap(b);
		assertEquals("123*#", phone.text("txtDialNumber"));
		cursorAt(1);
		phone.tap("btn5");
		// The digit goes in at the cursor, not at the end.
		assertEquals("1523*#", phone.text("txtDialNumber"));
		phone.tap("btnBackspace");
		// Backspace removes the character before the cursor, here the 5.
		assertEquals("123*#", phone.text("txtDialNumber"));
		phone.longPress("btn0");
		// A long press on 0 inserts +.
		assertEquals("1+23*#", phone.text("txtDialNumber"));

		phone.tap("btnContact");
		List<Intent> sent = phone.sentIntents();
		Intent contact = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		assertEquals("1+23*#", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		// the soft keyboard's backspace
		softBackspace(R.id.txtDialNumber);
		// The soft backspace removes the + before the cursor.
		assertEquals("123*#", phone.text("txtDialNumber"));

		phone.longPress("btnBackspace");
		// A long press on backspace clears the whole number.
		assertEquals("", phone.text("txtDialNumber"));
	}

	@Test
	public void padLimits() throws Exception {
		registered("1001");
		phone.tap("btnContact");
		// With no number, no contact intent is sent.
		assertTrue(phone.sentIntents().isEmpty());

		phone.tap("btn1");
		phone.tap("btn2");
		cursorAt(0);
		phone.tap("btnBackspace");
		// At position 0 backspace deletes nothing.
		assertEquals("12", phone.text("txtDialNumber"));

		for (int i = 0; i < 31; i++)
			phone.tap("btn9");
		// Input stops at 30 characters: the 12 plus 28 nines.
		assertEquals(30, phone.text("txtDialNumber").length());
	}
}
