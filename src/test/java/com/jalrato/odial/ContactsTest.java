package com.jalrato.odial;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

import org.junit.Test;

public class ContactsTest extends PhoneTestBase {

	@Test
	public void pickedContactReplacesTheTypedNumber() throws Exception {
		registered("1001");
		phone.tap("btn1");
		phone.tap("btn2");
		phone.tap("btnBottomMenuContacts");
		List<Intent> sent = phone.sentIntents();
		Intent pick = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick asks for phone numbers, not whole contacts.
		assertEquals(Phone.CONTENT_TYPE, pick.getType());
		// The picked number replaces the typed 12 rather than being appended.
		phone.pick("Carol");
		assertEquals("5550123", phone.text("txtDialNumber"));
	}
}
