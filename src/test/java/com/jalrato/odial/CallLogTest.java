package com.jalrato.odial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.ui.CallLogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class CallLogTest extends PhoneTestBase {

	/**
	 * The type is a short, as CallLogEntry stores it.
	 */
	private void log(String number, long time, short type, long duration) {
		CallLogEntry e = new CallLogEntry();
		e.number = number;
		e.time = time;
		e.type = type;
		e.duration = duration;
		SIPManager.getInstance().mainActivity.dataHelper.createCallLog(e);
	}

	/**
	 * Signs in, logs an outgoing call today (type 0, as the provider logs it), an incoming one yesterday and a
	 * missed one on Sunday 7 January 2024, and opens the call log.
	 */
	private void openLog() throws Exception {
		registered("1001");
		Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DATE, -1);
		// Duration 30000 and type 0, as the provider logs an outgoing call.
		log("5550100", System.currentTimeMillis(), (short) 0, 30000);
		log("5550123", yesterday.getTimeInMillis(), CallLogEntry.CallLogType.INCOMING, 30000);
		// An incoming call with duration 0 is shown as missed.
		log("5559999", new GregorianCalendar(2024, Calendar.JANUARY, 7, 12, 0).getTimeInMillis(),
				CallLogEntry.CallLogType.INCOMING, 0);
		phone.tap("btnBottomMenuCallLog");
		assertEquals("CallLogActivity", phone.foreground().getClass().getSimpleName());
	}

	/** The list's rows in order: a header's text, or a call's name, number and icon. */
	private List<String> rows() {
		// Only rows the list has laid out are read.
		ViewGroup list = phone.foreground().findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only header rows have textHeader.
			TextView header = row.findViewById(R.id.textHeader);
			if (header != null) {
				rows.add(header.getText().toString());
				continue;
			}
			ImageView icon = row.findViewById(R.id.icon);
			rows.add(((TextView) row.findViewById(R.id.textName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.textNumber)).getText() + " " + (icon.getDrawable() == null ? "none"
							: row.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId())));
		}
		return rows;
	}

	@Test
	public void logGroupsCallsByDateAndDialsATappedRow() throws Exception {
		openLog();
		// Older days are headed by weekday and date. Numbers with no contact show <unknown>.
		assertEquals(Arrays.asList("Today", "Bob Builder 5550100 sym_call_outgoing", "Yesterday",
				"Carol 5550123 sym_call_incoming", "Sun, 7-Jan-2024", "<unknown> 5559999 sym_call_missed"), rows());
		phone.tap("Carol");
		assertEquals("MainActivity", phone.foreground().getClass().getSimpleName());
		assertEquals("5550123", phone.text("txtDialNumber"));
	}

	@Test
	public void rowMenuDeletesAndClearAllEmptiesTheLog() throws Exception {
		openLog();
		// A known contact's menu has no Add To Contact.
		assertEquals("menu: Delete Log", phone.longPress("Carol"));
		phone.key("back");
		assertEquals("menu: Add To Contact | Delete Log", phone.longPress("5559999"));
		phone.menu("Delete Log");
		// Deleting the only row of a day also removes that day's header.
		assertEquals(Arrays.asList("Today", "Bob Builder 5550100 sym_call_outgoing", "Yesterday",
				"Carol 5550123 sym_call_incoming"), rows());

		phone.tap("btnDeleteAll");
		assertTrue(phone.waitForText("Clear all logs?", 1));
		phone.tap("Yes");
		assertTrue(phone.waitForText("No calls yet", 2));
		// An empty log shows "No calls yet" and no rows.
		assertEquals(0, rows().size());
	}
}
